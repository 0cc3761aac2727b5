/*
 * Drives a built-in camera through the camera2 API and hands each frame to the owning CameraView
 * as an NV21 byte array, while the TextureView itself only tracks whether its surface is
 * available. Call init first so the device, capture and image callbacks exist. openCamera then
 * picks the camera and creates a YUV_420_888 ImageReader; onOpened waits for the surface, moves
 * the state to STARTING and reports 0. startPreview builds a capture session, and onConfigured
 * starts the repeating request and moves to PREVIEWING. White balance, exposure and light only act
 * in PREVIEWING, and closeCamera waits out STARTING before releasing session, device, reader and
 * threads.
 */
package jp.ne.melriro.data.devices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ne.melriro.core.LiveOn;
import jp.ne.melriro.data.repository.LogFileManager;
import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.Define;
import jp.ne.melriro.mobile.Logger;
import jp.ne.melriro.mobile.R;

// 内蔵カメラから映像フレームを取得するためのTextureView

public class CameraViewDummy extends TextureView {

    private static final String TAG = CameraViewDummy.class.getSimpleName();

    /**
     * View states. The surface listener writes them, and onOpened polls for AVAILABLE before the
     * camera counts as started.
     */
    private static final int VIEW_STATE_DESTROYED  = 0;
    private static final int VIEW_STATE_AVAILABLE  = 1;

    /**
     * Camera states advance INIT, then STARTING (device opened in onOpened), then PREVIEWING
     * (session configured in onConfigured). Every failure path in this class sets INIT again.
     */
    private static final int CAM_STATE_INIT       = -1;
    private static final int CAM_STATE_STARTING    = 0;
    private static final int CAM_STATE_PREVIEWING  = 1;

    /**
     * Upper bounds for the video size, checked in createCameraPreviewSession before any session is
     * built.
     */
    private static final int MAX_PREVIEW_WIDTH     = 1920;
    private static final int MAX_PREVIEW_HEIGHT    = 1080;

    /**
     * Written by the surface listener and read in a loop by onOpened on the camera background
     * thread; volatile so that loop sees the change.
     */
    private volatile int m_viewState = VIEW_STATE_DESTROYED;
    private int m_camState = CAM_STATE_INIT;

    private CameraView m_cameraView = null;
    private CameraManager m_manager = null;
    private Handler m_backgroundHandler = null;
    private HandlerThread m_backgroundThread = null;
    private CameraCaptureSession m_captureSession = null;
    private CameraDevice m_cameraDevice = null;
    /**
     * The default 320x240 size and 5 fps are restored by destroy. The frame rate is only passed
     * along with each frame to onVideoInput; no capture request uses it.
     */
    private int m_width = 320;
    private int m_height = 240;
    private double m_frameRate = 5;
    private CameraDevice.StateCallback m_stateCallback = null;
    /**
     * The single request builder is shared by the preview, white balance, exposure and light code,
     * so each setting stays in the requests built after it.
     */
    private CaptureRequest.Builder m_previewRequestBuilder = null;
    private CaptureRequest m_previewRequest = null;
    private TextureView.SurfaceTextureListener m_textureListener = null;
    private CameraCaptureSession.CaptureCallback m_captureCallback = null;
    private ImageReader m_imageReader = null;
    private ImageReader.OnImageAvailableListener m_onImageAvailableListener = null;
    /**
     * Sensor orientation and lens facing of the chosen camera are set in setUpCameraOutputs and
     * sent with every frame.
     */
    private int m_orientation = 0;
    private int m_facing = 0;
    /**
     * The chosen camera id. setUpCameraOutputs clears it and sets it again on every openCamera.
     */
    private String m_cameraId = null;
    private String[] m_cameraIdList = null;
    private CameraView.OpenCameraCallback m_openCameraCallback = null;
    private CameraView.StartPreviewCallback m_startPreviewCallback = null;
    /**
     * Separate thread for ImageReader callbacks, so the NV21 conversion runs apart from the camera
     * device and session callbacks on the background thread.
     */
    private Handler m_imageCallbackHandler = null;
    private HandlerThread m_imageCallbackThread = null;


