package jp.ne.melriro.USBCamera;

import java.nio.ByteBuffer;

/**
 * USBカメラのフレーム受信用インタフェース.
 */
public interface IFrameCallback {
    /**
     * Called on the camera's frame thread for every frame; the buffer holds one whole frame
     * and is reused for the next, so copy what is kept.
     */
    void onFrame(ByteBuffer frame);
}
