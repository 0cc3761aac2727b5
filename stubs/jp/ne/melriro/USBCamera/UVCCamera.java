/*
 * Stand-in for a USB video (UVC) camera device and the native driver library that runs it; neither
 * can be had here. It opens with a USBMonitor control block, offers a fixed set of frame sizes,
 * "shows" its preview on the given SurfaceTexture and, while previewing, sends frames of a blank
 * (black) picture at the set frame rate to the IFrameCallback on its own thread.
 */
package jp.ne.melriro.USBCamera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * USBカメラ(UVC)の代替クラス.
 */
public class UVCCamera {

    /**
     * The only frame format made: NV21, the layout of the built-in camera's frames, since
     * ActivityModel hands USB frames on with the same input format. ActivityController asks for 3.
     */
    private static final int FRAME_FORMAT_NV21 = 3;

    /** Frame sizes the device offers, ascending. */
    private static final int[][] SUPPORTED_SIZES = {
            {160, 120}, {176, 144}, {320, 240}, {352, 288}, {640, 360},
            {640, 480}, {800, 600}, {960, 540}, {1280, 720}, {1920, 1080}};

    private USBMonitor.UsbControlBlock m_ctrlBlock = null;
    private SurfaceTexture m_texture = null;
    private volatile IFrameCallback m_frameCallback = null;
    /** Replaced whole, never changed in place, so the frame thread reads it safely. */
    private volatile Point m_previewSize = new Point(640, 480);
    private volatile double m_fps = 5;
    private long m_lastCaptureTime = 0;
    private boolean m_isAutoFocus = false;
    private volatile boolean m_isPreviewing = false;
    private Thread m_frameThread = null;

    /**
     * Fails when the block has no open connection.
     */
    public boolean openUsbCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        closeUsbCamera();
        if ((null == ctrlBlock) || (null == ctrlBlock.getConnection())) {
            return false;
        }
        m_ctrlBlock = ctrlBlock;
        return true;
    }

    /**
     * Stops the preview and closes the device connection.
     */
    public void closeUsbCamera() {
        stopUsbCameraPreview();
        if (null != m_ctrlBlock) {
            m_ctrlBlock.close();
            m_ctrlBlock = null;
        }
    }

    public void destroyUVCCamera() {
        closeUsbCamera();
        m_frameCallback = null;
        m_texture = null;
    }

    public void setPreviewTexture(SurfaceTexture texture) {
        m_texture = texture;
    }

    /**
     * Needs an open device and a texture. Starting again while previewing keeps the preview.
     */
    public synchronized boolean startUsbCameraPreview() {
        if ((null == m_ctrlBlock) || (null == m_texture)) {
            return false;
        }
        if (m_isPreviewing) {
            return true;
        }

        m_isPreviewing = true;
        final SurfaceTexture texture = m_texture;
        m_frameThread = new Thread(() -> runFrames(texture), "UVCCameraFrame");
        m_frameThread.start();
        return true;
    }

    public void stopUsbCameraPreview() {
        Thread thread;
        synchronized (this) {
            m_isPreviewing = false;
            thread = m_frameThread;
            m_frameThread = null;
        }
        if (null == thread) {
            return;
        }

        thread.interrupt();
        // The frame thread itself may get here through a callback; it must not wait for itself.
        if (Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean setUsbCameraFrameCallback(IFrameCallback callback, int format) {
        if ((null == m_ctrlBlock) || (FRAME_FORMAT_NV21 != format)) {
            return false;
        }
        m_frameCallback = callback;
        return true;
    }

    /**
     * @throws IllegalArgumentException for a size the device does not offer
     */
    public void setUsbCameraPreviewSize(int width, int height) {
        for (int[] size : SUPPORTED_SIZES) {
            if ((size[0] == width) && (size[1] == height)) {
                m_previewSize = new Point(width, height);
                return;
            }
        }
        throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
    }

    public Point getUsbCameraPreviewSize() {
        return new Point(m_previewSize);
    }

    /**
     * Every size the device offers, ascending; empty while closed.
     */
    public List<Point> getUsbCameraSupportedSize() {
        return getUsbCameraVideoSizeList(true, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * The offered sizes within the limits, ascending; without HD only up to 640x480. Empty while
     * closed.
     */
    public List<Point> getUsbCameraVideoSizeList(boolean isHD, int limitWidth, int limitHeight) {
        List<Point> sizeList = new ArrayList<>();
        if (null == m_ctrlBlock) {
            return sizeList;
        }

        for (int[] size : SUPPORTED_SIZES) {
            if ((size[0] <= limitWidth) && (size[1] <= limitHeight) && (isHD || ((size[0] <= 640) && (size[1] <= 480)))) {
                sizeList.add(new Point(size[0], size[1]));
            }
        }
        return sizeList;
    }

    public void setUsbCameraFps(double fps) {
        m_fps = fps;
    }

    public double getUsbCameraFps() {
        return m_fps;
    }

    public long getLastCaptureTime() {
        return m_lastCaptureTime;
    }

    public void setLastCaptureTime(long time) {
        m_lastCaptureTime = time;
    }

    public boolean isSupportAutoFocus() {
        return true;
    }

    public void setUsbCameraAutoFocus(boolean isAuto) {
        m_isAutoFocus = isAuto;
    }

    /**
     * Frame thread: draws the blank picture on the preview surface and hands the same picture as
     * an NV21 frame to the callback, once per 1000 / fps ms (no frames at 0 fps), until stopped.
     */
    private void runFrames(SurfaceTexture texture) {
        Surface surface = new Surface(texture);
        Point size = null;
        ByteBuffer frame = null;

        while (m_isPreviewing) {
            if (m_previewSize != size) {
                size = m_previewSize;
                frame = makeBlankFrame(size.x, size.y);
                texture.setDefaultBufferSize(size.x, size.y);
            }

            drawPreview(surface);

            IFrameCallback callback = m_frameCallback;
            if (null != callback) {
                // The reader copies frame.capacity() bytes from its own duplicate, so the buffer
                // must start at position 0.
                frame.clear();
                callback.onFrame(frame);
            }

            try {
                Thread.sleep((long) (1000 / m_fps));
            } catch (InterruptedException e) {
                break;
            }
        }
        surface.release();
    }

    private void drawPreview(Surface surface) {
        // The texture goes away with its view; the device keeps sending frames without a preview.
        if (!surface.isValid()) {
            return;
        }
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.BLACK);
            surface.unlockCanvasAndPost(canvas);
        } catch (IllegalArgumentException | IllegalStateException | Surface.OutOfResourcesException e) {
            // Another producer holds the texture; this frame has no preview.
        }
    }

    /**
     * Black in NV21: width*height luma bytes of 16, then width*height/2 interleaved V,U bytes of 128.
     */
    private static ByteBuffer makeBlankFrame(int width, int height) {
        int lumaSize = width * height;
        ByteBuffer frame = ByteBuffer.allocateDirect(lumaSize * 3 / 2);
        for (int i = 0; i < lumaSize; i++) {
            frame.put((byte) 16);
        }
        while (frame.hasRemaining()) {
            frame.put((byte) 128);
        }
        return frame;
    }
}
