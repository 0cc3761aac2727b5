/*
 * Drives one activity's camera, audio, telephony and application-share work. ActivityModel holds
 * the state that every getter reads, and the activity is reached through ActivityInterface.
 * Lifecycle calls open and close either the built-in camera (mode 0, through CameraView) or a USB
 * camera (any other mode, set to 10 by the USB paths, through UVCCamera): onPause closes the
 * camera and registers the background receiver, and onResume reopens it and unregisters that
 * receiver. A USB device goes from the monitor's attach report, through a permission request, to
 * onConnectUsbDevice, which opens the camera and starts its preview on the "usb" worker thread;
 * frames then come back through onFrame. Camera setting changes take the model's device lock and
 * give up while it is held, and sharing moves through free messages, the screen-capture results
 * for request codes 103 and 104, and the capture service's start callback.
 */
package jp.ne.melriro.presentation.controller;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ne.melriro.USBCamera.IFrameCallback;
import jp.ne.melriro.USBCamera.USBMonitor;
import jp.ne.melriro.USBCamera.USBVendorId;
import jp.ne.melriro.USBCamera.UVCCamera;
import jp.ne.melriro.data.devices.AudioOperator;
import jp.ne.melriro.data.devices.CameraView;
import jp.ne.melriro.data.entities.APShareInfo;
import jp.ne.melriro.data.entities.APShareRecInfo;
import jp.ne.melriro.data.entities.AudioInfo;
import jp.ne.melriro.data.entities.CallInfo;
import jp.ne.melriro.data.entities.LoginInfo;
import jp.ne.melriro.data.entities.RoomInfo;
import jp.ne.melriro.data.entities.SettingInfo;
import jp.ne.melriro.data.entities.ShareInfo;
import jp.ne.melriro.data.entities.UserInfo;
import jp.ne.melriro.data.monitor.BackgroundReceiver;
import jp.ne.melriro.data.monitor.DeviceMonitor;
import jp.ne.melriro.data.monitor.TelephonyMonitor;
import jp.ne.melriro.data.repository.LogFileManager;
import jp.ne.melriro.data.service.CaptureScreenService;
import jp.ne.melriro.domain.model.APShareSender;
import jp.ne.melriro.domain.model.ActivityModel;
import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.Define;
import jp.ne.melriro.mobile.Logger;
import jp.ne.melriro.mobile.R;
import jp.ne.melriro.presentation.fragment.BaseFragment;

