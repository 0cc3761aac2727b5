/*
 * Captures the device screen through MediaProjection into a fixed 1888x992 virtual display backed
 * by an ImageReader, and hands each frame's RGBA pixels to an APShareCallback. Calls go in order:
 * createScreenCaptureIntent to ask for permission, setCapturePermissionResult with the answer,
 * then startCapture. startCapture starts a capture thread, which gets the image and projection
 * callbacks, and a send thread, which converts frames and delivers them. Only one frame is in
 * flight at a time. Stopping the projection quits both threads and nulls all state, and a separate
 * 45-second timer can report a timeout.
 */
package jp.ne.melriro.domain.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import jp.ne.melriro.data.repository.LogFileManager;
import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.Logger;
import jp.ne.melriro.mobile.MainActivity;
import jp.ne.melriro.mobile.R;

public class APShareSender implements ImageReader.OnImageAvailableListener {

    private static final String TAG = APShareSender.class.getSimpleName();
    private static final String THREAD_CAPTURE = "THREAD_CAPTURE";
    private static final String DISPLAY_NAME = "ScreenCapture";
    private static final String THREAD_SEND = "THREAD_SEND";
    /**
     * Receives frames and events; destroy sets it to null.
     */
    private APShareCallback m_callback;

    public interface APShareCallback {
        void onAPShareData(short x, short y, short w, short h, int length, byte[] data);

        void onStopScreenCapture();

        void onMoveAPShareStopBtn(int x, int y);

        void onTimeOutAPShareReq();
    }

    public APShareSender(APShareCallback callback) {
        m_callback = callback;
    }

    private Intent m_intent;
    private MediaProjection m_mediaProjection;
    private MediaProjection.Callback m_mediaCallback;
    private VirtualDisplay m_virtualDisplay;
    private ImageReader m_imageReader;
    private HandlerThread m_captureThread;
    private Handler m_captureHandler;
    private HandlerThread m_sendThread;
    private Handler m_sendHandler;
    private int m_resultCode;
    private Timer m_timer;
    private Point m_btnPoint;
    /**
     * Zero until setLastSendKeyFrameTime runs, so shouldSendKeyFrame returns true at first.
     */
    private long m_lastSendTime;
    /**
     * Set on the capture thread and cleared on the send thread; while it is true, new frames are
     * closed unprocessed.
     */
    private boolean m_isSend;

    public Intent createScreenCaptureIntent() {
        MediaProjectionManager mpm = (MediaProjectionManager) AppModule.getContext().getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        return mpm.createScreenCaptureIntent();
    }

    /**
     * startCapture passes these two values to getMediaProjection, so this has to be called first.
     */
    public void setCapturePermissionResult(int resultCode, Intent intent) {
        m_resultCode = resultCode;
        m_intent = intent;
    }

