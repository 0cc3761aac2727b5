package jp.ne.melriro.presentation.controller;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;

import java.util.Map;

/**
 * Viewのアクセスインターフェース
 *
 */
public interface ActivityInterface {
    /**
     * Many methods here have the same name as in ActivityControllerInterface, some with the same
     * signature and some with a different one. Check both interfaces when changing either.
     */
    void switchScreen(int screenId);

    void switchPopupScreen(int popId);

    void closeScreen(int screenId, int finishCode);

    void changeCellItems(String cell, String value);

    void changeCellItems(String cell, boolean isEnable, boolean isChecked,
                         boolean isClickable);

    void changeCellClickable(String tag, boolean isClickable);

    void changeKeyBoardState(boolean hideKeyboard);

    int getLoginStatus();

    /**
     * The coordinates and sizes in the send methods are Java shorts, so callers must keep them
     * within -32768 to 32767.
     */
    boolean sendChangeSize(short left, short top, short right, short bottom);

    boolean sendShowRect(short x, short y, short width, short height,
                         int length, byte[] data);

    /**
     * キーフレームを強制的に送信させる
     */
    boolean sendKeyFrame(short left, short top, short right, short bottom);

    void changeCameraOpen(boolean cameraOpen, int cameraMode);

    void changeVideoMode(int mode);

    void showPopupWindow(int popId, boolean isL);

    void hidePopupWindow(boolean isOrientationOpp);

    void moveForeground();

    void moveBackground();

    void onConfigurationChangeBG(Configuration newConfig);

    boolean isScreenActive(int screenId);

    void showErrDialog(String msg);

    void onAudioInput(byte[] data);

    /**
     * This has a different parameter list from the controller-side onVideoInput. Instead of
     * frameRate, orientation and facing it takes the output size, fps, a bitmap, output and input
     * formats, and rotate and flip modes.
     */
    void onVideoInput(byte[] data, int width, int height, int outWidth, int outHeight, double fps, Bitmap bmp,
                      int outputFormat, int inputFormat, int rotateMode, int flipMode);

    void onAudioOutputChange(boolean isOutSpeaker);

    void onBluetoothStateChange(boolean isConnected);

    void onChangedFocusState(int focusState);

    void onCameraOff();

    void onDeviceShutDown();

    void showAudioResErrorDialog(String message);

    void lockOpMenuItem(String func);

    void unlockOpMenuItem(String func);

    void setScreenMenuIconVisibility(int menuId, boolean isVisible);

    void dispNotification(String title, String message, String dialogInfo, int badge, int accessCode);

    void hideNotification(int accesscode);

    /**
     * This takes a ClipData, whereas the controller-side saveClipboard takes a label and a text.
     */
    void saveClipboard(ClipData clip);

    void dispToastForUsb(String message);

    void showCameraDialog(String message);

    void dismissCameraDialog();

    void hideKeyBoard(View view);

    boolean isConnectingNetwork();

    void sendFreeMessage(int command, String toUserId);

    boolean isMeSupportFunc(String func);

    void onConnectUsbDevice(String deviceName);

    void onDisconnectUsbDevice();

    void dispToastFailSetCameraCaptureSetting(String message);

    void startAppService(Intent intent, String targetServiceName, boolean startForeground);

    boolean isPermissionEnable(String perm);

    String getSupportedCameraId(String cameraId);

    boolean hasFloatingPermission();

    void showAPShareFloatingDialog();

    boolean startAPShare(short width, short height, short left, short top, short right, short bottom, String userId,
                         String userName, String ownerId, String ownerName);

    void stopAPShare(String userId, String userName);

    void showAPShareRequest(String requesterName);

    void hideAPShareRequest();

    void showAPShareStopBtn();

    void sendAPShareCommand(int command, String extendName);

    void moveAPShareBtn(int offsetX, int offsetY);

    void showAPShareStopDialog();

    void hideAPShareStopDialog();

    boolean isAPShareReceive();

    /**
     * There are two launchCollaborationApp overloads. This one takes an action map and the key of
     * the URL to open and returns nothing; the Intent overload returns a boolean.
     */
    void launchCollaborationApp(Map<String, String> action, String key);

    void dispToast(String toastMsg, int duration, int gravity);

    void hideInfoDialog();

    boolean launchCollaborationApp(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);

    void registerAppReceiver(BroadcastReceiver myReceiver, IntentFilter filter);

    void unregisterAppReceiver(BroadcastReceiver myReceiver);

    String writeLog(int logLv, String message);

    String getParam(String key);

    boolean setParam(String key, String value);

    void setUrl(String url);

    void stopAppService(Intent intent, String targetServiceName);

    void setScreenLandscapeLock(boolean lock);
}
