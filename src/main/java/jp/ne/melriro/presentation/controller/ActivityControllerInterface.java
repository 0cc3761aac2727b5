/*
 * Declares the calls a fragment controller makes back into the activity-level controller. These
 * cover screen and popup switching, keyboard and orientation control, audio, video and device
 * events, log and parameter access, and state queries such as network or login status.
 * BaseFragmentController keeps one in m_acInterface and clears it in onDestroy, so the controllers
 * check it for null before calling.
 */
package jp.ne.melriro.presentation.controller;

import android.content.Intent;
import android.view.View;

/**
 * ActivityControllerへのアクセス用インターフェース
 */
public interface ActivityControllerInterface {
    void switchScreen(int screenId);

    void switchPopupScreen(int popId);

    void changeKeyBoardState(boolean hideKeyboard);

    void onAudioInput(byte[] data);

    void onVideoInput(byte[] data, int width, int height, double frameRate, int orientation, int facing);

    void onAudioOutputChange(boolean isOutSpeaker);

    boolean isDisconnected();

    void onRestartFromCall(boolean isOffHook);

    int getSamplingRate();

    void onAudioInitError(String message);

    boolean isReconnecting();

    int getLoginStatus();

    void setUrl(String url);

    boolean isPermissionEnable(String permission);

    void setScreenLandscapeLock(boolean lock);

    void showPopupWindow(int popId, boolean isL);

    void hidePopupWindow(boolean landscape);

    String writeLog(int logLv, String message);

    String getParam(String key);

    boolean setParam(String key, String value);

    void saveClipboard(String label, String text);

    /**
     * ConnectionSetController passes its EditText here after copying the field's text into its
     * model.
     */
    void hideKeyBoard(View view);

    boolean isAppInTheBg();

    boolean canAPShareRequest(String requesteeId);

    boolean isPhoneCall();

    void onFailedSetWhiteBalance();

    void onFailedSetExposure();

    void onBluetoothStateChange(boolean isConnected);

    boolean isEnter();

    void onChangedFocusState(int focusState);

    /**
     * LogListController reads the result, and false makes it show the no-share-app alert.
     */
    boolean launchCollaborationApp(Intent intent);

    boolean isConnectingNetwork();

    boolean isSupportedSamplingRate();

    void saveCameraId(String id);
}