    /**
     * Gets the CameraManager from the application context and installs a surface listener whose
     * only effect beyond logging is to keep m_viewState current.
     */
    public CameraViewDummy(Context context, CameraView cameraView) {
        super(context);
        m_cameraView = cameraView;
        m_manager = (CameraManager)AppModule.getContext().getSystemService(Context.CAMERA_SERVICE);

        m_textureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                LogFileManager.writeLogFile(3, "TextureView has available", false);
                m_viewState = VIEW_STATE_AVAILABLE;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                LogFileManager.writeLogFile(3, "TextureView was size changed.", false);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                LogFileManager.writeLogFile(3, "TextureView was destroyed.", false);
                m_viewState = VIEW_STATE_DESTROYED;
                // Returning false tells the TextureView not to release the SurfaceTexture itself
                // after this callback.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                LogFileManager.writeLogFile(3, "TextureView was updated.", false);
            }
        };

        this.setSurfaceTextureListener(m_textureListener);
    }


    /**
     * Must run before openCamera, because openCamera passes m_stateCallback to the manager and the
     * ImageReader is given m_onImageAvailableListener. After destroy has cleared these callbacks,
     * init must run again.
     */
    void init() {
        createCameraDeviceCallback();
        createCaptureSessionCallback();
        createImageCaptureCallback();
    }


    /**
     * Runs only from INIT and reports through the callback: -1 when setup or opening fails, -2 on
     * a permission error. Success (0), disconnection (10) and device errors arrive later from the
     * device callbacks on the background thread.
     */
    void openCamera(String cameraId, CameraView.OpenCameraCallback callback) {
        LogFileManager.writeLogFile(2,
                String.format(AppModule.getStrings(R.string.log_cam_init_process_start), AppModule.getStrings(R.string.cam_built_in)), false);

        if (CAM_STATE_INIT != m_camState) {
            LogFileManager.writeLogFile(3, TAG + " call openCamera camState not STATE_INIT.", false);
            return;
        }

        startBackgroundThread();
        // The image thread has to exist before setUpCameraOutputs, because createImageReader binds
        // the frame listener to its handler.
        startImageCallbackThread();
        this.m_openCameraCallback = callback;

        if (-1 == setUpCameraOutputs(cameraId)) {
            m_openCameraCallback.onResult(-1);
            return;
        }

        try {
            // Device callbacks run on the background handler, so onOpened's wait for the surface
            // blocks that thread and not the caller.
            m_manager.openCamera(m_cameraId, m_stateCallback, m_backgroundHandler);
        } catch (SecurityException e) {
            m_camState = CAM_STATE_INIT;
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_built_in_cam_permission_err), false);
            m_openCameraCallback.onResult(-2);
        } catch (Exception e) {
            m_camState = CAM_STATE_INIT;
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_built_in_cam_startup_err, e.getMessage()), false);
            m_openCameraCallback.onResult(-1);
        }
    }


    /**
     * Meant to follow the 0 result from openCamera. If the state is not STARTING or the device is
     * missing, createCameraPreviewSession returns without calling the callback; only session
     * outcomes or an access error reach it.
     */
    void startPreview(CameraView.StartPreviewCallback callback) {
        this.m_startPreviewCallback = callback;
        createCameraPreviewSession();
    }


    /**
     * While a device is open but no session is configured yet (STARTING), it reposts itself to the
     * main looper every 50 ms until the state changes. It then closes session, device and reader
     * in that order, resets to INIT, and stops the background thread last.
     */
    void closeCamera() {
        if (CAM_STATE_STARTING == m_camState) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::closeCamera, 50);
        } else {
            if (null != m_captureSession) {
                m_captureSession.close();
                m_captureSession = null;
            }

            if (null != m_cameraDevice) {
                m_cameraDevice.close();
                m_cameraDevice = null;
            }

            if (null != m_imageReader) {
                m_imageReader.close();
                m_imageReader = null;
                // The image thread is stopped only together with an existing reader; without a
                // reader it keeps running.
                stopImageCallbackThread();
            }

            m_camState = CAM_STATE_INIT;
            stopBackgroundThread();

            LogFileManager.writeLogFile(2,
                    String.format(AppModule.getStrings(R.string.log_cam_release), AppModule.getStrings(R.string.cam_built_in)), false);
        }
    }


    /**
     * Only resets configuration and drops the callbacks. It does not close the camera or stop
     * threads, so closeCamera should come first.
     */
    void destroy() {
        m_width = 320;
        m_height = 240;
        m_frameRate = 5;
        m_stateCallback = null;
        m_previewRequestBuilder = null;
        m_previewRequest = null;
        m_captureCallback = null;
        m_onImageAvailableListener = null;
        m_orientation = 0;
        m_facing = 0;
        m_cameraId = null;
        m_cameraIdList = null;
        m_openCameraCallback = null;
        m_startPreviewCallback = null;
    }


    /**
     * Returns the YUV_420_888 output sizes sorted by width, then height. For example {640x480,
     * 320x240, 640x360} becomes 320x240, 640x360, 640x480. It returns null when the stream map or
     * size list is missing or camera access fails.
     */
    List<Point> getSupportedSize(String cameraId) {
        List<Point> sizeList = null;

        try {
            CameraCharacteristics characteristics = m_manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (null == map) {
                return null;
            }

            Size[] listSize = map.getOutputSizes(ImageFormat.YUV_420_888);
            if (null == listSize) {
                return null;
            }

            sizeList = new ArrayList<>();
            for (Size size : listSize) {
                sizeList.add(new Point(size.getWidth(), size.getHeight()));
            }

            // Subtraction is a sound comparator here because sizes are positive and small, so it
            // cannot overflow.
            Collections.sort(sizeList, (a, b) -> (0 == (a.x - b.x)) ? (a.y - b.y) : (a.x - b.x));
        } catch (CameraAccessException e) {
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_get_camera_device_info), false);
            return null;
        }

        return sizeList;
    }


    /**
     * Stored only. The ImageReader picks it up in the next openCamera, and the preview session
     * picks it up in the next startPreview.
     */
    void setVideoSize(int width, int height) {
        m_width = width;
        m_height = height;
    }


    void setFrameRate(double frameRate) {
        m_frameRate = frameRate;
    }


    /**
     * Lists the device's auto white balance modes without OFF, WARM_FLUORESCENT and TWILIGHT. It
     * returns null when the key is absent, when nothing is left after filtering, or when access
     * fails.
     */
    List<Integer> getWhiteBalanceList(String cameraId) {
        List<Integer> whiteBalanceList = null;

        try {
            CameraCharacteristics characteristics = m_manager.getCameraCharacteristics(cameraId);
            if (null == characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)) {
                return null;
            }

            whiteBalanceList = new ArrayList<>();
            for (int mode : characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)) {
                if (mode != CameraCharacteristics.CONTROL_AWB_MODE_OFF && mode != CameraCharacteristics.CONTROL_AWB_MODE_WARM_FLUORESCENT && mode != CameraCharacteristics.CONTROL_AWB_MODE_TWILIGHT) {
                    whiteBalanceList.add(mode);
                }
            }

            if (0 == whiteBalanceList.size()) {
                return null;
            }
        } catch (CameraAccessException e) {
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_get_camera_device_info), false);
            return null;
        }

        return whiteBalanceList;
    }


    /**
     * Maps each mode to its localized label, keeping list order through the LinkedHashMap. Modes
     * without a label are dropped, and a null list gives an empty map. It also has labels for the
     * modes getWhiteBalanceList filters out, so lists from other sources are accepted.
     */
    Map<Integer, String> getWhiteBalanceModeMap(List<Integer> whiteBalanceList) {
        Map<Integer, String> whiteBalanceModeMap = new LinkedHashMap<>();

        if (null == whiteBalanceList) {
            return whiteBalanceModeMap;
        }

        String message;
        for (Integer mode : whiteBalanceList) {
            switch (mode) {
                case CameraCharacteristics.CONTROL_AWB_MODE_OFF:
                    message = AppModule.getStrings(R.string.setting_whitebalance_off);
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_AUTO:
                    message = AppModule.getStrings(R.string.setting_whitebalance_auto);
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT:
                    message = AppModule.getStrings(R.string.setting_whitebalance_incandescent);
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT:
                    message = AppModule.getStrings(R.string.setting_whitebalance_fluorescent);
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_WARM_FLUORESCENT:
                    message = AppModule.getStrings(R.string.setting_whitebalance_warm_fluorescent);
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT:
                    message = AppModule.getStrings(R.string.setting_whitebalance_daylight);
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                    message = AppModule.getStrings(R.string.setting_whitebalance_cloudy);
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_TWILIGHT:
                    message = AppModule.getStrings(R.string.setting_whitebalance_twilight);
                    break;
                case CameraCharacteristics.CONTROL_AWB_MODE_SHADE:
                    message = AppModule.getStrings(R.string.setting_whitebalance_shade);
                    break;
                default:
                    message = "";
                    break;
            }

            if (! "".equals(message)) {
                whiteBalanceModeMap.put(mode, message);
            }
        }

        return whiteBalanceModeMap;
    }


    /**
     * Needs PREVIEWING. It changes the shared builder and replaces the repeating request, so the
     * setting stays when exposure or light change later. The numbers 1, 3 and 2 in the log tell
     * apart a wrong state, a missing session and an access failure.
     */
    boolean setWhiteBalance(int value) {
        if (CAM_STATE_PREVIEWING != m_camState) {
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_set_whitebalance, 1), false);
            return false;
        }

        m_previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, value);
        m_previewRequest = m_previewRequestBuilder.build();

        try {
            if (null == m_captureSession) {
                LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_set_whitebalance, 3), false);
                return false;
            }

            m_captureSession.setRepeatingRequest(m_previewRequest, m_captureCallback, m_backgroundHandler);
        } catch (CameraAccessException e) {
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_set_whitebalance, 2), false);
            return false;
        }

        return true;
    }


    /**
     * value is an index into Define.EXPOSURE_LIST, whose entry is parsed as an EV amount. Only
     * CameraAccessException is caught, so the index must be in range and the entry must parse as a
     * float.
     */
    boolean setExposure(int value) {
        if (CAM_STATE_PREVIEWING != m_camState) {
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_set_exposure, 1), false);
            return false;
        }

        CameraCharacteristics characteristics;
        float step;
        float ev;

        try {
            characteristics = m_manager.getCameraCharacteristics(m_cameraId);
            step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
            ev = Float.parseFloat(Define.EXPOSURE_LIST[value]);
        } catch (CameraAccessException e) {
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_get_camera_device_info), false);
            return false;
        }

        // Converts EV to compensation steps, truncating toward zero. With a step of 1/2, an EV of
        // 1.0 gives 2, and 0.7 gives 1.4, which becomes 1.
        m_previewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)((ev) / step));
        m_previewRequest = m_previewRequestBuilder.build();

        try {
            if (null == m_captureSession) {
                LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_set_exposure, 3), false);
                return false;
            }

            m_captureSession.setRepeatingRequest(m_previewRequest, m_captureCallback, m_backgroundHandler);
        } catch (CameraAccessException e) {
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_set_exposure, 2), false);
            return false;
        }

        return true;
    }


    /**
     * True only when a camera is chosen, it is not front-facing, the device has the flash feature,
     * and this camera reports FLASH_INFO_AVAILABLE as true. A facing of -1 from a failed lookup
     * does not count as front.
     */
    boolean isSupportTorchMode() {
        if (null == m_cameraId) {
            return false;
        }

        final int facingType = getCameraFacing(m_cameraId);
        if (CameraCharacteristics.LENS_FACING_FRONT == facingType) {
            return false;
        }

        PackageManager pm = AppModule.getContext().getPackageManager();
        if (! pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return false;
        }

        boolean isAvailable;
        try {
            CameraCharacteristics characteristics = m_manager.getCameraCharacteristics(m_cameraId);
            isAvailable = (null != characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) && characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
        } catch (CameraAccessException e) {
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_get_camera_device_info), false);
            return false;
        }

        return isAvailable;
    }


    /**
     * Needs torch support and PREVIEWING. FLASH_MODE is honoured only with AE mode ON or OFF, so
     * AE is forced to ON first.
     */
    boolean setLightMode(boolean isOn) {
        if (! isSupportTorchMode()) {
            return false;
        }

        if (CAM_STATE_PREVIEWING != m_camState) {
            return false;
        }

        m_previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        m_previewRequestBuilder.set(CaptureRequest.FLASH_MODE, isOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        m_previewRequest = m_previewRequestBuilder.build();

        try {
            // The single capture applies the flash change at once, and the repeating request then
            // keeps it for the following frames.
            m_captureSession.capture(m_previewRequest, m_captureCallback, m_backgroundHandler);
            m_captureSession.setRepeatingRequest(m_previewRequest, m_captureCallback, m_backgroundHandler);
            LogFileManager.writeLogFile(2,
                    AppModule.getStrings(R.string.log_built_in_cam_set_light_mode,
                            isOn ? AppModule.getStrings(R.string.log_value_on) : AppModule.getStrings(R.string.log_value_off)), false);
        } catch (CameraAccessException e) {
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_set_light), false);
            return false;
        }

        return true;
    }


    /**
     * Checks only that the literal ids "0" and "1" both exist, not their lens facing. An access
     * error gives false.
     */
    boolean hasFrontAndBackCam() {
        boolean result = false;

        try {
            String[] cameraIds = m_manager.getCameraIdList();
            if (Arrays.asList(cameraIds).contains("0") && Arrays.asList(cameraIds).contains("1")) {
                result = true;
            }
        } catch (CameraAccessException e) {
        }

        return result;
    }


    /**
     * Returns the requested id if it exists. If the device lists fewer than two cameras, it
     * returns the one listed id whatever was asked. For example, with ["0"] and "1" the result is
     * "0"; with ["0","1","2"] and "5" it is null. An empty list or an access error also gives
     * null.
     */
    String getSupportedCameraId(String cameraId) {
        String result = null;

        try {
            String[] listCameraId = m_manager.getCameraIdList();
            for (String id : listCameraId) {
                if (id.equals(cameraId) || (listCameraId.length < 2)) {
                    result = id;
                }
            }
        } catch (CameraAccessException e) {
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_fail_get_cam_support_id), false);
            result = null;
        }

        return result;
    }


    /**
     * Keeps supported sizes no larger than 1280x720 and no larger than the given bounds, with both
     * sides multiples of 16. 320x240 is added if absent, even when it exceeds the bounds. For
     * example {320x240, 800x600, 1280x720, 1920x1080} with 1280x720 gives 320x240 and 1280x720,
     * since 600 is not a multiple of 16. It returns null if the sizes can't be read.
     */
    List<Point> makeVideoSizeList(int width, int height, String cameraId) {
        List<Point> outputSizes = getSupportedSize(cameraId);
        if (null == outputSizes) {
            return null;
        }

        List<Point> videoSizes = new ArrayList<>();

        boolean needAddSize = true;

        // 1280x720以下かつ指定サイズ以下のサイズのみ対象とする
        for (Point size : outputSizes) {
            if (size.x <= 1280 && size.y <= 720 && size.x <= width && size.y <= height) {
                // 320x240 passes the multiple-of-16 test, so seeing it here means it will be added
                // by this loop and must not be added again below.
                if (size.x == 320 && size.y == 240) {
                    needAddSize = false;
                }

                // 幅・高さが16の倍数のサイズのみ追加
                if ((size.x % 16 == 0) && (size.y % 16 == 0)) {
                    videoSizes.add(size);
                }
            }
        }

        if (needAddSize) {
            videoSizes.add(new Point(320, 240));
        }

        // ソート
        if (1 < videoSizes.size()) {
            Collections.sort(videoSizes, (a, b) -> (0 == (a.x - b.x)) ? (a.y - b.y) : (a.x - b.x));
        }

        return videoSizes;
    }


    String getCameraId() {
        return m_cameraId;
    }


    /**
     * An id set here lasts only until the next openCamera, which replaces it with the camera
     * setUpCameraOutputs selects.
     */
    void setCameraId(String cameraId) {
        this.m_cameraId = cameraId;
    }


    /**
     * Null until the first openCamera has read the list.
     */
    String[] getCameraIdList() {
        return m_cameraIdList;
    }


    /**
     * If the given id is not listed, it looks up the current m_cameraId instead. It returns -1
     * when LENS_FACING is missing or access fails.
     */
    int getCameraFacing(String cameraId) {
        int facing = -1;

        try {
            String[] cameraIdList = m_manager.getCameraIdList();
            if (! Arrays.asList(cameraIdList).contains(cameraId)) {
                cameraId = m_cameraId;
            }

            CameraCharacteristics cameraCharacteristics = m_manager.getCameraCharacteristics(cameraId);
            Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (null != lensFacing) {
                facing = lensFacing;
            }
        } catch (CameraAccessException e) { }

        return facing;
    }


    /**
     * closeCamera stops the background thread, so it is started again here. The new size is stored
     * at once, and the ImageReader and preview use it on the next openCamera and startPreview.
     */
    void changeVideoSize(int width, int height) {
        closeCamera();
        startBackgroundThread();
        setVideoSize(width, height);
    }


    private void createImageReader() {
        // A depth of 2 images works with acquireLatestImage in the listener, which skips older
        // queued frames. Listener calls go to the image thread, which must already be running.
        m_imageReader = ImageReader.newInstance(m_width, m_height, ImageFormat.YUV_420_888, 2);
        m_imageReader.setOnImageAvailableListener(m_onImageAvailableListener, m_imageCallbackHandler);
    }


    /**
     * Returns 0 when a camera was chosen, else -1. Every listed id is checked, and ids without
     * LENS_FACING are skipped. An id matches if it equals the request or if fewer than two cameras
     * exist.
     */
    private int setUpCameraOutputs(String cameraId) {
        try {
            m_cameraIdList = m_manager.getCameraIdList();
            // Cleared first so that a stale id from an earlier open cannot make this run look
            // successful.
            m_cameraId = null;

            for (String id : m_cameraIdList) {
                CameraCharacteristics characteristics = m_manager.getCameraCharacteristics(id);

                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (null == lensFacing) {
                    continue;
                }

                if ((id.equals(cameraId)) || (m_cameraIdList.length < 2)) {
                    // ログ出力
                    LogFileManager.writeLogFile(3, "camera level : " + characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL), false);

                    // The reader is created for each matching id, before the orientation check. A
                    // camera without SENSOR_ORIENTATION therefore still gets a reader but leaves
                    // m_cameraId null, and the method returns -1.
                    createImageReader();

                    Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    if (null != orientation) {
                        m_orientation = orientation;
                        m_cameraId = id;

                        // Called only after m_cameraId already holds the newly chosen id.
                        m_cameraView.saveCameraId();
                        m_facing = lensFacing;
                    }
                }
            }

            if (null == m_cameraId) {
                LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_built_in_cam_startup_err, AppModule.getStrings(R.string.log_built_in_cam_invalid_cam_id)), false);
                return -1;
            }

        } catch (CameraAccessException e) {
            m_camState = CAM_STATE_INIT;
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_built_in_cam_startup_err, e.getMessage()), false);
            return -1;
        }

        return 0;
    }


    /**
     * Does nothing if a handler or thread already exists, so repeated openCamera or
     * changeVideoSize calls reuse one thread.
     */
    private void startBackgroundThread() {
        if ((null != m_backgroundHandler) || (null != m_backgroundThread)) {
            return;
        }

        m_backgroundThread = new HandlerThread("CameraBackground");
        m_backgroundThread.start();
        m_backgroundHandler = new Handler(m_backgroundThread.getLooper());
    }


    private void stopBackgroundThread() {
        if ((null == m_backgroundHandler) || (null == m_backgroundThread)) {
            return;
        }

        if (! m_backgroundThread.isAlive()) {
            return;
        }

        // quitSafely lets messages already due run before the looper exits. join waits up to 5 s,
        // and the fields are cleared only if the join was not interrupted.
        m_backgroundThread.quitSafely();
        try {
            m_backgroundThread.join(5000);
            m_backgroundThread = null;
            m_backgroundHandler = null;
        } catch (InterruptedException e) {
            Logger.e(TAG, "stopBackgroundThread " + e.getMessage());
        }
    }


    /**
     * Same guard as startBackgroundThread: an existing handler or thread is reused.
     */
    private void startImageCallbackThread() {
        if ((null != m_imageCallbackHandler) || (null != m_imageCallbackThread)) {
            return;
        }

        m_imageCallbackThread = new HandlerThread("imageCallback");
        m_imageCallbackThread.start();
        m_imageCallbackHandler = new Handler(m_imageCallbackThread.getLooper());
    }


    private void stopImageCallbackThread() {
        if ((null == m_imageCallbackHandler) || (null == m_imageCallbackThread)) {
            return;
        }

        if (! m_imageCallbackThread.isAlive()) {
            return;
        }

        // Quits the looper without joining, and drops the fields at once.
        m_imageCallbackHandler.getLooper().quitSafely();
        m_imageCallbackThread = null;
        m_imageCallbackHandler = null;
    }


    private void createCameraPreviewSession() {
        // Sizes over the preview maximum (1920x1080) are rejected here.
        // No session follows, so the state leaves STARTING and closeCamera can release the camera.
        if (m_width > MAX_PREVIEW_WIDTH || m_height > MAX_PREVIEW_HEIGHT) {
            m_camState = CAM_STATE_INIT;
            return;
        }

        if (null == m_imageReader) {
            m_camState = CAM_STATE_INIT;
            return;
        }

        // Sizes the view's texture buffer to the video size. onOpened waited for the surface to be
        // available before STARTING was set.
        SurfaceTexture texture = this.getSurfaceTexture();
        texture.setDefaultBufferSize(m_width, m_height);
        final Surface surface = m_imageReader.getSurface();

        try {
            // The state is checked only after the size and reader checks and the texture sizing,
            // so those steps run even when no session will be created.
            if (CAM_STATE_STARTING != m_camState) {
                return;
            }

            if (null == m_cameraDevice) {
                return;
            }

            m_previewRequestBuilder = m_cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Preview requests target only the ImageReader surface, so frames go to the NV21 path
            // and not to the texture.
            m_previewRequestBuilder.addTarget(surface);

            if (LiveOn.isSupportSdk(Build.VERSION_CODES.P)) {
                List<OutputConfiguration> outputs = new ArrayList<OutputConfiguration>();
                outputs.add(new OutputConfiguration(surface));
                // The session callbacks run on the background thread, which closeCamera stops.
                m_cameraDevice.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputs, m_backgroundHandler::post, createCameraSessionCallback()));
            } else {
                Surface previewSurface = new Surface(texture);
                // Before P, the texture surface is also a session output, although requests never
                // target it. A null handler means the session callbacks use the calling thread's
                // looper.
                m_cameraDevice.createCaptureSession(Arrays.asList(previewSurface, surface), createCameraSessionCallback(), null);
            }
        } catch (CameraAccessException e) {
            Logger.e(TAG, "createCameraPreviewSession " + e.getMessage());
            m_camState = CAM_STATE_INIT;
            m_startPreviewCallback.onResult(-1);
        }
    }


    /**
     * onConfigured returns early if the device was closed in the meantime. Otherwise it enables
     * continuous-picture autofocus when the device lists it, then builds and starts the repeating
     * request. PREVIEWING is set before the 0 result, so setters called from the callback already
     * work. Configuration or access failure sets INIT and reports -1.
     */
    private CameraCaptureSession.StateCallback createCameraSessionCallback() {
        return new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                if (null == m_cameraDevice) {
                    return;
                }
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_built_in_cam_session_configured), false);
                m_captureSession = session;

                try {
                    CameraCharacteristics characteristics = m_manager.getCameraCharacteristics(m_cameraId);

                    int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                    if (null != modes) {
                        for (int mode : modes) {
                            if (CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE == mode) {
                                m_previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                break;
                            }
                        }
                    }

                    m_previewRequest = m_previewRequestBuilder.build();
                    m_captureSession.setRepeatingRequest(m_previewRequest, m_captureCallback, m_backgroundHandler);
                    LogFileManager.writeLogFile(2,
                            String.format(AppModule.getStrings(R.string.log_cam_start_preview), AppModule.getStrings(R.string.cam_built_in)), false);
                    m_camState = CAM_STATE_PREVIEWING;
                    m_startPreviewCallback.onResult(0);
                    LogFileManager.writeLogFile(2,
                            String.format(AppModule.getStrings(R.string.log_cam_init_process_end), AppModule.getStrings(R.string.cam_built_in)), false);
                } catch (CameraAccessException e) {
                    m_camState = CAM_STATE_INIT;
                    LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_built_in_cam_preview_setting_failed), false);
                    m_startPreviewCallback.onResult(-1);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                m_camState = CAM_STATE_INIT;
                LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_built_in_cam_failed_session_configured), false);
                m_startPreviewCallback.onResult(-1);
            }
        };
    }


    /**
     * onOpened keeps the device, sleeps in 10 ms steps until the surface is available (an
     * interrupt is only logged and the wait goes on), then sets STARTING and reports 0.
     * Disconnection reports 10. onError reports the CameraDevice error code itself. Both close the
     * device and reset to INIT.
     */
    private void createCameraDeviceCallback() {
        m_stateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice cameraDevice) {
                m_cameraDevice = cameraDevice;

                // TextureViewが利用可能になるまで待機
                while (VIEW_STATE_AVAILABLE != m_viewState) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Logger.e(TAG, "createCameraDeviceCallback thread err.");
                    }
                }

                m_camState = CAM_STATE_STARTING;
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_built_in_cam_success_startup), false);
                m_openCameraCallback.onResult(0);
            }

            @Override
            public void onDisconnected(CameraDevice cameraDevice) {
                m_camState = CAM_STATE_INIT;
                cameraDevice.close();
                m_cameraDevice = null;
                LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_built_in_cam_disconnected), false);
                m_openCameraCallback.onResult(10);
            }

            @Override
            public void onError(CameraDevice cameraDevice, int error) {
                cameraDevice.close();
                m_cameraDevice = null;
                m_camState = CAM_STATE_INIT;
                LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_built_in_cam_open_err, error), false);
                m_openCameraCallback.onResult(error);
            }
        };
    }


    /**
     * Passed with every repeating and single request. Each override only calls the superclass.
     */
    private void createCaptureSessionCallback() {
        m_captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
                super.onCaptureStarted(session, request, timestamp, frameNumber);
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
            }
        };
    }


    private void createImageCaptureCallback() {
        // Converts the newest available frame and passes it to the CameraView with the current
        // frame rate, orientation and facing. A null reader or no new image returns at once.
        m_onImageAvailableListener = reader -> {
            if (null == reader) {
                return;
            }

            Image image = reader.acquireLatestImage();
            if (null == image) {
                return;
            }

            final int width = image.getWidth();
            final int height = image.getHeight();
            // The plane array is copied because the converter sets its entries to null. The copy
            // keeps that change from touching the Image's own array.
            final Image.Plane[] planes = image.getPlanes().clone();

            // フレーム処理
            byte[] nv21 = convertYUV420888ToNV21(planes, width, height);
            m_cameraView.onVideoInput(nv21, width, height, m_frameRate, m_orientation, m_facing);

            // Closing after onVideoInput returns gives one of the reader's two image slots back.
            // onVideoInput receives a separate NV21 array, not the image buffers.
            image.close();
        };
    }


    /**
     * Copies each plane whole, then writes the Y rows without their stride padding, followed by
     * interleaved V,U pairs. The output holds width*height*12/8 bytes; for 640x480 that is 460800:
     * 307200 bytes of Y, then 76800 V,U pairs.
     */
    private byte[] convertYUV420888ToNV21(Image.Plane[] planes, int width, int height) {
        final int ySrc_rowStride = planes[0].getRowStride();
        final int uvSrc_rowStride = planes[1].getRowStride();

        final int uvSrc_pixelStride = planes[1].getPixelStride();

        final byte[] ySrc_byteArray;
        {
            final ByteBuffer source = planes[0].getBuffer();
            // Copies the plane from its current position. The cast to Buffer makes clear() link
            // against the Buffer method, avoiding the covariant ByteBuffer override that newer
            // JDKs add, and clear() leaves the buffer at its start.
            ySrc_byteArray = new byte[source.capacity()];
            source.get(ySrc_byteArray);
            ((Buffer) source).clear();
            planes[0] = null;
        }

        final byte[] uSrc_byteArray;
        {
            final ByteBuffer source = planes[1].getBuffer();
            uSrc_byteArray = new byte[source.capacity()];
            source.get(uSrc_byteArray);
            ((Buffer) source).clear();
            planes[1] = null;
        }

        final byte[] vSrc_byteArray;
        {
            final ByteBuffer source = planes[2].getBuffer();
            vSrc_byteArray = new byte[source.capacity()];
            source.get(vSrc_byteArray);
            ((Buffer) source).clear();
            planes[2] = null;
        }

        byte[] nv21_byteArray = new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];

        {
            int src_Index = 0;
            int dest_Index = 0;
            for (int i = 0 ; i < height ; ++i) {
                // Copies width bytes per row but moves by the row stride, so padding is skipped.
                // With width 640 and stride 704, 64 bytes are skipped each row.
                System.arraycopy(ySrc_byteArray, src_Index, nv21_byteArray, dest_Index, width);
                src_Index += ySrc_rowStride;
                dest_Index += width;
            }
        }

        {
            // Chroma starts right after the width*height luma bytes.
            int dest_Index = width * height;
            byte[] tmpArray_U = new byte[(width * height) / 4];
            // U and V share the chroma row and pixel strides, so one packing routine serves both
            // planes with an offset of 0.
            packChromaPlane(height, width, 0, uvSrc_pixelStride, uvSrc_rowStride, tmpArray_U, uSrc_byteArray);
            byte[] tmpArray_V = new byte[(width * height) / 4];
            packChromaPlane(height, width, 0, uvSrc_pixelStride, uvSrc_rowStride, tmpArray_V, vSrc_byteArray);

            // NV21はV,Uの順に格納する
            for (int i = 0 ; i < width * height /4 ; i++) {
                nv21_byteArray[dest_Index++] = tmpArray_V[i];
                nv21_byteArray[dest_Index++] = tmpArray_U[i];
            }
        }

        return nv21_byteArray;
    }


    /**
     * Reads row/2 rows of col/2 samples, stepping by pixelStride within a row. At each row end it
     * adds the row stride minus the bytes just consumed: col when pixelStride is 2, otherwise
     * col/2. For example width 640, pixelStride 2, stride 640: samples at 0, 2, ..., 638, the
     * index ends at 640, adds 0, and the next row starts at 640. With pixelStride 1 and stride
     * 320, each row consumes 320 bytes and the next also starts 320 bytes later.
     */
    private void packChromaPlane(int row, int col, int offset, int pixelStride, int rowStride, byte[] dest, byte[] src) {
        int sIdx = offset;
        int dIdx = 0;
        for (int i = 0 ; i < row/2 ; i++, sIdx += rowStride - ((2 == pixelStride) ? col : col/2)) {
            for (int j = 0; j < col/2; j++) {
                dest[dIdx++] = src[sIdx];
                sIdx += pixelStride;
            }
        }
    }

}