    public void startCapture() {
        // The threads have to exist first, because the projection callback and the image listener
        // below are registered on m_captureHandler.
        initAPShareThread();
        MediaProjectionManager mpm = (MediaProjectionManager) AppModule.getContext().getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);
        m_mediaProjection = mpm.getMediaProjection(m_resultCode, m_intent);
        // Registered on m_captureHandler, so it runs on the capture thread; it reports the stop,
        // quits both threads and then clears every field.
        m_mediaCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                m_mediaProjection.unregisterCallback(m_mediaCallback);
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_screen_capture_stop), false);
                if (m_callback != null) {
                    m_callback.onStopScreenCapture();
                }
                quitAPShareThread();
                destroy();
            }
        };
        m_mediaProjection.registerCallback(m_mediaCallback, m_captureHandler);
        // The stop button starts at the left edge, one large icon's height above the bottom of the
        // screen height recorded in MainActivity.s_height.
        m_btnPoint = new Point();
        m_btnPoint.set(0, MainActivity.s_height - (int) AppModule.getContext().getResources().getDimension(R.dimen.icon_size_l));
        // The reader can hold up to 5 images; onImageAvailable uses acquireLatestImage, so older
        // queued frames are skipped.
        m_imageReader = ImageReader.newInstance(1888, 992, PixelFormat.RGBA_8888, 5);
        m_imageReader.setOnImageAvailableListener(this, m_captureHandler);
        // Mirrors the default display at the capture size, using the screen's density.
        m_virtualDisplay = m_mediaProjection.createVirtualDisplay(
                DISPLAY_NAME, 1888, 992, AppModule.getContext().getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, m_imageReader.getSurface(), null, null);
    }

    public void setLastSendKeyFrameTime() {
        m_lastSendTime = System.currentTimeMillis();
    }

    public boolean shouldSendKeyFrame() {
        // The integer division truncates, so this turns true only after 10 whole seconds; for
        // example, 9999 ms gives 9, which is false.
        return (System.currentTimeMillis() - m_lastSendTime) / 1000 >= 10;
    }

    /**
     * Finds the part of the 1888x992 frame that holds the mirrored screen, taken as centred with
     * bars on two sides; 944 and 496 are half the frame's width and half its height.
     */
    public Rect calculateCaptureArea() {
        int wLeft = 0;
        int wTop = 0;
        int wRight = 1888;
        int wBottom = 992;
        float ratioDevice = (float) MainActivity.s_width / MainActivity.s_height;
        float ratioCap = (float) 1888 / 992;
        if (ratioDevice < ratioCap) {
            wTop = 0;
            wBottom = 992;
            // The screen fills the height. With a 1080x2400 device, w = 992*1080/2400 = 446, which
            // gives left 721 and right 1167.
            int w = (int) ((float) 992 * MainActivity.s_width / MainActivity.s_height);
            int setX = w / 2;
            wLeft = 944 - setX;
            wRight = setX + 944;
        } else {
            wLeft = 0;
            wRight = 1888;
            // The screen fills the width. With a 2400x1080 device, h = 1888*1080/2400 = 849,
            // which gives top 72 and bottom 920.
            int h = (int) ((float) 1888 * MainActivity.s_height / MainActivity.s_width);
            int setY = h / 2;
            wTop = 496 - setY;
            wBottom = setY + 496;
        }
        return new Rect(wLeft, wTop, wRight, wBottom);
    }

    public void analyzeBtnEvent(View view, MotionEvent motionEvent) {
        // Only moves are handled; subtracting half the button size from the raw touch point keeps
        // the button centred under the finger.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            m_btnPoint.set(((int) motionEvent.getRawX() - (int) (AppModule.getContext().getResources().getDimension(R.dimen.icon_size_l) / 2)),
                    ((int) motionEvent.getRawY() - (int) (AppModule.getContext().getResources().getDimension(R.dimen.icon_size_l) / 2)));
            m_callback.onMoveAPShareStopBtn(m_btnPoint.x, m_btnPoint.y);
        }
    }

    /**
     * Carries the button across a rotation, with s_width and s_height already holding the new
     * orientation: x is taken as a fraction of the old width (now s_height). For example, x 540
     * with s_height 1080 gives 0.5, which becomes 1200 on an s_width of 2400.
     */
    public void calculateBtnPoint() {
        float ratioX = (float) m_btnPoint.x / MainActivity.s_height;
        float ratioY = (float) m_btnPoint.y / MainActivity.s_width;
        m_btnPoint.set((int) (MainActivity.s_width * ratioX), (int) (MainActivity.s_height * ratioY));
        m_callback.onMoveAPShareStopBtn(m_btnPoint.x, m_btnPoint.y);
    }

    public void stopCapture() {
        // The teardown runs on the capture thread, the same thread that handles onImageAvailable;
        // stopping the projection leads to the onStop callback above.
        m_captureHandler.post(() -> {
            m_virtualDisplay.release();
            m_mediaProjection.stop();
            m_imageReader.setOnImageAvailableListener(null, null);
            m_imageReader.close();
        });
    }

    public void startTimer() {
        m_timer = new Timer();
        // Fires after 45000 ms unless cancelTimer runs first; it runs on the Timer's own thread
        // and only clears fields, without quitting threads.
        m_timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (m_callback != null) {
                    m_callback.onTimeOutAPShareReq();
                }
                destroy();
            }
        }, 45000);
    }

    public void cancelTimer() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // Returns the newest image and discards older ones; it returns null when none is ready.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        if (m_isSend) {
            image.close();
            return;
        }
        m_isSend = true;

        // The plane buffer is no longer valid once the image is closed below, and conversion
        // happens later on the send thread, so the pixels are copied first.
        ByteBuffer byteBuffer = cloneByteBuffer(image.getPlanes()[0].getBuffer());
        short imageWidth = (short) image.getWidth();
        short imageHeight = (short) image.getHeight();
        final int pixelStride = image.getPlanes()[0].getPixelStride();
        final int rowStride = image.getPlanes()[0].getRowStride();
        // The row stride can exceed width times pixel stride. For example, width 1888, pixel
        // stride 4 and row stride 7680 give a padding of 128 bytes and a byteWidth of 1920 pixels,
        // so the buffer copies into a bitmap of matching width.
        final int rowPadding = rowStride - pixelStride * imageWidth;
        final int byteWidth = imageWidth + (rowPadding / pixelStride);
        image.close();
        if (m_sendHandler != null) {
            m_sendHandler.post(() -> {
                final Bitmap bmpCap = Bitmap.createBitmap(byteWidth, imageHeight, Bitmap.Config.ARGB_8888);
                bmpCap.copyPixelsFromBuffer(byteBuffer);
                byteBuffer.clear();
                // Cropping removes the padding columns, so the data sent is exactly
                // imageWidth*imageHeight*4 bytes.
                Bitmap bmpToSend = Bitmap.createBitmap(bmpCap, 0, 0, imageWidth, imageHeight);
                bmpCap.recycle();
                ByteBuffer byteBufferFixed = ByteBuffer.allocate(bmpToSend.getByteCount());
                bmpToSend.copyPixelsToBuffer(byteBufferFixed);
                // The region reported starts at 0,0 and covers the whole frame.
                m_callback.onAPShareData((short) 0, (short) 0, imageWidth, imageHeight, byteBufferFixed.array().length, byteBufferFixed.array());
                byteBufferFixed.clear();
                bmpToSend.recycle();
                // Cleared only after delivery, so frames that arrive in the meantime are dropped,
                // not queued.
                m_isSend = false;
            });
        }
    }

    private void initAPShareThread() {
        m_captureThread = new HandlerThread(THREAD_CAPTURE);
        m_captureThread.start();
        m_captureHandler = new Handler(m_captureThread.getLooper());
        m_sendThread = new HandlerThread(THREAD_SEND);
        m_sendThread.start();
        m_sendHandler = new Handler(m_sendThread.getLooper());
    }

    private void quitAPShareThread() {
        m_captureHandler.removeCallbacks(null);
        // quitSafely lets messages that are already due run before the loop ends. This runs on the
        // capture thread (the projection's onStop), which ends once it returns; join waits for the
        // send thread to finish.
        m_captureHandler.getLooper().quitSafely();
        m_sendHandler.removeCallbacks(null);
        m_sendThread.getLooper().quitSafely();
        try {
            m_sendThread.join();
        } catch (InterruptedException e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    /**
     * Copies every byte up to capacity from position 0 and leaves the source's position at 0; the
     * copy is flipped, ready to read from the start.
     */
    private ByteBuffer cloneByteBuffer(ByteBuffer source) {
        ByteBuffer cloneBuffer = ByteBuffer.allocate(source.capacity());
        source.rewind();
        cloneBuffer.put(source);
        source.rewind();
        cloneBuffer.flip();
        return cloneBuffer;
    }

    /**
     * Only drops references and releases nothing, so the display, the reader and the threads have
     * to be stopped before this.
     */
    private void destroy() {
        m_intent = null;
        m_mediaProjection = null;
        m_mediaCallback = null;
        m_virtualDisplay = null;
        m_imageReader = null;
        m_captureThread = null;
        m_captureHandler = null;
        m_sendThread = null;
        m_sendHandler = null;
        m_timer = null;
        m_btnPoint = null;
        m_callback = null;
    }
}
