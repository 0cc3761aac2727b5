/*
 * Passes calls from the login page's script into the app. Each @JavascriptInterface method posts
 * the call to a Handler on the main looper, and that Handler hands the same arguments, unchanged,
 * to the listener given at construction. Because posting is asynchronous, the script's call
 * returns before the listener runs. The listener sees the calls in the order they were posted.
 */
package jp.ne.melriro.Interfaces;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * ログインページのスクリプトから "AndroidObject" として呼ばれるブリッジ.
 * 呼び出しは WebView のバックグラウンドスレッドで来るため、メインスレッドでリスナに渡す.
 */
public class JSLoginInterface {
    private static final String TAG = JSLoginInterface.class.getSimpleName();

    private final LoginInterfaceListener m_listener;
    private final Handler m_mainHandler;

    /**
     * コンストラクタ.
     */
    public JSLoginInterface(LoginInterfaceListener listener) {
        this.m_listener = listener;
        // Bound to the main looper, so listener code runs on the UI thread and may touch views.
        this.m_mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 入室 (AndroidObject.enteringRoom(...)).
     * @param roomInformation ルーム情報 (KEY=VALUE を1行ずつ)
     */
    @JavascriptInterface
    public void enteringRoom(final String sessionId, final int clientId, final String userId,
                             final String loginId, final String nickName, final int loginType,
                             final int roomLevelId, final String roomInformation, final int roomId,
                             final String roomName, final int roomKind, final String enterMsg) {
        // The parameters are captured by the lambda; none is checked or converted before the
        // listener gets it.
        m_mainHandler.post(() -> m_listener.onEnteringRoom(sessionId, clientId, userId, loginId,
                nickName, loginType, roomLevelId, roomInformation, roomId, roomName, roomKind, enterMsg));
    }

    /**
     * 接続設定画面へ戻る (AndroidObject.connectionConfig()).
     */
    @JavascriptInterface
    public void connectionConfig() {
        m_mainHandler.post(() -> m_listener.onConnectionConfig());
    }

    /**
     * ログイン処理リスナ
     */
    public interface LoginInterfaceListener {
        void onEnteringRoom(String sessionId, int clientId, String userId, String loginId,
                            String nickName, int loginType, int roomLevelId, String roomInformation,
                            int roomId, String roomName, int roomKind, String enterMsg);

        void onConnectionConfig();
    }
}
