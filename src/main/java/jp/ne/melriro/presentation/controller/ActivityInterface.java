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

    void changeCellItems(String cell, String url);

    void changeCellItems(String cell, boolean isShowCheck, boolean isEnable,
                         boolean isFavorite);

    void changeCellClickable(String tag, boolean isClickable);

    void changeKeyBoardState(boolean hideKeyboard);

    int getLoginStatus();

    /**
     * The ids, offsets and sizes in the send methods are Java shorts, so callers must keep them
     * within -32768 to 32767.
     */
    boolean sendChangeSize(short camNo, short id, short pSBld, short cdwdth);

    boolean sendShowRect(short camNo, short id, short offsetX, short offsetY,
                         int frmRt, byte[] data);

    /**
     * キーフレームを強制的に送信させる
     */
    boolean sendKeyFrame(short id, short offsetX, short offsetY, short FMBld);

    void changeCameraOpen(boolean cameraOpen, int meetingSeq);

    void changeVideoMode(int mode);

    void showPopupWindow(int popId, boolean isL);

    /**
     * This takes a single boolean, as in ActivityControllerInterface, but the parameter is named
     * isOrientationOpp here instead of landscape.
     */
    void hidePopupWindow(boolean isOrientationOpp);

    void moveForeground();

    void moveBackground();

    void onConfigurationChangeBG(Configuration newConfig);

    boolean isScreenActive(int screenId);

    void showErrDialog(String msg);

    void onAudioInput(byte[] data);

    /**
     * This has a different parameter list from the controller-side onVideoInput. It adds camera,
     * bps, bitmap, offsets, orientation and facedetect, and has no degree or format.
     */
    void onVideoInput(byte[] data, int width, int height, int mode, int camera, double bps, Bitmap bmp,
                      int offsetX, int offsetY, int orientation, int facedetect);

    void onAudioOutputChange(boolean isOutSpeaker);

    void onBluetoothStateChange(boolean bEnablePrev);

    void onChangedFocusState(int focusState);

    void onCameraOff();

    void onDeviceShutDown();

    void showAudioResErrorDialog(String dialogInfo);

    void lockOpMenuItem(String func);

    void unlockOpMenuItem(String func);

    void setScreenMenuIconVisibility(int menuId, boolean isVisible);

    void dispNotification(String title, String message, String dialogInfo, int badge, int accessCode);

    void hideNotification(int accesscode);

    /**
     * This takes a ClipData, whereas the controller-side saveClipboard takes a key and a text.
     */
    void saveClipboard(ClipData clip);

    void dispToastForUsb(String dialogInfo);

    void showCameraDialog(String cameraId);

    void dismissCameraDialog();

    void hideKeyBoard(View view);

    boolean isConnectingNetwork();

    void sendFreeMessage(int command, String msg);

    boolean isMeSupportFunc(String func);

    void onConnectUsbDevice(String vendorId);

    void onDisconnectUsbDevice();

    void dispToastFailSetCameraCaptureSetting(String dialogInfo);

    void startAppService(Intent intent, String targetServiceName, boolean startForeground);

    boolean isPermissionEnable(String perm);

    String getSupportedCameraId(String cameraId);

    boolean hasFloatingPermission();

    void showAPShareFloatingDialog();

    boolean startAPShare(short id, short arg1, short arg2, short left, short right, short i, String LicenseId,
                         String APKey, String AppID, String ExtendName);

    void stopAPShare(String errorCode, String errorMessage);

    void showAPShareRequest(String DisplayName);

    void hideAPShareRequest();

    void showAPShareStopBtn();

    void sendAPShareCommand(int retValue, String ExtendName);

    void moveAPShareBtn(int offsetX, int offsetY);

    void showAPShareStopDialog();

    void hideAPShareStopDialog();

    boolean isAPShareReceive();

    /**
     * There are two launchCollaborationApp overloads. This one takes an action map and an error
     * message and returns nothing; the Intent overload returns a boolean.
     */
    void launchCollaborationApp(Map<String, String> action, String errorMessage);

    void dispToast(String toastMgs, int width, int gravity);

    void hideInfoDialog();

    boolean launchCollaborationApp(Intent intent);

    void startActivityForResult(Intent intent, int screenId);

    void registerAppReceiver(BroadcastReceiver myReceiver, IntentFilter filter);

    void unregisterAppReceiver(BroadcastReceiver myReceiver);

    String writeLog(int logLv, String message);

    String getParam(String key);

    boolean setParam(String key, String value);

    void setUrl(String url);

    void stopAppService(Intent intent, String targetServiceName);

    void setScreenLandscapeLock(boolean lock);
}
