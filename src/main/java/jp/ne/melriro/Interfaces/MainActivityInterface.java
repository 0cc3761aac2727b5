/*
 * Declares the calls a fragment makes on its host activity. These cover switching screens, setting
 * the URL, the keyboard, popups and toasts, sending messages and share commands, entering a room,
 * and changes to audio output, camera, frame rate, video size, exposure and white balance.
 */
package jp.ne.melriro.Interfaces;

import android.view.View;
import android.widget.EditText;

/**
 * フラグメントからMainActivityへのアクセスインターフェース
 * (BaseFragment.onAttach でホストから取得し m_maInterface に保持する).
 */
public interface MainActivityInterface {
    /**
     * screenId is a plain int; the implementing activity decides which values are valid.
     */
    void switchScreen(int screenId);

    void setUrl(String url);

    void hideKeyBoard(View view);

    void showKeyBoard(EditText editText, boolean isShow);

    void hidePopupWindow(boolean isOrientationOpp);

    /**
     * @param duration Toast の表示時間 (Toast.LENGTH_SHORT / LENGTH_LONG)
     */
    void dispToast(String toastMsg, int duration, int gravity);

    void sendMessage(String message);

    void apShareDispStatus();

    void sendAPShareCommand(int command, String extendName);

    /**
     * ログインページから入室する. url はログインページのURL、他はページが渡した値.
     */
    void enteringRoom(String url, String sessionId, int clientId, String userId, String loginId,
                      String nickName, int loginType, int roomLevelId, String roomInformation,
                      int roomId, String roomName, int roomKind, String enterMsg);

    void onChangeAudioOutput(boolean isSpeaker);

    void onChangeCameraType(int cameraType);

    void onChangeFrameRate(int frameRate);

    void onChangeVideoSizes(int width, int height);

    void settingNotify(int notifyId);

    void onChangeExposure(int exposure);

    void onChangeWhiteBalance(int whiteBalance);
}
