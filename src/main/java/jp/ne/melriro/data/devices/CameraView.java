package jp.ne.melriro.data.devices;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.List;
import java.util.Map;

import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.presentation.controller.ActivityControllerInterface;

/**
 * 内蔵カメラの窓口クラス.
 * Builds the CameraViewDummy (the TextureView that runs camera2), hands every call to it and
 * passes its frames and camera id back to the controller.
 */
public class CameraView {

    /** Result of openCamera: -2 permission, -1 failure, 0 opened, 10 disconnected, else a device error. */
    public interface OpenCameraCallback {
        void onResult(int result);
    }

    /** Result of startPreview: 0 ok, -1 failure. */
    public interface StartPreviewCallback {
        void onResult(int code);
    }

    private ActivityControllerInterface m_controller;
    private CameraViewDummy m_dummy;

    public CameraView(ActivityControllerInterface controller) {
        m_controller = controller;
        m_dummy = new CameraViewDummy(AppModule.getContext(), this);
    }

    /**
     * The TextureView to place on screen; the camera opens only once its surface is available.
     */
    public TextureView getView() {
        return m_dummy;
    }

    public void init() {
        m_dummy.init();
    }

    public void destroy() {
        m_dummy.destroy();
    }

    public void openCamera(String cameraId, OpenCameraCallback callback) {
        m_dummy.openCamera(cameraId, callback);
    }

    public void startPreview(StartPreviewCallback callback) {
        m_dummy.startPreview(callback);
    }

    public void closeCamera() {
        m_dummy.closeCamera();
    }

    public void setVideoSize(int width, int height) {
        m_dummy.setVideoSize(width, height);
    }

    public void changeVideoSize(int width, int height) {
        m_dummy.changeVideoSize(width, height);
    }

    public void setFrameRate(double frameRate) {
        m_dummy.setFrameRate(frameRate);
    }

    public boolean isSupportTorchMode() {
        return m_dummy.isSupportTorchMode();
    }

    public boolean setLightMode(boolean isOn) {
        return m_dummy.setLightMode(isOn);
    }

    public List<Point> makeVideoSizeList(int width, int height, String cameraId) {
        return m_dummy.makeVideoSizeList(width, height, cameraId);
    }

    public List<Integer> getWhiteBalanceList(String cameraId) {
        return m_dummy.getWhiteBalanceList(cameraId);
    }

    /**
     * Labels for the white balance modes the camera offers.
     */
    public Map<Integer, String> getWhiteBalanceModeMap(String cameraId) {
        return m_dummy.getWhiteBalanceModeMap(m_dummy.getWhiteBalanceList(cameraId));
    }

    public boolean setWhiteBalance(int value) {
        return m_dummy.setWhiteBalance(value);
    }

    public boolean setExposure(int value) {
        return m_dummy.setExposure(value);
    }

    public boolean hasFrontAndBackCam() {
        return m_dummy.hasFrontAndBackCam();
    }

    public String getSupportedCameraId(String cameraId) {
        return m_dummy.getSupportedCameraId(cameraId);
    }

    public String[] getCameraIdList() {
        return m_dummy.getCameraIdList();
    }

    public int getCameraFacing(String cameraId) {
        return m_dummy.getCameraFacing(cameraId);
    }

    /**
     * Null until the TextureView's surface exists.
     */
    public SurfaceTexture getTexture() {
        return m_dummy.getSurfaceTexture();
    }

    /**
     * Frame from the camera (NV21), passed on to the controller.
     */
    void onVideoInput(byte[] nv21, int width, int height, double frameRate, int orientation, int facing) {
        m_controller.onVideoInput(nv21, width, height, frameRate, orientation, facing);
    }

    /**
     * Called by the Dummy once it has chosen the camera; the controller stores its id.
     */
    void saveCameraId() {
        m_controller.saveCameraId(m_dummy.getCameraId());
    }
}