public class ActivityController implements ActivityControllerInterface, InfoAccessor,
        DeviceMonitor.ThermalStatusListener, IFrameCallback, USBMonitor.OnDeviceConnectListener,
        TelephonyMonitor.TelephonyInterface, APShareSender.APShareCallback, CaptureScreenService.CaptureScreenServiceListener,
        BackgroundReceiver.BackgroundListener {

    /**
     * Name for startWorkerThread and stopWorkerThread. Only this name creates or stops the worker
     * thread; both methods ignore any other name.
     */
    public static final String THREAD_USB = "usb";

    private static final String TAG = ActivityController.class.getSimpleName();

    private ActivityModel m_model;
    private AudioOperator m_audioOperator;

    private BackgroundReceiver m_bgReceiver;
    private ActivityInterface m_activityInterface;
    private CameraView m_cameraView = null;
    private TelephonyMonitor m_telMonitor = null;
    private APShareSender m_apShareSender;
    /**
     * Time the last built-in camera frame was handed to the model. onVideoInput throttles against
     * it, and both login paths reset it so the first interval is measured from login.
     */
    private long m_lastCaptureTime = System.currentTimeMillis();
    private USBMonitor m_usbMonitor = null;
    /**
     * Set from attach or connect reports. requestPermissionUsb, the device name and the disconnect
     * match all read it, and closeUsbCamera clears it.
     */
    private UsbDevice m_usbDevice = null;
    /**
     * Control block from a granted permission. openCameraForLogin opens the UVC camera with it
     * when that camera is not yet open.
     */
    private USBMonitor.UsbControlBlock m_usbCtrlBlock = null;
    private UVCCamera m_uvcCamera;
    /**
     * The thread and its handler are created together in startWorkerThread and cleared together in
     * stopWorkerThread. USB preview start is posted to this handler.
     */
    private HandlerThread m_usbHandlerThread = null;
    private Handler m_usbHandler = null;
    /**
     * Set true in onPause and false in onResume. openCameraForLogin returns early while it is
     * true, and isAppInTheBg reports it.
     */
    private boolean m_isAppInTheBg = false;

    public ActivityController(ActivityInterface activityInterface) {
        m_activityInterface = activityInterface;
        // The model has to exist before initUsbMonitor runs, because that method may switch the
        // camera mode, and the mode is stored in the model.
        m_model = new ActivityModel(activityInterface);

        initUsbMonitor();
        m_uvcCamera = new UVCCamera();

        // Fragments read shared state through this static accessor. onDestroy sets it back to null
        // before anything else.
        BaseFragment.setInfoAccessor(this);
        m_audioOperator = new AudioOperator(this);
    }

    public void onCreate(Intent intent, Bundle savedInstanceState) {
        m_bgReceiver = new BackgroundReceiver(this);
        // Startup runs for any launch that is not an ACTION_VIEW intent. It also runs for an
        // ACTION_VIEW intent that was reopened from the recent-tasks history; a fresh ACTION_VIEW
        // launch skips it.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            processStartup();
        }
    }

    public void onNewIntent(Intent intent) {
    }

    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).setActivityControllerInterface(this);
        }
    }

    public void onStart() {
        if (null != m_usbMonitor) {
            m_usbMonitor.register();
            // "1 > size()" means the device list is empty. Before entering a room, a stored USB
            // mode with no attached device falls back to the built-in camera, except under
            // ARPATIO.
            if (!getLoginInfo().isEnter() && getCameraMode() == 10
                    && 1 > m_usbMonitor.getDeviceList().size() && !AppModule.getBool(R.bool.ARPATIO)) {
                closeUsbCamera();
                setCameraMode(0);
            }
        }
    }

    public void onResume() {
        m_isAppInTheBg = false;

        // Returning here also skips the receiver unregister at the end of this method, so the
        // receiver registered in onPause stays registered.
        if (getLoginInfo().isResumeByScheme()) {
            return;
        }

        // The built-in camera is reopened only when entered and neither reconnecting nor waiting
        // to re-enter. Under ARPATIO without camera init the video stays off. A USB camera comes
        // back through the monitor's attach report when the activity starts again.
        if (getLoginInfo().isEnter() && !getLoginInfo().isReConnecting() && !getLoginInfo().isReserveReEntry()) {
            if (AppModule.getBool(R.bool.ARPATIO) && !getLoginInfo().isCameraInitOn()) {
                changeVideoMode(1);
                m_activityInterface.changeCameraOpen(false, 0);
            } else if (null != m_cameraView && getCameraMode() == 0) {
                // The request is the saved size clamped to the model's limits. For example, a
                // saved 1920x1080 with limits of 1280x720 asks the model to pick from the list for
                // 1280x720.
                Point targetSize = m_model.checkTargetVideoSize(getVideoSizeList(), getLimitVideoSize().x, getLimitVideoSize().y);
                m_cameraView.setVideoSize(targetSize.x, targetSize.y);
                m_model.saveVideoSize(targetSize.x, targetSize.y);
                m_cameraView.setFrameRate(checkFrameRateLimited(getLimitedFrameRate()));
                // 0 means opened. -2 gets the permission message. -1 and 1 to 5 get the
                // init-failure message. 10 only closes. A result that matches no case does nothing
                // here.
                m_cameraView.openCamera(getCameraId(), openResult -> {
                    switch (openResult) {
                        case 10:
                            cameraClose();
                            break;
                        case -2: {
                            cameraOpenFailed(R.string.permission_camera_err);
                            changeVideoMode(1);
                            break;
                        }
                        case -1:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            cameraOpenFailed(R.string.camera_err_failed_init);
                            changeVideoMode(1);
                            break;
                        case 0: {
                            // The open flag is set before preview starts, so isCameraOpen is
                            // already true inside the preview callback.
                            setCameraOpen(true);

                            m_activityInterface.dismissCameraDialog();
                            // Clearing this flag means the next open failure shows no camera
                            // dialog unless something sets the flag again.
                            setThroughCameraErrDialog(false);
                            m_cameraView.startPreview(code -> {
                                switch (code) {
                                    case 0: {
                                        // The stored light state is reapplied once preview runs.
                                        // setLightMode returns false and changes nothing if
                                        // another setting holds the device lock at that moment.
                                        if (getSettingInfo().isLightOn()) {
                                            setLightMode(true);
                                        }
                                        m_activityInterface.changeCameraOpen(true, 0);

                                        // On the first successful preview, missing per-camera
                                        // settings are filled for every camera id: each
                                        // white-balance mode map, white balance set to auto, and
                                        // exposure set to 4.
                                        if (getSettingInfo().getWhiteBalanceModeMap(getCameraId()) == null) {
                                            for (String id : getCameraIdList()) {
                                                getSettingInfo().setWhiteBalanceModeMap(id, m_cameraView.getWhiteBalanceModeMap(id));
                                            }
                                        }
                                        if (getSettingInfo().getWhiteBalance(getCameraId()) == null) {
                                            for (String id : getCameraIdList()) {
                                                getSettingInfo().setWhiteBalance(id, CameraCharacteristics.CONTROL_AWB_MODE_AUTO);
                                            }
                                        }
                                        if (getSettingInfo().getExposure(getCameraId()) == null) {
                                            for (String id : getCameraIdList()) {
                                                getSettingInfo().setExposure(id, 4);
                                            }
                                        }
                                        // The model's current white balance and exposure are
                                        // pushed to the freshly started preview.
                                        setWhiteBalance(getWhiteBalance());
                                        setExposure(getExposure());

                                        changeVideoMode(0);
                                        break;
                                    }
                                    case -1:
                                        cameraClose();
                                        changeVideoMode(1);
                                        break;
                                }
                            });
                            break;
                        }
                    }
                });
            }
        }

        // A share request that is still pending has its notification (id 2) hidden once the
        // activity is visible.
        if (getAPShareInfo().isAPShareReqReceive()) {
            m_activityInterface.hideNotification(2);
        }

        m_activityInterface.unregisterAppReceiver(m_bgReceiver);
    }

    public void onPause() {
        // The background flag is set first, so a login camera open triggered while pausing returns
        // early.
        m_isAppInTheBg = true;

        if (getLoginInfo().isEnter()) {
            // In a room, the built-in camera is closed and marked closed; a USB camera has its
            // preview stopped before it is closed. Both cases turn video mode to 1. Outside a
            // room, only a USB camera is closed.
            if (getCameraMode() == 0) {
                setCameraOpen(false);
                closeCamera();
            } else {
                stopUsbCameraPreview();
                closeUsbCamera();
            }
            changeVideoMode(1);
        } else if (getCameraMode() == 10) {
            closeUsbCamera();
        }
        // The background receiver is active only while paused. onResume and onDestroy unregister
        // it.
        m_activityInterface.registerAppReceiver(m_bgReceiver, m_model.createBackgroundReceiverFilter());
    }

    public void onStop() {
        if (null != m_usbMonitor) {
            // Pairs with the register call in onStart, so attach reports arrive only between start
            // and stop.
            m_usbMonitor.unregister();
        }
    }

    /**
     * Order matters. The shared accessor is cleared first, the built-in camera is torn down in its
     * mode and the USB camera, monitor and worker thread in either, and sharing stops while
     * m_activityInterface is still set. The model is destroyed last because every getter above
     * reads it.
     */
    public void onDestroy() {
        BaseFragment.setInfoAccessor(null);
        if (getCameraMode() == 0) {
            destroyCamera();
        }
        destroyUsbCamera();
        stopWorkerThread(THREAD_USB);

        m_activityInterface.unregisterAppReceiver(m_bgReceiver);
        if (getAPShareInfo().isAPShareSend()) {
            stopAPShare();
        }

        m_audioOperator.destroy();
        m_audioOperator = null;
        m_cameraView = null;
        m_bgReceiver = null;
        m_activityInterface = null;
        m_model.destroy();
        m_model = null;
    }

    public void initCamera() {
        // initCameraView must have run first, because m_cameraView stays null until then.
        m_cameraView.init();
    }

    public void destroyCamera() {
        m_cameraView.destroy();
    }

    public CameraView initCameraView() {
        // The view is built with this controller passed in, and it is kept until onDestroy drops
        // it.
        m_cameraView = new CameraView(this);
        return m_cameraView;
    }

    public void closeCamera() {
        m_cameraView.closeCamera();
    }

    public boolean isSupportTorchMode() {
        // USB mode reports false without touching the view.
        return (getCameraMode() == 0) && m_cameraView.isSupportTorchMode();
    }

    public boolean setLightMode(boolean enable) {
        // A second settings call while the lock is held returns false immediately. This keeps
        // camera settings changes from overlapping.
        if (isCameraDeviceLock()) {
            return false;
        }

        if (!isSupportTorchMode()) {
            return false;
        }

        cameraDeviceLock();
        m_activityInterface.changeCellClickable("cameraDeviceSettings", false);
        boolean isEnable = m_cameraView.setLightMode(enable);
        // The light is stored as on only when it was requested and the view reported success.
        getSettingInfo().setLightOn(isEnable && enable);
        m_activityInterface.changeCellClickable("cameraDeviceSettings", true);

        // The lock is rechecked before unlocking, because the unlock is only done while the lock
        // is still held.
        if (isCameraDeviceLock()) {
            cameraDeviceUnlock();
        }
        return isEnable;
    }

    public void setVideoSize(int width, int height) {

        // Nothing is saved or applied while the lock is held.
        if (isCameraDeviceLock()) {
            return;
        }

        cameraDeviceLock();
        // With no open camera, the size is neither saved nor applied; only the clickable state and
        // the lock are restored.
        if (isCameraOpen()) {
            m_activityInterface.changeCellClickable("cameraDeviceSettings", false);
            if (getCameraMode() == 0) {
                // The requested size is saved as given, and the view gets the size the model picks
                // from the list. So the saved and applied sizes can differ.
                m_model.saveVideoSize(width, height);
                Point limitVideoSize = m_model.checkTargetVideoSize(getVideoSizeList(), width, height);
                m_cameraView.changeVideoSize(limitVideoSize.x, limitVideoSize.y);

                // Outside a room the new size is only recorded in the view, and the camera is not
                // reopened.
                if (!getLoginInfo().isEnter()) {
                    if (isCameraDeviceLock()) {
                        cameraDeviceUnlock();
                    }
                    return;
                }

                // The camera is reopened so the new size takes effect. A -2 result matches no case
                // here and changes nothing.
                m_cameraView.openCamera(getCameraId(), result -> {
                    switch (result) {
                        case 10:
                            cameraClose();
                            break;
                        case -1:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            changeVideoMode(1);
                            cameraClose();
                            break;
                        case 0: {
                            m_cameraView.startPreview(code -> {
                                switch (code) {
                                    case 0: {
                                        if (getSettingInfo().isLightOn()) {
                                            setLightMode(true);
                                        }
                                        // preview成功時にホワイトバランスを再設定.
                                        setWhiteBalance(getWhiteBalance());
                                        // preview成功時に露出補正を再設定.
                                        setExposure(getExposure());
                                        break;
                                    }
                                    case -1:
                                        cameraClose();
                                }
                            });
                            break;
                        }
                    }
                });
            } else { // UVC Camera.
                // The USB preview is stopped before the size changes and restarted afterwards.
                stopUsbCameraPreview();
                m_model.saveVideoSize(width, height);
                Point limitSize = m_model.checkTargetVideoSize(m_uvcCamera.getUsbCameraSupportedSize(),
                        width, height);
                setUsbCameraPreviewSize(limitSize.x, limitSize.y);

                if (!getLoginInfo().isEnter()) {
                    if (isCameraDeviceLock()) {
                        cameraDeviceUnlock();
                    }
                    return;
                }

                // If the restart fails, the USB camera is closed and video is turned to mode 1.
                if (!startUsbCameraPreview()) {
                    closeUsbCamera();
                    changeVideoMode(1);
                }
            }
        }
        m_activityInterface.changeCellClickable("cameraDeviceSettings", true);
        if (isCameraDeviceLock()) {
            cameraDeviceUnlock();
        }
    }

    public int getVideoSizeWidth() {
        return m_model.getVideoSizeWidth();
    }

    public int getVideoSizeHeight() {
        return m_model.getVideoSizeHeight();
    }

    public List<Point> getVideoSizeList() {
        if (getCameraMode() == 0) {
            // In built-in mode, the list comes from the view for the current camera id and the
            // model's width and height limits.
            return m_cameraView.makeVideoSizeList(m_model.getLimitedWidth(), m_model.getLimitedHeight(), getCameraId());
        }

        // A closed USB camera yields null rather than an empty list.
        if (!isCameraOpen()) {
            return null;
        }

        // The USB list also depends on whether HD mode is available in the share settings.
        return m_uvcCamera.getUsbCameraVideoSizeList(getShareInfo().isAvailableHDMode(),
                m_model.getLimitedWidth(), m_model.getLimitedHeight());
    }

    public List<Integer> getWhiteBalanceList() {
        return m_cameraView.getWhiteBalanceList(m_model.getCameraId());
    }

    public boolean setWhiteBalance(int value) {
        if (isCameraDeviceLock()) {
            return false;
        }

        cameraDeviceLock();
        boolean ret = m_cameraView.setWhiteBalance(value);
        // The model keeps the value even when the view reports failure.
        m_model.setWhiteBalance(value);
        if (isCameraDeviceLock()) {
            cameraDeviceUnlock();
        }
        return ret;
    }

    public boolean setExposure(int value) {
        if (isCameraDeviceLock()) {
            return false;
        }
        cameraDeviceLock();
        boolean ret = m_cameraView.setExposure(value);
        // Exposure is kept both in the per-camera settings under the current id and in the model.
        getSettingInfo().setExposure(getCameraId(), value);
        m_model.setExposure(value);
        if (isCameraDeviceLock()) {
            cameraDeviceUnlock();
        }
        return ret;
    }

    public void setFrameRate(double frameRate, boolean isBaseRate) {
        // The model caps the requested rate before it reaches the camera. Which camera gets it
        // follows the current mode.
        double limitedRate = checkFrameRateLimited(frameRate);
        if (getCameraMode() == 0) {
            m_cameraView.setFrameRate(limitedRate);
        } else {
            m_uvcCamera.setUsbCameraFps(limitedRate);
        }

        if (isBaseRate) {
            // Only base-rate calls save the rate, and it is the uncapped request truncated by the
            // cast (29.97 becomes 29). The share paths pass false, so they apply a rate without
            // saving it.
            m_model.saveFrameRate((int) frameRate);
        }
    }

    public int getFrameRate() {
        // A front lens uses the front override; every other facing uses the back override. A
        // non-empty override that is not a number makes parseInt throw NumberFormatException.
        if (getCameraFacing(getCameraId()) == CameraCharacteristics.LENS_FACING_FRONT) {
            if (!TextUtils.isEmpty(m_model.getFrameRateParamFront())) {
                return Integer.parseInt(m_model.getFrameRateParamFront());
            }
        } else {
            if (!TextUtils.isEmpty(m_model.getFrameRateParamBack())) {
                return Integer.parseInt(m_model.getFrameRateParamBack());
            }
        }
        return m_model.getFrameRate();
    }

    public double getLimitedFrameRate() {
        double frameRate = getFrameRate();
        // Example: a front override of "30" with a model limit of 15 returns 15 and clears both
        // overrides. Later getFrameRate calls then fall back to the model's saved rate.
        if (frameRate > m_model.getLimitedFrameRate()) {
            frameRate = m_model.getLimitedFrameRate();
            if (!TextUtils.isEmpty(m_model.getFrameRateParamFront()) || !TextUtils.isEmpty(m_model.getFrameRateParamBack())){
                m_model.setFrameRateParamFront(null);
                m_model.setFrameRateParamBack(null);
            }
        }
        return frameRate;
    }

    public List<Integer> getFrameRateList() {
        List<Integer> list = new ArrayList<>();
        // The order of Define.FRAME_RATE_IN_PC is kept, and each entry above the model limit is
        // dropped. If the limit is below every entry, the list is empty.
        for (int frameRate : Define.FRAME_RATE_IN_PC) {
            if (frameRate <= m_model.getLimitedFrameRate()) {
                list.add(frameRate);
            }
        }
        return list;
    }

    public boolean hasFrontAndBackCam() {
        // USB mode reports false.
        if (getCameraMode() == 0) {
            return m_cameraView.hasFrontAndBackCam();
        }
        return false;
    }

    public String getSupportedCameraId(String cameraId) {
        return m_cameraView.getSupportedCameraId(cameraId);
    }

    public void requestPermissionUsb() {
        // Does nothing until an attach or connect report has stored a device and the monitor
        // exists.
        if ((m_usbDevice == null) ||
                (m_usbMonitor == null)) {
            return;
        }
        m_usbMonitor.requestPermission(m_usbDevice);
    }

    public void stopUsbCameraPreview() {
        // onConnectUsbDevice and destroyUsbCamera can set the camera to null, hence the check.
        if (m_uvcCamera != null) {
            m_uvcCamera.stopUsbCameraPreview();
        }
    }

    public void closeUsbCamera() {
        // The open flag and the stored device and block are cleared first. After this,
        // requestPermissionUsb does nothing until another attach stores a device.
        setCameraOpen(false);
        m_usbCtrlBlock = null;
        m_usbDevice = null;
        if (m_uvcCamera != null) {
            m_uvcCamera.closeUsbCamera();
        }
        // After onDestroy the interface is null, so the UI is notified only while the activity is
        // alive.
        if (m_activityInterface != null) {
            m_activityInterface.changeCameraOpen(false, 10);
        }
    }

    @Override
    public boolean isCameraOpen() {
        return m_model.isCameraOpen();
    }

    @Override
    public String getCameraId() {
        return m_model.getCameraId();
    }

    @Override
    public String[] getCameraIdList() {
        return m_cameraView.getCameraIdList();
    }

    @Override
    public int getCameraFacing(String cameraId) {
        return m_cameraView.getCameraFacing(cameraId);
    }

    public boolean changeCameraType(int pos) {
        // A change is refused while another camera setting holds the lock.
        if (isCameraDeviceLock()) {
            return false;
        }
        String cameraId = null;
        // Without a camera id list, the login camera id is used and pos is ignored and not saved.
        if (getCameraIdList() == null) {
            cameraId = m_model.getCameraIdForLogin();
        } else {
            // The position becomes the camera id string, so pos 1 becomes "1". It is saved before
            // the lock is taken.
            cameraId = Integer.toString(pos);
            setCameraId(cameraId);
        }

        // Only the login-id path can give null here, and then nothing is locked or changed.
        if (cameraId == null) {
            return false;
        }

        cameraDeviceLock();

        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_built_in_cam_change_cam, cameraId), false);
        m_activityInterface.lockOpMenuItem("camera");
        m_activityInterface.changeCellClickable("cameraDeviceSettings", false);
        m_activityInterface.changeCellItems("light", false, false, false);
        // Switching cameras turns the light off and resets zoom to "1" before the old camera
        // closes.
        setLightOn(false);
        m_activityInterface.setParam("VideoZoom", "1");
        // The old camera is closed before the size list is built, so the list comes from the newly
        // saved camera id.
        closeCamera();
        Point limitSize = m_model.checkTargetVideoSize(getVideoSizeList(), getLimitVideoSize().x, getLimitVideoSize().y);
        m_model.saveVideoSize(limitSize.x, limitSize.y);
        m_cameraView.setVideoSize(limitSize.x, limitSize.y);
        m_cameraView.setFrameRate(m_model.checkFrameRateLimited(getLimitedFrameRate()));

        // Outside a room the new id and size are stored, but the method returns false without
        // opening the camera.
        if (!getLoginInfo().isEnter()) {
            m_activityInterface.unlockOpMenuItem("camera");
            m_activityInterface.changeCellClickable("cameraDeviceSettings", true);
            if (isCameraDeviceLock()) {
                cameraDeviceUnlock();
            }
            return false;
        }
        m_cameraView.openCamera(cameraId, result -> {
            switch (result) {
                case 10:
                    cameraClose();
                    break;
                case -1:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                // Unlike the resume path, a permission failure (-2) is handled together with the
                // init failures.
                case -2: {
                    changeVideoMode(1);
                    cameraClose();
                    // Under ARPATIO with camera init on, an open failure launches the
                    // collaboration app with its "errorUrl" target.
                    if (AppModule.getBool(R.bool.ARPATIO) && getLoginInfo().isCameraInitOn()) {
                        m_activityInterface.launchCollaborationApp(getLoginInfo().getLaunchParam(), "errorUrl");
                    }
                    break;
                }
                case 0: {
                    setCameraOpen(true);
                    m_activityInterface.changeCameraOpen(true, 0);
                    m_cameraView.startPreview(code -> {
                        switch (code) {
                            case 0: {
                                if (getSettingInfo().isLightOn()) {
                                    setLightMode(true);
                                }

                                if (getSettingInfo().getWhiteBalanceModeMap(getCameraId()) == null) {
                                    for (String id : getCameraIdList()) {
                                        getSettingInfo().setWhiteBalanceModeMap(id, m_cameraView.getWhiteBalanceModeMap(id));
                                    }
                                }
                                if (getSettingInfo().getWhiteBalance(getCameraId()) == null) {
                                    for (String id : getCameraIdList()) {
                                        getSettingInfo().setWhiteBalance(id, CameraCharacteristics.CONTROL_AWB_MODE_AUTO);
                                    }
                                }
                                if (getSettingInfo().getExposure(getCameraId()) == null) {
                                    for (String id : getCameraIdList()) {
                                        getSettingInfo().setExposure(id, 4);
                                    }
                                }
                                setWhiteBalance(getWhiteBalance());
                                setExposure(getExposure());

                                changeVideoMode(0);
                                break;
                            }
                            case -1:
                                changeVideoMode(1);
                                cameraClose();
                        }
                        // After either preview outcome, the light cell is refreshed from the torch
                        // support and the stored light state, and the camera menu item is
                        // unlocked.
                        m_activityInterface.changeCellItems("light", isSupportTorchMode(), isLightOn(), isSupportTorchMode());
                        m_activityInterface.unlockOpMenuItem("camera");
                    });
                    break;
                }
            }
        });

        // The cell and the lock are released as soon as openCamera returns, not when its callback
        // runs.
        m_activityInterface.changeCellClickable("cameraDeviceSettings", true);
        if (isCameraDeviceLock()) {
            cameraDeviceUnlock();
        }
        return true;
    }

    public String getUSBCameraDeviceName() {
        // With no stored device, the "not found" string is returned instead of a camera label.
        if (m_usbDevice == null) {
            return AppModule.getStrings(R.string.setting_camera_not_found);
        }

        // Example: manufacturer "M" and product "P" give the camera label followed by "(M P)".
        // With no manufacturer, the vendor table name stands in for it when one is known;
        // otherwise the product name is used alone.
        String camNameFormat = AppModule.getStrings(R.string.camera) + "(%s)";

        if (TextUtils.isEmpty(m_usbDevice.getProductName())) {
            return String.format(camNameFormat, AppModule.getStrings(R.string.cam_usb));
        } else if (TextUtils.isEmpty(m_usbDevice.getManufacturerName())) {
            if (TextUtils.isEmpty(USBVendorId.vendorName(m_usbDevice.getVendorId()))) {
                return String.format(camNameFormat, m_usbDevice.getProductName());
            } else {
                return String.format(camNameFormat, USBVendorId.vendorName(m_usbDevice.getVendorId())
                        + " " + m_usbDevice.getProductName());
            }
        } else {
            return String.format(camNameFormat, m_usbDevice.getManufacturerName()
                    + " " + m_usbDevice.getProductName());
        }
    }

    @Override
    public int getCameraMode() {
        return m_model.getCameraMode();
    }

    public void setCameraMode(int camMode) {
        m_model.setCameraMode(camMode);
    }

    public boolean isLightOn() {
        // Light state lives in the model's settings, and setLightOn changes only that record, not
        // the torch.
        return m_model.getSettingInfo().isLightOn();
    }

    public void setLightOn(boolean enable) {
        m_model.getSettingInfo().setLightOn(enable);
    }

    public Integer getWhiteBalance() {
        return m_model.getWhiteBalance();
    }

    public int getExposure() {
        return m_model.getExposure();
    }

    public void createAudio() {
        // The audio methods below delegate to the AudioOperator, which was built with this
        // controller passed in.
        m_audioOperator.createAudio();
    }

    public void destroyAudio() {
        m_audioOperator.destroyAudio();
    }

    public void initAudioForLogin() {
        m_audioOperator.initAudioForLogin();
    }

    public void startUpAudio() {
        m_audioOperator.startUpAudio();
    }

    public boolean restartAudio() {
        return m_audioOperator.restartAudio();
    }

    public void releaseAudio() {
        m_audioOperator.releaseAudio();
    }

    public void playAudio(byte[] audio) {
        m_audioOperator.playAudio(audio);
    }

    public void setVolumeUp() {
        m_audioOperator.setVolumeUp();
    }

    public void setVolumeDown() {
        m_audioOperator.setVolumeDown();
    }

    public boolean changeAudioOutput(boolean isOutputOn) {
        return m_audioOperator.changeAudioOutput(isOutputOn);
    }

    public boolean isSupportAudioResource() {
        return m_audioOperator.isSupportAudioResource();
    }

    public String getInputAudioDeviceName() {
        return m_audioOperator.getInputAudioDeviceName();
    }

    public List<String> getInputAudioDeviceList() {
        return m_audioOperator.getInputAudioDeviceList();
    }

    public String getOutputAudioDeviceName() {
        return m_audioOperator.getOutputAudioDeviceName();
    }

    public List<String> getOutputAudioDeviceList(boolean isConnect) {
        return m_audioOperator.getOutputAudioDeviceList(isConnect);
    }

    public AudioInfo getAudioInfo() {
        return m_audioOperator.getAudioInfo();
    }

    public String getSamplingRateText() {
        // The text comes from the room info, not from the audio operator.
        return m_model.getRoomInfo().getSamplingRateText();
    }

    public boolean isBtConnected() {
        return m_audioOperator.isBtConnected();
    }

    public boolean isWiredHeadsetOn() {
        return m_audioOperator.isWiredHeadsetOn();
    }

    public void setMicOn(boolean enable) {
        m_audioOperator.setMicOn(enable);
    }

    public boolean isMicOn() {
        return m_audioOperator.isMicOn();
    }

    public int getMicInitStatus() {
        return m_audioOperator.getMicInitStatus();
    }

    public void setSpeakerOn(boolean enable) {
        m_audioOperator.setSpeakerOn(enable);
    }

    public boolean isSpeakerOn() {
        return m_audioOperator.isSpeakerOn();
    }

    public void initTelephonyMonitor() {
        // The telephony calls below need this to have run first. termTelMonitor sets the field
        // back to null, so they need a new init after it.
        m_telMonitor = new TelephonyMonitor(this);
    }

    public void termTelMonitor() {
        m_telMonitor.term();
        m_telMonitor = null;
    }

    public TelephonyManager getTelephonyManager() {
        return m_telMonitor.getTelephonyManager();
    }

    public void setPhoneCall(boolean enable) {
        m_telMonitor.setPhoneCall(enable);
    }

    public void startListen() {
        m_telMonitor.startListen();
    }

    public void stopListen() {
        m_telMonitor.stopListen();
    }

    public void onAPShareStart(short mode, short apShareMode, short width, short height, short left, short top,
                               short right, short bottom, String userId, String userName, String ownerId, String ownerName,
                               boolean isTargetUser) {

        // This trace is written before the guard, so it appears even for ignored starts.
        LogFileManager.writeLogFile(3, "onAPShareStart() start", false);
        // Ignored when not entered, when already receiving a share, or after onDestroy.
        if (!getLoginInfo().isEnter() || getAPShareInfo().isAPShareReceive() || m_activityInterface == null) {
            return;
        }
        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_msg_as_start, userId, ownerId, width, height), false);

        // If the model rejects the share, the error dialog is posted to the main thread and the
        // start stops there, before the frame rate or screen change.
        try {
            m_model.createAPShareRecInfo(width, height, new Rect(left, top, right, bottom),
                    userId, userName, ownerId, ownerName, isTargetUser);
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> m_activityInterface.showErrDialog(e.getMessage()));
            return;
        }
        // The capped rate is reapplied without saving it, now that a share is being received.
        setFrameRate(checkFrameRateLimited(getLimitedFrameRate()), false);

        // When sharing is not otherwise available, the share icon is shown only while a share is
        // received; onAPShareStop hides it again.
        if (!getShareInfo().isAvailableApShare()) {
            m_activityInterface.setScreenMenuIconVisibility(R.id.apshare, true);
        }
        m_activityInterface.switchScreen(110);
    }

    public void onAPShareStop(int result, String userId, String userName) {
        LogFileManager.writeLogFile(3, "onAPShareStop() start", false);

        // Acts only while entered and receiving, and only while the interface is set.
        if (!getLoginInfo().isEnter() || !getAPShareInfo().isAPShareReceive() || m_activityInterface == null) {
            return;
        }
        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_msg_as_stop, userId), false);
        // The share screen (110) is closed before the model drops the received-share info.
        m_activityInterface.closeScreen(110, -1);
        m_activityInterface.isScreenActive(110);
        if (!getShareInfo().isAvailableApShare()) {
            m_activityInterface.setScreenMenuIconVisibility(R.id.apshare, false);
        }

        // The frame rate is reapplied after the share info is gone, so the cap is computed without
        // it.
        m_model.destroyAPShareRecInfo();
        setFrameRate(checkFrameRateLimited(getLimitedFrameRate()), false);
    }

    public void onClickAPShareBtn(View v) {
        if (m_activityInterface == null) {
            return;
        }

        if (v != null) {
            // The view is disabled while the tap is handled. Each branch re-enables it, except
            // those that open a dialog.
            v.setEnabled(false);
        }

        // While receiving, a tap sends command 1 if the share screen is active, and otherwise
        // switches to that screen.
        if (getAPShareInfo().isAPShareReceive()) {
            if (m_activityInterface.isScreenActive(110)) {
                m_activityInterface.sendAPShareCommand(1, "");
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_menu_as_key_frame_req), false);
            } else {
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_menu_as_icon_tapped), false);
                m_activityInterface.switchScreen(110);
            }
            if (v != null) {
                v.setEnabled(true);
            }
            return;
        }

        // While sending, a tap only asks for confirmation; the stop happens in
        // onSelectAPShareStopDialog.
        if (getAPShareInfo().isAPShareSend()) {
            LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_ap_share_stop_btn_tapped), false);
            m_activityInterface.showAPShareStopDialog();
            return;
        }

        // Starting a share needs ownership in a normal room, or main-user status or speech right
        // in a seminar room.
        if ((!getRoomInfo().isSeminarRoom() && getUserInfo().isOwner()) ||
                (getRoomInfo().isSeminarRoom() && (getUserInfo().isMainUser() || getUserInfo().hasSpeechRight()))) {
            // The other side must support "ASSharerMobile"; if not, a toast explains and nothing
            // starts.
            if (m_activityInterface.isMeSupportFunc("ASSharerMobile")) {
                // While a request to another user is still pending, a new share cannot begin.
                if (getAPShareInfo().isAPShareReqSend()) {
                    LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_menu_as_icon_tapped_send_request), false);
                    m_activityInterface.dispToast(AppModule.getStrings(R.string.ap_sharer_start_err), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
                    if (v != null) {
                        v.setEnabled(true);
                    }
                } else {
                    // A new sender is created before the permission flow. Capture permission is
                    // requested with code 104, or the floating-permission dialog is shown first.
                    m_apShareSender = new APShareSender(this);
                    if (m_activityInterface.hasFloatingPermission()) {
                        m_activityInterface.startActivityForResult(m_apShareSender.createScreenCaptureIntent(), 104);
                        if (v != null) {
                            v.setEnabled(true);
                        }
                    } else {
                        m_activityInterface.showAPShareFloatingDialog();
                    }
                }
            } else {
                m_activityInterface.dispToast(AppModule.getStrings(R.string.ap_sharer_support_err), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
                if (v != null) {
                    v.setEnabled(true);
                }
            }
        } else {
            LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_menu_as_icon_tapped_no_start), false);
            m_activityInterface.dispToast(AppModule.getStrings(R.string.ap_share_not_started), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
            if (v != null) {
                v.setEnabled(true);
            }
        }
    }

    public void onSelectFloatingDialog(boolean isFloatingOn) {
        // Acts only while a received request is pending, and declining floating permission cancels
        // that request.
        if (!getAPShareInfo().isAPShareReqReceive()) {
            return;
        }
        if (!isFloatingOn) {
            cancelAPShareReq();
        }
    }

    public void onSelectAPShareStopDialog(boolean isStopping) {
        if (isStopping && getAPShareInfo().isAPShareSend()) {
            stopAPShare();
        }
    }

    public void onSelectAPShareReq(boolean isSending) {
        if (!isSending) {
            cancelAPShareReq();
        }
    }

    public void onASStartPermit(int result) {
        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_msg_as_start_permit, result), false);
        // 0 accepts and starts sending. 1 only sends a key frame when the sender asks for one. Any
        // other result is ignored.
        switch (result) {
            case 0:
                capturePermissionAccept();
                break;

            case 1:
                if (m_apShareSender.shouldSendKeyFrame()) {
                    m_activityInterface.sendKeyFrame((short) 0, (short) 0,
                            (short) 1888, (short) 992);
                }
                return;
            default:
        }
    }

    public void onASStartRefuse(int result) {
        LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_recv_msg_as_start_refuse), false);
        // A refusal drops the sender and stops the capture service.
        m_apShareSender = null;
        m_activityInterface.stopAppService(new Intent(AppModule.getContext(), CaptureScreenService.class), CaptureScreenService.class.getName());
    }

    public void onAPShareControlChange(String newOwnerId, String ownerName) {
        LogFileManager.writeLogFile(3, "onAPShareControlChange() start", false);

        // Ignored unless entered and receiving. The log line records the previous and new operator
        // ids.
        if (!getLoginInfo().isEnter() || !getAPShareInfo().isAPShareReceive()) {
            return;
        }

        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_msg_as_operation_change, getAPShareInfo().getOperatorID(), newOwnerId), false);
        getAPShareInfo().setOperatorInfo(newOwnerId, ownerName);
    }

    public void onTouchAPShareStopBtn(View v, MotionEvent event) {
        if (getAPShareInfo().isAPShareSend()) {
            // Touches are passed to the sender only while sending.
            m_apShareSender.analyzeBtnEvent(v, event);
        }
    }

    public void onClickAPShareStopBtn(View v) {
        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_ap_share_stop_btn_tapped), false);
        // The button stays disabled while the stop dialog is shown.
        v.setEnabled(false);
        m_activityInterface.showAPShareStopDialog();
    }

    @Override
    public ShareInfo getShareInfo() {
        return m_model.getShareInfo();
    }

    @Override
    public void setShareInfo(ShareInfo shareInfo){
    	m_model.setShareInfo(shareInfo);
    }

    @Override
    public LoginInfo getLoginInfo() {
        return m_model.getLoginInfo();
    }

    @Override
    public UserInfo getUserInfo() {
        return m_model.getUserInfo();
    }

    @Override
    public RoomInfo getRoomInfo() {
        return m_model.getRoomInfo();
    }

    @Override
    public SettingInfo getSettingInfo() {
        return m_model.getSettingInfo();
    }

    @Override
    public CallInfo getCallInfo() {
        return m_model.getCallInfo();
    }

    @Override
    public APShareInfo getAPShareInfo() {
        return m_model.getAPShareInfo();
    }

    @Override
    public APShareRecInfo getAPShareRecInfo() {
        return m_model.getAPShareRecInfo();
    }

    public void enteringRoomView(String roomNo, String enterNo, int entryCode, String sid,
                                 String ACStamp, String enterName, int procType, int previousCode, String serverName, int updateTime,
                                 String localNo, int participantsNo, String roomName) {
        // Only the session id, stamp and entry name reach the model. The other entry parameters
        // are unused here.
        m_model.initForLogin(sid, ACStamp, enterName);

        // Resetting the throttle time makes the first camera frame wait one frame interval from
        // entry.
        m_lastCaptureTime = System.currentTimeMillis();
    }

    public void loginByScheme(Map<String, String> schemeMap) {
        // The scheme map supplies id, password stamp and name under the keys "id", "pw" and "nm".
        String id = schemeMap.get("id");
        String aCStamp = schemeMap.get("pw");
        String enterName = schemeMap.get("nm");

        m_model.initForLogin(id, aCStamp, enterName);
        m_lastCaptureTime = System.currentTimeMillis();

        LoginInfo loginInfo = getLoginInfo();
        String camInitParam = schemeMap.get("caminit");
        // A missing or empty "caminit" leaves camera init and mode untouched. "on" sets both. Any
        // other value is only logged.
        if (!TextUtils.isEmpty(camInitParam)) {
            if ("on".equals(camInitParam)) {
                loginInfo.setCameraInitOn(true);
                String camTypeParam = schemeMap.get("camtype");
                // Only "camtype" equal to "usb" selects USB scan mode and mode 10. Any other
                // value, or none, selects the built-in camera.
                if (!TextUtils.isEmpty(camTypeParam) && "usb".equals(camTypeParam)) {
                    loginInfo.setUsbCamScanMode(true);
                    setCameraMode(10);
                } else {
                    loginInfo.setUsbCamScanMode(false);
                    setCameraMode(0);
                }
            } else {
                Logger.e("caminit parameter is invalid value.");
            }
        }
    }

    public void prepare() {
        // Scheme logins lock the screen to landscape when the share settings do not support
        // rotation.
        if (getLoginInfo().isSchemeLogin()) {
            m_activityInterface.setScreenLandscapeLock(!getShareInfo().isSupportedRotation());
        }
        openCameraForLogin();
    }

    public void requestUsbPermissionAtLogin() {
        // The permission is requested only with camera init on, a stored device, USB scan mode and
        // a matching device in the monitor's list.
        if (getLoginInfo().isCameraInitOn()) {
            if (null != m_usbDevice) {
                if (getLoginInfo().isUsbCamScanMode()) {
                    // USBカメラが接続されているかチェック.
                    if (isConnectUsbDevice()) {
                        setCameraMode(10);
                        m_usbMonitor.requestPermission(m_usbDevice);
                    }
                }
            }
        }
    }

    public void startWorkerThread(String threadName) {
        if (THREAD_USB.equals(threadName)) {
            // Repeated calls reuse the running thread; a new one is made only when both the thread
            // and the handler are null.
            if (null == m_usbHandlerThread && null == m_usbHandler) {
                m_usbHandlerThread = new HandlerThread(threadName);
                m_usbHandlerThread.start();
                m_usbHandler = new Handler(m_usbHandlerThread.getLooper());
            }
        }
    }

    public void stopWorkerThread(String threadName) {
        if (THREAD_USB.equals(threadName)) {
            if (null != m_usbHandlerThread && m_usbHandlerThread.isAlive() && null != m_usbHandler) {
                // quitSafely lets messages that are already due finish, and join then blocks the
                // caller until the thread ends.
                m_usbHandlerThread.quitSafely();
                try {
                    m_usbHandlerThread.join();
                    // The fields are cleared only after join returns. An interrupted join leaves
                    // them set, and startWorkerThread then creates no new thread.
                    m_usbHandlerThread = null;
                    m_usbHandler = null;
                } catch (InterruptedException e) {
                    Logger.e(e.getMessage());
                }
            }
        }
    }

    public void setThroughCameraErrDialog(boolean enable) {
        m_model.setThroughCameraErrDialog(enable);
    }

    public boolean isThroughCameraErrDialog() {
        return m_model.isThroughCameraErrDialog();
    }

    public double checkFrameRateLimited(double frameRate) {
        return m_model.checkFrameRateLimited(frameRate);
    }

    public void resetForLogout() {
        m_model.resetForLogout();
    }

    public void resetForReconnect() {
        m_model.resetForReconnect();
    }

    public void onDisconnect() {
        // Audio is disconnected before any share state is handled.
        m_audioOperator.disconnectAudio();

        if (getAPShareInfo().isAPShareSend()) {
            stopAPShare();
        } else if (getAPShareInfo().isAPShareReceive()) {
            // onAPShareStop acts only while entered, so this call has an effect only if the login
            // is still marked entered.
            onAPShareStop(0, "", "");
        }
    }

    public void onChangeOwner(String newOwnerId) {
        // An empty owner id in a seminar room cancels a pending received request and stops
        // sending. It returns without storing the owner id.
        if (getRoomInfo().isSeminarRoom() && newOwnerId.isEmpty()) {
            if (getAPShareInfo().isAPShareReqReceive()) {
                selfCancelAPShareReq();
            }
            if (getAPShareInfo().isAPShareSend()) {
                stopAPShare();
            }
            return;
        }

        // Becoming owner in a normal room grants operation right. The notification appears only if
        // an owner was already recorded, so a first assignment stays silent.
        if (getUserInfo().isMyId(newOwnerId)) {
            if (!getRoomInfo().isSeminarRoom()) {
                getShareInfo().setOperationRightStat(true);
                if (!getUserInfo().getOwnerId().isEmpty()) {
                    m_activityInterface.dispNotification(AppModule.getStrings(R.string.func_change_chairman),
                            AppModule.getStrings(R.string.owner_msg),
                            "Chairmanship", -1, 1);
                }
            }
            if (getShareInfo().isAvailableQuestion() && getCallInfo().isCustomer()) {
                m_activityInterface.setScreenMenuIconVisibility(R.id.question, true);
            }
        } else {
            if (!getRoomInfo().isSeminarRoom()) {
                getShareInfo().setOperationRightStat(false);
                // isOwner still reflects the previous owner, because the new id is stored only
                // after these checks.
                if (getUserInfo().isOwner()) {
                    m_activityInterface.hideInfoDialog();
                    if (getShareInfo() != null) {
                        getAPShareInfo().initRequestSendStatus();
                    }
                    // An open screen 105 has its popup hidden unless the model reports draw-all
                    // mode.
                    if (m_activityInterface.isScreenActive(105) && !m_model.isDocShareDrawAll()) {
                        m_activityInterface.hidePopupWindow(true);
                    }
                    if (getShareInfo().isAvailableQuestion() && getCallInfo().isCustomer()) {
                        m_activityInterface.setScreenMenuIconVisibility(R.id.question, false);
                    }
                }
            }
        }
        // From here on, owner checks use the new id, so a user who has just lost ownership stops
        // sending.
        getUserInfo().setOwnerId(newOwnerId);
        if (getAPShareInfo().isAPShareSend() && !getUserInfo().isOwner()) {
            stopAPShare();
        }
        // Any change of owner drops pending received requests and resets sent requests.
        if (getAPShareInfo().isAPShareReqReceive()) {
            selfCancelAPShareReq();
        }
        if (getAPShareInfo().isAPShareReqSend()) {
            getAPShareInfo().initRequestSendStatus();
        }
    }

    public void onSpeechEnd() {
        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_msg_speech_was_stopped), false);
        // Losing speech right also resets document-share data when this user had operation right
        // and screen 104 is not active.
        getUserInfo().setSpeechRight(false);
        if (getShareInfo() != null && getShareInfo().isOperationRight() && getShareInfo().isStartedDocShare()
                && !m_activityInterface.isScreenActive(104)) {
            getShareInfo().initDocShareData();
        }
        // The torch is turned off and the stored light state cleared, and sharing is stopped along
        // with its requests.
        if (isLightOn()) {
            setLightMode(false);
            setLightOn(false);
        }
        if (getAPShareInfo().isAPShareSend()) {
            stopAPShare();
        }
        if (getAPShareInfo().isAPShareReqReceive()) {
            selfCancelAPShareReq();
        }
        if (getAPShareInfo().isAPShareReqSend()) {
            getAPShareInfo().initRequestSendStatus();
        }
    }

    public void onChangeReserveState() {
        // Changes reach sharing only while this user holds speech right.
        if (getUserInfo().hasSpeechRight()) {
            if (getAPShareInfo().isAPShareSend()) {
                stopAPShare();
            }
            if (getAPShareInfo().isAPShareReqReceive()) {
                selfCancelAPShareReq();
            }
            if (getAPShareInfo().isAPShareReqSend()) {
                getAPShareInfo().initRequestSendStatus();
            }
        }
    }

    public void onStopSpeech(String userId) {
        // A sent request is reset only if its requestee is the user who stopped speaking.
        if (getAPShareInfo().isAPShareReqSend() && getAPShareInfo().isRequesteeId(userId)) {
            getAPShareInfo().initRequestSendStatus();
        }

        // In a seminar room, a pending received request is dropped when its requester stops
        // speaking.
        if (getRoomInfo().isSeminarRoom() && getAPShareInfo().isAPShareReqReceive()) {
            if (getAPShareInfo().isRequesterId(userId)) {
                selfCancelAPShareReq();
            }
        }
    }

    public void liveOnLogout() {
        if (getAPShareInfo().isAPShareSend()) {
            stopAPShare();
        }
    }

    public void onForceLeave() {
        // Forced leave clears ownership and speech right before the share state is handled.
        getUserInfo().setOwnerId("");
        getUserInfo().setSpeechRight(false);
        if (getAPShareInfo().isAPShareSend()) {
            stopAPShare();
        } else {
            // When not yet sending, a sender left from a request or the permission flow still has
            // its capture service stopped and is dropped.
            if (m_apShareSender != null) {
                m_activityInterface.stopAppService(new Intent(AppModule.getContext(), CaptureScreenService.class), CaptureScreenService.class.getName());
                m_apShareSender = null;
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only codes 103 and 104 belong to the share permission flow; other results are ignored.
        switch (requestCode) {
            case 103:
            case 104:
                onAPSharePermissionResult(requestCode, resultCode, data);
                break;
            default:
        }
    }

    public void onReceiveFreeMessage(int freeMsgID, String fromID, String fromName) {
        onReceiveAPShareFreeMessage(freeMsgID, fromID, fromName);
    }

    public boolean isWebinarNameHide(String userName) {
        // Names are hidden only in webinar mode with one-time-name hiding, room category 1, and a
        // one-time user; the model then checks the given name.
        if (getShareInfo().isAvailableWebinarMode() && getShareInfo().isWebinarOneTimeUserNameHide()
                && getRoomInfo().getCategory() == 1
                && getUserInfo().isOneTimeUser()) {
            return m_model.isOneTimeUser(userName);
        }
        return false;
    }

    public void onConfigurationChange(Configuration newConfig) {
        if (getAPShareInfo().isAPShareSend()) {
            // The capture area is sent as shorts, so a coordinate above 32767 would wrap when
            // cast.
            Rect captureArea = m_apShareSender.calculateCaptureArea();
            m_activityInterface.sendChangeSize((short) captureArea.left, (short) captureArea.top,
                    (short) captureArea.right, (short) captureArea.bottom);
            m_apShareSender.calculateBtnPoint();
        }
    }

    @Override
    public void onThermalStateCritical() {

    }

    @Override
    public void onThermalStateEmergency() {

    }

    @Override
    public void onThermalStateSevere() {

    }

    @Override
    public void onThermalStateShutdown() {

    }

    @Override
    public void onStartCaptureScreenService() {
        // If the model no longer allows sending, the service just started is stopped again.
        if (!m_model.canAPShareStartSend()) {
            m_activityInterface.stopAppService(new Intent(AppModule.getContext(), CaptureScreenService.class),
                    CaptureScreenService.class.getName());
        } else if (m_activityInterface != null) {
            Rect captureArea = m_apShareSender.calculateCaptureArea();
            // Sending begins with a fixed 1888 by 992 frame and the current capture area, and this
            // user is given as both sharer and owner.
            m_activityInterface.startAPShare((short) 1888, (short) 992,
                    (short) captureArea.left, (short) captureArea.top,
                    (short) captureArea.right, (short) captureArea.bottom,
                    getUserInfo().getUserId(), getUserInfo().getUserName(),
                    getUserInfo().getUserId(), getUserInfo().getUserName());
        }
    }

    @Override
    public void onConfigurationChangeBG(Configuration newConfig) {
        // The rotation is logged before the null check, so it is recorded even after onDestroy.
        String orientation = AppModule.getStrings(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.string.log_value_landscape : R.string.log_value_portrait);
        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_device_rotate, orientation), false);

        if (m_activityInterface == null) {
            return;
        }

        m_activityInterface.onConfigurationChangeBG(newConfig);

        if (getAPShareInfo().isAPShareSend()) {
            Rect captureArea = m_apShareSender.calculateCaptureArea();
            m_activityInterface.sendChangeSize((short) captureArea.left, (short) captureArea.top,
                    (short) captureArea.right, (short) captureArea.bottom);
            m_apShareSender.calculateBtnPoint();
        }
    }

    @Override
    public void onScreenOff() {
        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_device_screen_off), false);

        // Turning the screen off ends an active outgoing share.
        if (getAPShareInfo().isAPShareSend()) {
            stopAPShare();
        }
    }

    @Override
    public void onDeviceShutDown() {
        if (m_activityInterface != null) {
            m_activityInterface.onDeviceShutDown();
        }
    }

    @Override
    public boolean isEnter() {
        return m_model.getLoginInfo().isEnter();
    }
    @Override
    public boolean isAppInTheBg() {return m_isAppInTheBg;}
    @Override
    public int getLoginStatus() {return m_activityInterface.getLoginStatus();}
    @Override
    public void setScreenLandscapeLock(boolean isLock) {
        m_activityInterface.setScreenLandscapeLock(isLock);
    }
    @Override
    public void saveClipboard(String label, String text) {
        m_activityInterface.saveClipboard(ClipData.newPlainText(label, text));
    }
    @Override
    public boolean isPermissionEnable(String permission) {
        return m_activityInterface.isPermissionEnable(permission);
    }
    @Override
    public boolean launchCollaborationApp(Intent intent) {
        return m_activityInterface.launchCollaborationApp(intent);
    }
    @Override
    public void switchScreen(int screenID) {
        m_activityInterface.switchScreen(screenID);
    }
    @Override
    public void switchPopupScreen(int screenID) {
        m_activityInterface.switchPopupScreen(screenID);
    }
    @Override
    public void showPopupWindow(int popId, boolean isGone) {
        m_activityInterface.showPopupWindow(popId, isGone);
    }
    @Override
    public void hidePopupWindow(boolean isImmediate) {
        m_activityInterface.hidePopupWindow(isImmediate);
    }
    @Override
    public void hideKeyBoard(View fragmentView) {
        m_activityInterface.hideKeyBoard(fragmentView);
    }
    @Override
    public void changeKeyBoardState(boolean hideKeyboard) {
        m_activityInterface.changeKeyBoardState(hideKeyboard);
    }
    @Override
    public boolean isConnectingNetwork() {
        return m_activityInterface.isConnectingNetwork();
    }
    @Override
    public boolean isReconnecting() {
        return getLoginInfo().isReConnecting();
    }
    @Override
    public boolean isDisconnected() {
        return getLoginInfo().isDisconnected();
    }
    @Override
    public boolean setParam(String paramName, String paramData) {
        return m_activityInterface.setParam(paramName, paramData);
    }
    @Override
    public String getParam(String paramName) {
        return m_activityInterface.getParam(paramName);
    }
    @Override
    public void setUrl(String url) {
        // The URL is parsed by the model before it reaches the activity, matching processStartup.
        m_activityInterface.setUrl(m_model.parseUrl(url));
    }

    @Override
    public boolean canAPShareRequest(String requesteeId) {return m_model.canAPShareRequest(requesteeId);}
    @Override
    public String writeLog(int priority, String logStr) {
        return m_activityInterface.writeLog(priority, logStr);
    }

    @Override
    public void onChangedPhoneState(int newState) {
        // The audio operator sees every state change first. Only a ringing call ends an active
        // outgoing share.
        m_audioOperator.onChangedPhoneState(newState);
        if ((newState == TelephonyManager.CALL_STATE_RINGING) && getAPShareInfo().isAPShareSend()) {
            stopAPShare();
        }
    }

    @Override
    public void onRestartFromCall(boolean isOffHook) {
        // Only an off-hook restart clears the phone-call flag.
        if (isOffHook) {
            setPhoneCall(false);
        }
    }

    @Override
    public void onAudioInput(byte[] audioData) {
        m_activityInterface.onAudioInput(audioData);
    }

    @Override
    public void onAudioInitError(String message) {
        m_activityInterface.showAudioResErrorDialog(message);
    }

    @Override
    public boolean isPhoneCall() {
        return m_telMonitor.isPhoneCall();
    }

    @Override
    public int getSamplingRate() {
        return m_model.getRoomInfo().getSamplingRate();
    }

    @Override
    public boolean isSupportedSamplingRate() {
        return m_model.getShareInfo().isSupportedSamplingRate();
    }

    @Override
    public void onChangedFocusState(int newState) {
        m_activityInterface.onChangedFocusState(newState);
    }

    @Override
    public void onAudioOutputChange(boolean isOutSpeaker) {
        m_activityInterface.onAudioOutputChange(isOutSpeaker);
    }

    @Override
    public void onBluetoothStateChange(boolean isConnected) {
        m_activityInterface.onBluetoothStateChange(isConnected);
    }

    @Override
    public void onFailedSetWhiteBalance() {
        m_activityInterface.dispToastFailSetCameraCaptureSetting(AppModule.getStrings(R.string.setting_failed_set_whitebalance_err));
    }

    @Override
    public void onFailedSetExposure() {
        m_activityInterface.dispToastFailSetCameraCaptureSetting(AppModule.getStrings(R.string.setting_failed_set_exposure_err));
    }

    @Override
    public void onVideoInput(byte[] videoData, int srcWidth, int srcHeight, double frameRate, int orientation, int facing) {
        // Example: at 15 fps the interval is 1000/15, about 66.7 ms. A frame 50 ms after the last
        // one is dropped, while one at 70 ms passes and resets the time. A rate of 0 gives an
        // infinite interval, so no frame passes.
        if ((System.currentTimeMillis() - m_lastCaptureTime) > (1000 / frameRate)) {
            m_model.onVideoInput(videoData, srcWidth, srcHeight, frameRate, orientation, facing);

            m_lastCaptureTime = System.currentTimeMillis();
        }
    }

    @Override
    public void saveCameraId(String cameraId) {
        setCameraId(cameraId);
    }

    // ------------------------------------------------------
    // IFrameCallback I/F.
    // ------------------------------------------------------

    @Override
    public void onFrame(ByteBuffer frame) {
        long currentCaptureTime = System.currentTimeMillis();
        // The model decides whether to take the USB frame, using the camera's size, fps and last
        // capture time. The time is updated only when a frame is taken.
        if (m_model.onFrame(frame, m_uvcCamera.getUsbCameraPreviewSize(), m_uvcCamera.getUsbCameraFps(), m_uvcCamera.getLastCaptureTime(),
                currentCaptureTime)) {
            m_uvcCamera.setLastCaptureTime(currentCaptureTime);
        }
    }

    // ------------------------------------------------------
    // USBMonitor.OnDeviceConnectListener I/F.
    // ------------------------------------------------------

    @Override
    public void onAttachUsbDevice(UsbDevice device) {
        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_usb_cam_connect), false);

        // The attach is logged before the null check, so even a null report leaves a log line.
        if (null == device) {
            return;
        }

        // While one device is held, attach reports for any other device are ignored; a repeat
        // report for the same device goes on.
        if (m_usbDevice != null && !m_usbDevice.equals(device)) {
            return;
        }

        // In a room, a device is taken only in USB mode: it is stored and permission is requested.
        if (m_model.getLoginInfo().isEnter()) {
            if (AppModule.getBool(R.bool.ARPATIO) && !getLoginInfo().isCameraInitOn()) {
                if (AppModule.getBool(R.bool.ARPATIO) && getLoginInfo().isCameraInitOn()
                        && getCameraMode() == 10) {
                    m_usbDevice = device;
                }
            } else if (getCameraMode() == 10) {
                m_usbDevice = device;
                requestPermissionUsb();
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_request_usb_cam_permission), false);
            }
        } else {
            // Before entry under ARPATIO, the device is only stored, and only with camera init and
            // USB scan mode; permission comes later through requestUsbPermissionAtLogin.
            if (AppModule.getBool(R.bool.ARPATIO)) {
                if (getLoginInfo().isCameraInitOn()) {
                    if (getLoginInfo().isUsbCamScanMode()) {
                        m_usbDevice = device;
                    }
                }
            } else {
                // Before entry otherwise, the device is stored, permission is requested and USB
                // mode is selected.
                m_usbDevice = device;
                requestPermissionUsb();
                setCameraMode(10);
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_request_usb_cam_permission), false);
            }
        }
    }

    @Override
    public void onDetachUsbDevice(UsbDevice device) {

    }

    @Override
    public void onCancelUsbDevice(UsbDevice device) {
        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_usb_cam_permission_cancel), false);

        // Before entry, a refused permission returns to the built-in camera. In a room the mode is
        // kept.
        if (!getLoginInfo().isEnter()) {
            setCameraMode(0);
        }

        m_activityInterface.dispToastForUsb(AppModule.getStrings(R.string.usb_connect_cancel));
    }

    @Override
    public void onConnectUsbDevice(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_usb_cam_request_permit), false);
        // An already open camera is closed and destroyed, so the new control block opens on a
        // fresh instance.
        if ((m_uvcCamera != null) && isCameraOpen()) {
            closeUsbCamera();
            m_uvcCamera.destroyUVCCamera();
            m_uvcCamera = null;
        }
        m_uvcCamera = new UVCCamera();
        // The open flag is whatever openUsbCamera returns.
        setCameraOpen(m_uvcCamera.openUsbCamera(ctrlBlock));
        if (isCameraOpen()) {
            m_activityInterface.dismissCameraDialog();

            // When getLoginStatus reports 0, a toast is all that happens; the size, rate and
            // preview are set up only otherwise.
            if (m_activityInterface.getLoginStatus() == 0) {
                m_activityInterface.dispToastForUsb(AppModule.getStrings(R.string.usb_camera_connect));
            } else {
                // The size and rate are capped and saved as in the built-in path, and the rate
                // goes straight to the USB camera.
                Point limitSize = m_model.checkTargetVideoSize(getVideoSizeList(), getLimitVideoSize().x, getLimitVideoSize().y);
                m_model.saveVideoSize(limitSize.x, limitSize.y);
                setUsbCameraPreviewSize(limitSize.x, limitSize.y);
                double frameRate = getLimitedFrameRate();
                m_uvcCamera.setUsbCameraFps(frameRate);
                m_model.saveFrameRate((int) frameRate);

                // While reconnecting, the preview is not started here.
                if (!getLoginInfo().isReConnecting()) {
                    // This blocks the calling thread, polling every 50 ms, until the camera view
                    // has a texture for the USB preview.
                    while (null == getTexture()) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            Logger.e("onConnectUsbDevice Thread sleep err :" + e.getMessage());
                        }
                    }

                    // Preview start runs on the worker thread. UI changes are posted back to the
                    // main looper, and video mode changes only when the call is not on hold.
                    startWorkerThread(THREAD_USB);
                    m_usbHandler.post(() -> {
                        if (startUsbCameraPreview()) {
                            if (!getCallInfo().isHold()) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    changeVideoMode(0);
                                    m_activityInterface.changeCameraOpen(true, 10);
                                });
                            }
                            m_activityInterface.dispToastForUsb(AppModule.getStrings(R.string.usb_connect_success));
                        } else {
                            m_activityInterface.dispToastForUsb(AppModule.getStrings(R.string.usb_connect_failed));
                            closeUsbCamera();
                            new Handler(Looper.getMainLooper()).post(() -> changeVideoMode(1));
                            m_activityInterface.dispToastForUsb(AppModule.getStrings(R.string.usb_connect_failed));
                        }
                    });
                }
            }

            // 接続時点でTrueにしておく.
            getLoginInfo().setCameraInitOn(true);
        }
        else {
            // A failed open closes the camera and turns video to mode 1. Under ARPATIO it then
            // launches the collaboration error target and returns before storing the block.
            m_activityInterface.dispToastForUsb(AppModule.getStrings(R.string.usb_connect_failed));
            closeUsbCamera();
            changeVideoMode(1);
            if (AppModule.getBool(R.bool.ARPATIO)) {
                m_activityInterface.launchCollaborationApp(getLoginInfo().getLaunchParam(), "errorUrl");
                return;
            }
        }

        // Outside ARPATIO, the block and device are stored even after a failed open, after
        // closeUsbCamera had cleared them.
        m_usbCtrlBlock = ctrlBlock;
        m_usbDevice = device;
        m_activityInterface.onConnectUsbDevice(getUSBCameraDeviceName());
    }

    @Override
    public void onDisconnectUsbDevice(UsbDevice device) {
        // Ignored with no camera, no stored device, or in built-in mode.
        if ((null == m_uvcCamera) || (null == m_usbDevice) || (getCameraMode() == 0)) {
            return;
        }

        // Devices are matched by id, and a different device's detach is ignored.
        if (m_usbDevice.getDeviceId() != device.getDeviceId()) {
            return;
        }

        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_usb_cam_disconnect), false);

        // Before entry the mode returns to the built-in camera. In a room USB mode is kept.
        if (!getLoginInfo().isEnter()) {
            setCameraMode(0);
        }

        if (isCameraOpen()) {
            // The worker thread is stopped and joined before the close, so queued preview work has
            // finished first.
            stopWorkerThread(THREAD_USB);
            closeUsbCamera();
        } else {
            // If the camera was never opened, only the stored device is dropped.
            m_usbDevice = null;
        }

        m_activityInterface.changeCameraOpen(false, 10);
        m_activityInterface.onDisconnectUsbDevice();
        m_activityInterface.dispToastForUsb(AppModule.getStrings(R.string.usb_camera_disconnect));
    }

    // ------------------------------------------------------
    // APShareSender.APShareCallback I/F.
    // ------------------------------------------------------
    @Override
    public void onAPShareData(short x, short y, short width, short height, int pictureLen, byte[] picture) {
        if (m_activityInterface != null) {
            m_activityInterface.sendShowRect(x, y, width, height, pictureLen, picture);
        }
    }

    @Override
    public void onTimeOutAPShareReq() {
        LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_ap_share_request_timeout), false);
        if (m_activityInterface != null) {
            // A timed-out request is answered with 10022, the id that onReceiveAPShareFreeMessage
            // treats as a rejection, and its dialog and state are cleared.
            m_activityInterface.sendFreeMessage(10022, getAPShareInfo().getRequesterId());
            m_activityInterface.hideAPShareRequest();
            getAPShareInfo().initRequestRecStatus();
        }
        // The sender is dropped even when the interface is gone.
        m_apShareSender = null;
    }

    @Override
    public void onStopScreenCapture() {
        // Acts only while sending. The flag and sender are cleared before peers are told, and the
        // activity comes back to the foreground.
        if (getAPShareInfo().isAPShareSend()) {
            getAPShareInfo().setAPShareSend(false);
            m_apShareSender = null;

            m_activityInterface.stopAPShare(getUserInfo().getUserId(),getUserInfo().getUserName());
            m_activityInterface.moveForeground();

            new Handler(Looper.getMainLooper()).post(() -> {
                if (m_activityInterface != null && !getShareInfo().isAvailableApShare()) {
                    m_activityInterface.setScreenMenuIconVisibility(R.id.apshare, false);
                }
            });
        }
    }

    @Override
    public void onMoveAPShareStopBtn(int x, int y) {
        if (m_activityInterface != null) {
            m_activityInterface.moveAPShareBtn(x, y);
        }
    }

    public void setFrameRateParamFront(String value){
        m_model.setFrameRateParamFront(value);
    }

    public void setFrameRateParamBack(String value){
        m_model.setFrameRateParamBack(value);
    }
    // ------------------------------------------------------
    // Private.
    // ------------------------------------------------------

    public void processStartup() {
        String url = null;

        // Both values come from the "URL" preferences section.
        String useService = AppModule.prefReader("URL", "UseService");
        String urlIndex = AppModule.prefReader("URL", "UrlIndex");
        // A missing UseService entry has the model rewrite the saved URL settings, and both values
        // are then read again.
        if (useService == null) {
            m_model.refactorSaveUrl(urlIndex);
            useService = AppModule.prefReader("URL", "UseService");
            urlIndex = AppModule.prefReader("URL", "UrlIndex");
        }

        int type = 0;
        // Boolean text maps "true" to type 0 and "false" to type 2. Other text must be an integer,
        // or parseInt throws.
        if ("true".equals(useService) || "false".equals(useService)) {
            type = Boolean.parseBoolean(useService) ? 0 : 2;
        } else {
            type = Integer.parseInt(useService);
        }

        switch (type) {
            case 0:
                url = AppModule.getStrings(R.string.default_url);
                break;
            case 1:
                url = AppModule.getStrings(R.string.url_set_entry_url);
                break;
            case 2:
                // Type 2 needs a stored index. Without one, or for any type other than 0 to 2,
                // screen 101 is shown and no URL is set.
                if (null == urlIndex) {
                    m_activityInterface.switchScreen(101);
                    return;
                }
                url = AppModule.prefReader("URL", urlIndex);
                // With ENTRY enabled, the model rewrites the chosen entry URL.
                if (AppModule.getBool(R.bool.ENTRY)) {
                    m_model.refactorEntryUrl(url);
                }
                break;
            default:
                m_activityInterface.switchScreen(101);
                return;
        }

        m_activityInterface.setUrl(m_model.parseUrl(url));
        // Screen 102 is shown when the network is connected, and 197 otherwise.
        if (m_activityInterface.isConnectingNetwork()) {
            m_activityInterface.switchScreen(102);
        } else {
            m_activityInterface.switchScreen(197);
        }
    }

    private boolean isCameraDeviceLock() {
        return m_model.isCameraDeviceLock();
    }

    private void cameraDeviceLock() {
        m_model.cameraDeviceLock();
    }

    private void cameraDeviceUnlock() {
        m_model.cameraDeviceUnlock();
    }

    private void setCameraOpen(boolean isOpen) {
        m_model.setCameraOpen(isOpen);
    }

    private void setCameraId(String cameraId) {
        m_model.saveCameraId(cameraId);
    }

    private void openCameraForLogin() {

        // Under ARPATIO, the camera opens at login only with camera init on.
        if (AppModule.getBool(R.bool.ARPATIO)) {
            if(!getLoginInfo().isCameraInitOn()){
                return;
            }
        }

        // No camera is opened while in the background. onResume handles reopening later.
        if (m_isAppInTheBg) {
            return;
        }

        if (getCameraMode() == 0) {
            Point limitCamSize = getLimitVideoSize();
            double frameRate = getLimitedFrameRate();
            // Valid admin defaults replace the saved size and rate, except when reconnecting.
            if (getShareInfo().isSettingDefParamValid() && !getLoginInfo().isReConnecting()) {
                limitCamSize = m_model.getAdminToolDefVideoSize();
                frameRate = m_model.getAdminToolDefFrameRate();
            }
            Point targetSize = m_model.checkTargetVideoSize(getVideoSizeList(), limitCamSize.x, limitCamSize.y);
            m_model.saveVideoSize(targetSize.x, targetSize.y);
            m_cameraView.setVideoSize(targetSize.x, targetSize.y);
            // The login rate is saved only when no override exists for the lens facing; facings
            // other than front or back save nothing.
            if (getCameraFacing(getCameraId()) == CameraCharacteristics.LENS_FACING_FRONT) {
                if (TextUtils.isEmpty(m_model.getFrameRateParamFront())) {
                    m_model.saveFrameRate((int) frameRate);
                }
            } else if (getCameraFacing(getCameraId()) == CameraCharacteristics.LENS_FACING_BACK) {
                if (TextUtils.isEmpty(m_model.getFrameRateParamBack())) {
                    m_model.saveFrameRate((int) frameRate);
                }
            }
            m_cameraView.setFrameRate(frameRate);
            // This path opens the login camera id rather than the current id.
            m_cameraView.openCamera(m_model.getCameraIdForLogin(), result -> {
                switch (result) {
                    case 10:
                        cameraClose();
                        break;
                    case -1:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5: {
                        cameraOpenFailedForLogin(R.string.camera_err_failed_init);
                        break;
                    }
                    case -2:
                        cameraOpenFailedForLogin(R.string.permission_camera_err);
                        break;
                    case 0: {
                        setCameraOpen(true);
                        m_cameraView.startPreview(code -> {
                            switch (code) {
                                case 0: {
                                    if (getSettingInfo().isLightOn()) {
                                        setLightMode(true);
                                    }
                                    // A reconnect restores each stored per-camera value. A fresh
                                    // login resets every camera to auto white balance and exposure
                                    // 4 and records its mode map.
                                    if (getLoginInfo().isReConnecting()) {
                                        setWhiteBalance(getSettingInfo().getWhiteBalance(m_model.getCameraIdForLogin()));
                                        setExposure(getSettingInfo().getExposure(m_model.getCameraIdForLogin()));
                                    } else {
                                        for (String id : getCameraIdList()) {
                                            getSettingInfo().setWhiteBalance(id, CameraCharacteristics.CONTROL_AWB_MODE_AUTO);
                                            getSettingInfo().setExposure(id, 4);
                                            getSettingInfo().setWhiteBalanceModeMap(id, m_cameraView.getWhiteBalanceModeMap(id));
                                        }
                                    }
                                    m_activityInterface.changeCameraOpen(true, 0);
                                    break;
                                }
                                case -1:
                                    cameraClose();
                            }
                        });
                        break;
                    }
                }
            });
        } else {
            // The USB path needs a stored device with granted permission. Without them nothing
            // happens here, and the attach and permission flow opens it later.
            if ((null != m_usbDevice) && m_usbMonitor.hasPermission(m_usbDevice)) {

                startWorkerThread(THREAD_USB);

                // The camera is opened from the stored block only when not reconnecting and not
                // already open.
                if (!getLoginInfo().isReConnecting() && !isCameraOpen()) {
                    setCameraOpen(m_uvcCamera.openUsbCamera(m_usbCtrlBlock));
                }

                if (isCameraOpen()) {
                    Point limitCamSize = getLimitVideoSize();
                    double frameRate = getLimitedFrameRate();
                    if (getShareInfo().isSettingDefParamValid() && !getLoginInfo().isReConnecting()) {
                        limitCamSize = m_model.getAdminToolDefVideoSize();
                        frameRate = m_model.getAdminToolDefFrameRate();
                    }
                    Point targetSize = m_model.checkTargetVideoSize(getVideoSizeList(), limitCamSize.x, limitCamSize.y);
                    m_model.saveVideoSize(targetSize.x, targetSize.y);
                    setUsbCameraPreviewSize(targetSize.x, targetSize.y);
                    m_uvcCamera.setUsbCameraFps(frameRate);
                    m_model.saveFrameRate((int) frameRate);
                    // Preview start runs on the worker thread started above. On failure a toast is
                    // shown and the camera is closed.
                    m_usbHandler.post(() -> {
                        if (startUsbCameraPreview()) {
                            m_activityInterface.changeCameraOpen(true, 10);
                        } else {
                            m_activityInterface.dispToastForUsb(AppModule.getStrings(R.string.usb_connect_failed));
                            closeUsbCamera();
                        }
                    });
                }
            }
        }
    }

    private void cameraOpenFailedForLogin(int err) {
        // While reconnecting the dialog is skipped, but the camera is still closed.
        if (!getLoginInfo().isReConnecting()) {
            m_activityInterface.showCameraDialog(AppModule.getStrings(err));
        }
        cameraClose();
    }

    private void cameraOpenFailed(int err) {
        // The dialog shows only when the through flag is set, and the flag is cleared either way,
        // so at most one dialog follows per set.
        if (isThroughCameraErrDialog()) {
            m_activityInterface.showCameraDialog(AppModule.getStrings(err));
        }
        setThroughCameraErrDialog(false);
        cameraClose();
    }

    private void cameraClose() {
        // The model's open flag is cleared first, then the UI is told (if still attached), then
        // the view closes.
        setCameraOpen(false);
        if (m_activityInterface != null) {
            m_activityInterface.changeCameraOpen(false, 0);
        }
        closeCamera();
    }

    private void changeVideoMode(int mode) {
        // While the call is on hold, or after onDestroy, video mode is left unchanged.
        if (!getCallInfo().isHold()) {
            if (null != m_activityInterface) {
                m_activityInterface.changeVideoMode(mode);
            }
        }
    }

    private Point getLimitVideoSize() {
        int width = getVideoSizeWidth();
        int height = getVideoSizeHeight();

        // Each axis is clamped on its own, so the aspect ratio may change: 640x1080 with limits of
        // 1280x720 becomes 640x720.
        if (width > m_model.getLimitedWidth()) {
            width = m_model.getLimitedWidth();
        }
        if (height > m_model.getLimitedHeight()) {
            height = m_model.getLimitedHeight();
        }

        return new Point(width, height);
    }

    private void initUsbMonitor() {
        m_usbMonitor = new USBMonitor(AppModule.getContext());
        m_usbMonitor.setOnDeviceConnectListener(this);
        // At construction, an attached matching device selects USB mode, except under ARPATIO.
        if (isConnectUsbDevice() && !AppModule.getBool(R.bool.ARPATIO)) {
            setCameraMode(10);
        }
    }

    private SurfaceTexture getTexture() {
        return m_cameraView.getTexture();
    }

    /**
     * True when any attached device reports the miscellaneous class (239) with subclass 2. A null
     * or empty device list gives false.
     */
    private boolean isConnectUsbDevice() {
        List<UsbDevice> deviceList = m_usbMonitor.getDeviceList();

        if (deviceList == null) {
            return false;
        }

        for (UsbDevice device : deviceList) {
            if ((device.getDeviceClass() == UsbConstants.USB_CLASS_MISC) &&
                    (device.getDeviceSubclass() == 2)) {
                return true;
            }
            // On API level 28 the loop returns true at the first device, whatever its class, so
            // there any attached device counts.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                return true;
            }
        }
        return false;
    }

    private boolean startUsbCameraPreview() {
        // Autofocus is enabled only when the camera supports it, and the texture is attached
        // before preview starts.
        if (m_uvcCamera.isSupportAutoFocus()) {
            m_uvcCamera.setUsbCameraAutoFocus(true);
        }
        m_uvcCamera.setPreviewTexture(getTexture());
        if (!m_uvcCamera.startUsbCameraPreview()) {
            return false;
        }
        // The result is whether the frame callback was registered (with argument 3), which routes
        // frames to onFrame.
        return m_uvcCamera.setUsbCameraFrameCallback(this, 3);
    }

    private boolean setUsbCameraPreviewSize(int width, int height) {
        try {
            m_uvcCamera.setUsbCameraPreviewSize(width, height);
        } catch (IllegalArgumentException e) {
            closeUsbCamera();
            changeVideoMode(1);
            return false;
        }
        return true;
    }

    private void destroyUsbCamera() {
        if (m_uvcCamera != null) {
            // The mode returns to the built-in camera before the USB camera is closed and
            // destroyed, then the monitor is destroyed.
            setCameraMode(0);
            closeUsbCamera();
            m_uvcCamera.destroyUVCCamera();
            m_uvcCamera = null;
        }
        if (m_usbMonitor != null) {
            m_usbMonitor.destroy();
            m_usbMonitor = null;
        }
    }
    
    private void onAPSharePermissionResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 103:
                if (m_activityInterface.hasFloatingPermission()) {
                    // Without a sender there is nothing to capture: the share, or the received
                    // request, was refused or dropped meanwhile.
                    if (m_apShareSender == null) {
                        m_activityInterface.dispToast(AppModule.getStrings(R.string.ap_sharer_req_cancel), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    } else {
                        m_activityInterface.startActivityForResult(m_apShareSender.createScreenCaptureIntent(), 104);
                    }
                } else {
                    LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_floating_permission_deny), false);
                    // A denied floating permission cancels a pending received request only while
                    // its sender exists.
                    if (getAPShareInfo().isAPShareReqReceive()) {
                        if (m_apShareSender != null) {
                            cancelAPShareReq();
                        }
                    }
                }
                break;
            case 104:
                // With no sender left, the request was cancelled meanwhile, so only a toast is
                // shown.
                if (resultCode == Activity.RESULT_OK) {
                    if (m_apShareSender == null) {
                        m_activityInterface.dispToast(AppModule.getStrings(R.string.ap_sharer_req_cancel), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                    } else if (!m_model.canAPShareStartSend()) {
                        // ignore.
                    } else {
                        // For a received request, the timer is stopped, the permission is kept,
                        // and 10021 is sent to the requester.
                        if (getAPShareInfo().isAPShareReqReceive()) {
                            m_apShareSender.cancelTimer();
                            m_apShareSender.setCapturePermissionResult(resultCode, data);
                            m_activityInterface.sendFreeMessage(10021, getAPShareInfo().getRequesterId());
                        } else {
                            // For a self-started share, the callback is registered before the
                            // service starts, so onStartCaptureScreenService reaches this
                            // controller.
                            CaptureScreenService.setCallBack(this);
                            m_activityInterface.startAppService(new Intent(AppModule.getContext(), CaptureScreenService.class),
                                    CaptureScreenService.class.getName(), true);

                            m_apShareSender.setCapturePermissionResult(resultCode, data);
                        }
                    }
                } else {
                    LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_screen_capture_permission_deny), false);
                    if (getAPShareInfo().isAPShareReqReceive()) {
                        if (m_apShareSender != null) {
                            cancelAPShareReq();
                        }
                    }
                }
                break;
            default:
        }
    }

    private void capturePermissionAccept() {
        // If the model no longer allows sending, the capture service is stopped instead.
        if (!m_model.canAPShareStartSend()) {
            m_activityInterface.stopAppService(new Intent(AppModule.getContext(), CaptureScreenService.class), CaptureScreenService.class.getName());
        } else {
            // The send flag is set before the frame rate is reapplied, and the first key frame is
            // sent before capture starts.
            getAPShareInfo().setAPShareSend(true);
            setFrameRate(checkFrameRateLimited(getLimitedFrameRate()), false);
            m_activityInterface.sendKeyFrame((short) 0, (short) 0, (short) 1888, (short) 992);
            m_apShareSender.setLastSendKeyFrameTime();
            m_apShareSender.startCapture();
            // UI changes are posted to the main looper. The activity moves to the background
            // unless the share settings ask to start in the foreground.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!getShareInfo().isAvailableApShare()) {
                    m_activityInterface.setScreenMenuIconVisibility(R.id.apshare, true);}
                m_activityInterface.showAPShareStopBtn();
                if (!getShareInfo().isAPShareStartFG()) {
                    m_activityInterface.moveBackground();
                }
            });

            // Once sending begins, both pending request states are reset.
            if (getAPShareInfo().isAPShareReqSend()) {
                getAPShareInfo().initRequestSendStatus();
            }
            if (getAPShareInfo().isAPShareReqReceive()) {
                getAPShareInfo().initRequestRecStatus();
            }
        }
    }



    private void onReceiveAPShareFreeMessage(int freeMsgID, String fromID, String fromName) {
        switch (freeMsgID) {
            case 10019:
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_fm_as_start_req, fromID), false);
                // 10019 is an incoming start request. While another is pending it is answered with
                // 10022; otherwise a sender starts a timer, the request is recorded, 10020 is sent
                // back, and the dialog is posted.
                if (getAPShareInfo().isAPShareReqReceive()) {
                    m_activityInterface.sendFreeMessage(10022, fromID);
                } else {
                    m_apShareSender = new APShareSender(this);
                    m_apShareSender.startTimer();
                    getAPShareInfo().setRequestRecState(freeMsgID, fromID);
                    m_activityInterface.sendFreeMessage(10020, fromID);

                    new Handler(Looper.getMainLooper()).post(() -> m_activityInterface.showAPShareRequest(fromName));
                }
                break;

            case 10021:
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_fm_as_permit_start_req, fromID), false);
                // 10021 records the permission and answers with 10004, which makes the other side
                // start its capture service.
                getAPShareInfo().setRequestSendState(freeMsgID, fromID);
                if (null != m_activityInterface) {
                    m_activityInterface.sendFreeMessage(10004, fromID);
                }
                break;
            case 10022:
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_fm_as_refuse_start_req, fromID), false);
                // 10022 resets the sent request and shows a rejection notification.
                getAPShareInfo().initRequestSendStatus();
                if (m_activityInterface != null) {
                    m_activityInterface.dispNotification(AppModule.getStrings(R.string.menu_btn_ap_share), AppModule.getStrings(R.string.ap_share_req_rejected, fromName),
                            "APShare", -1, 1);
                }
                break;
            case 10023:
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_fm_as_start_cancel_req, fromID), false);
                // 10023 withdraws a received request: the timer stops, the dialog hides and the
                // sender is dropped.
                m_apShareSender.cancelTimer();
                m_activityInterface.hideAPShareRequest();
                getAPShareInfo().initRequestRecStatus();
                m_apShareSender = null;
                break;
            case 10020:
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_fm_as_waiting_start_req), false);
                getAPShareInfo().setRequestSendState(freeMsgID, fromID);
                break;
            case 10004:
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_fm_as_force_stop_req, fromID), false);
                // 10004 registers the callback and starts the capture service, whose start
                // callback begins sending.
                CaptureScreenService.setCallBack(this);
                m_activityInterface.startAppService(new Intent(AppModule.getContext(), CaptureScreenService.class), CaptureScreenService.class.getName(), true);
                break;
            case 10024:
                LogFileManager.writeLogFile(2, AppModule.getStrings(R.string.log_recv_fm_as_stop_req, fromID), false);
                if (getAPShareInfo().isAPShareSend()) {
                    stopAPShare();
                }
                break;
            default:
        }
    }

    private void stopAPShare() {
        // The send flag is cleared before capture stops, and the sender is dropped before peers
        // are told.
        getAPShareInfo().setAPShareSend(false);
        m_apShareSender.stopCapture();
        m_apShareSender = null;
        m_activityInterface.stopAPShare(getUserInfo().getUserId(),getUserInfo().getUserName());

        // UI changes are posted to the main looper and skipped if the activity has since been
        // destroyed.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (m_activityInterface != null) {
                m_activityInterface.moveForeground();
                m_activityInterface.hideAPShareStopDialog();
                if (!getShareInfo().isAvailableApShare()) {
                    m_activityInterface.setScreenMenuIconVisibility(R.id.apshare, false);
                }
            }
        });
    }

    private void cancelAPShareReq() {
        // Answers the requester with 10022 before the request state is cleared, because the
        // requester id is read from that state.
        m_apShareSender.cancelTimer();
        m_activityInterface.sendFreeMessage(10022, getAPShareInfo().getRequesterId());
        getAPShareInfo().initRequestRecStatus();
        m_apShareSender = null;
    }

    private void selfCancelAPShareReq() {
        // Unlike cancelAPShareReq, this sends nothing to the requester; it only hides the request
        // dialog on the main thread.
        m_apShareSender.cancelTimer();
        new Handler(Looper.getMainLooper()).post(() -> m_activityInterface.hideAPShareRequest());
        getAPShareInfo().initRequestRecStatus();
        m_apShareSender = null;
    }
}
