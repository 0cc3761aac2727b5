/*
 * Reacts to system broadcasts for the main activity. A device shutdown is forwarded to
 * MainActivity. A connectivity change while the user has entered becomes either a network-changed
 * check or a re-entry. On Android 10 and later the choice uses AppModule's connection and Wi-Fi
 * checks; on earlier versions it reads the active NetworkInfo.
 */
package jp.ne.melriro.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import jp.ne.melriro.core.LiveOn;
import jp.ne.melriro.presentation.controller.InfoAccessor;

public class Receiver extends BroadcastReceiver {
    private MainActivity m_ma;
    private InfoAccessor m_infoAccessor;
    /**
     * Action string for connectivity changes, compared with the intent's action.
     */
    private static final String CONNECTIVITY_CHANGE="android.net.conn.CONNECTIVITY_CHANGE";

    public Receiver(MainActivity ma, InfoAccessor infoAccessor){
        m_ma=ma;
        m_infoAccessor = infoAccessor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Not exclusive with the check below; both are tested on every broadcast, though one
        // intent carries only one action.
        if(Intent.ACTION_SHUTDOWN.equals(intent.getAction())){
            m_ma.onDeviceShutDown();
        }

        // ネットワークが切り替わった時の処理
        if (CONNECTIVITY_CHANGE.equals(intent.getAction()) && m_infoAccessor.getLoginInfo().isEnter()) {
            // This branch is reached only while the login info says the user has entered;
            // otherwise connectivity changes are ignored.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = null;

            // Android 10以降の判定方法変更
            if(LiveOn.isSupportSdk(Build.VERSION_CODES.Q)) {
                if(AppModule.isConnectNetwork()) {
                    // A live connection is reported as "WIFI" or "mobile"; no connection triggers
                    // re-entry.
                    m_ma.checkNetworkChanged(AppModule.isWifiNetwork() ? "WIFI" : "mobile");
                }else{
                    m_ma.reEntry();
                }
            } else {
                if (cm != null) {
                    info = cm.getActiveNetworkInfo();
                }

                // A missing ConnectivityManager leaves info null, which also triggers re-entry; a
                // network that is present but not connected does nothing.
                if (info == null) {
                    m_ma.reEntry();
                } else if (info.isConnected()) {
                    String extraInfo = info.getExtraInfo();

                    // The network's extra info is passed when present; otherwise the same WIFI or
                    // mobile label as on newer versions is used.
                    if (TextUtils.isEmpty(extraInfo)) {
                        m_ma.checkNetworkChanged(AppModule.isWifiNetwork() ? "WIFI" : "mobile");
                    } else {
                        m_ma.checkNetworkChanged(extraInfo);
                    }
                }
            }
        }
    }
}
