/*
 * Receives broadcasts and passes two of them to the listener given at construction. A device
 * shutdown calls onDeviceShutDown. The custom action "ACTION_APP_CONF_CHANGE" calls
 * onConfigurationChangeBG with the Configuration carried in the intent.
 */
package jp.ne.melriro.data.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * バックグラウンド状態を監視するクラス.
 */
public class BackgroundReceiver extends BroadcastReceiver {
    /** コールバック. */
    private BackgroundListener m_listener;

    /** コールバック用インタフェース定義. */
    public interface BackgroundListener {
        /** 端末が停止されたときコールされる。 */
        void onDeviceShutDown();
        /** スクリーンがオフになったときコールされる。 */
        void onScreenOff();
        /** アプリの Configuration 変更を通知する(バックグラウンド時). */
        void onConfigurationChangeBG(Configuration config);
    }

    /**
     * コンストラクタ.
     *
     * @param listener コールバック.
     */
    public BackgroundReceiver(BackgroundListener listener) {
        // The listener may be null; then onReceive ignores every broadcast.
        m_listener = listener;
    }

    /**
     * Receive the message.
     *
     * @param context the intent context
     * @param intent the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with no action are ignored, as is any action other than the two cases below,
        // which falls through the switch.
        if (m_listener != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case Intent.ACTION_SHUTDOWN:
                        m_listener.onDeviceShutDown();
                        break;
                    case "ACTION_APP_CONF_CHANGE":
                        // The Configuration is read from the extra "CONFIGURATION"; if the sender
                        // left that extra out, the listener receives null.
                        m_listener.onConfigurationChangeBG(intent.getParcelableExtra("CONFIGURATION"));
                        break;
                }
            }
        }
    }
}
