/*
 * A fragment that shows a remote application's shared screen and keeps the sending terminal in
 * step with its own lifecycle. onCreateView builds an APShareView from the stored share record; on
 * first show it announces the rectangle mode, and afterwards it asks for a key frame. onResume
 * sends a restart command plus a key-frame request, onPause sends a stop command while receiving,
 * and hold callbacks recolour the background. Incoming pixel and resize data reach the view
 * through apShareRect and apShareResize, which do nothing once the view is gone.
 */
package jp.ne.melriro.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.ne.melriro.data.entities.APShareRecInfo;
import jp.ne.melriro.presentation.fragment.BaseFragment;

/**
 * Relies on m_context, s_infoAccessor and m_maInterface from BaseFragment for the shared-screen
 * state and the command channel.
 */
public class APShareFragment extends BaseFragment {

    /**
     * Null until onCreateView starts sharing successfully, and again after onDestroyView; every
     * method that uses it checks for null first.
     */
    private APShareView m_apShareView = null;


    MainActivity    m_mainActivity = null;

    //------------------------------
    //  Class Override
    //------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host is not a MainActivity.
        m_mainActivity = (MainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The plain base layout is returned without a share view if there is no record or sharing
        // fails to start.
        View view = inflater.inflate(R.layout.fragment_base, container, false);

        LinearLayout layout = view.findViewById(R.id.frag_base_linear);

        APShareRecInfo  apShareRecInfo = s_infoAccessor.getAPShareRecInfo();
        if (apShareRecInfo == null) {
            return view;
        }

        //AP共有描画ビューの生成
        m_apShareView = new APShareView(m_context, this, s_infoAccessor);
        m_apShareView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The record supplies the desktop size and the application rectangle the view needs before
        // it can draw.
        if (!m_apShareView.apShareStart(apShareRecInfo.getDeskTopWidth(), apShareRecInfo.getDeskTopHeight(), apShareRecInfo.getApplicationRect())) {
            //AP共有が開始出来ない場合はnullに戻す
            m_apShareView = null;
            return view;
        }

        layout.addView(m_apShareView);

        // The background is set from the current call state because hold callbacks only fire on
        // later changes.
        if (s_infoAccessor.getCallInfo().isHold()) {
            //通話が保留中の場合、濃いグレーで塗りつぶす
            m_apShareView.setBackgroundColor(Color.DKGRAY);
        } else {
            //通話中の場合、グレーで塗りつぶす
            m_apShareView.setBackgroundColor(Color.GRAY);
        }

        // sendStartPermit runs before the mode check below because it can change the mode from -1
        // or 3 to 2, which is what turns scaling on.
        if (apShareRecInfo.isFirstShow()) {
            //AP共有開始
            sendStartPermit(apShareRecInfo);
            // Clearing the flag means a rebuilt view, such as after returning to this fragment,
            // takes the key-frame branch instead of re-announcing the mode.
            apShareRecInfo.setFirstShow(false);

            //キーフレーム＋拡大縮小モード
            if (apShareRecInfo.getShowRectMode() == 2) {
                //スケール機能の有効化
                m_apShareView.m_minScale = 0.4f;
                m_apShareView.m_maxScale = 6.0f;
            }
        } else {
            //キーフレーム要求送信
            sendKeyFrameRequest();
        }

        dispStatus();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The restart command is sent before the key-frame request so the terminal resumes sending
        // before being asked for a full frame.
        if (m_maInterface != null) {
            //AP共有リスタートコマンドを送信
            m_maInterface.sendAPShareCommand(8231, "");

            sendKeyFrameRequest();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop is only sent while the share is still being received, so no stop follows a share
        // that has already ended.
        if (m_maInterface != null && s_infoAccessor.getAPShareInfo().isAPShareReceive()) {
            //AP共有ストップコマンドを送信
            m_maInterface.sendAPShareCommand(8232, "");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view is released here so that late pixel or resize calls find null and return.
        if (m_apShareView != null) {
            m_apShareView.destroy();
            m_apShareView = null;
        }
    }

    @Override
    public void onCallHold() {
        //通話保留時のイベント通知

        if (m_apShareView != null) {
            //通話保留時の背景は暗めのグレーとする
            m_apShareView.setBackgroundColor(Color.DKGRAY);
        }
    }

    @Override
    public void onCallHoldRelease() {
        //通話保留解除時のイベント通知

        if (m_apShareView != null) {
            //通話解除時の背景はグレーとする
            m_apShareView.setBackgroundColor(Color.GRAY);
        }
    }

    /**
     * Rectangle updates that arrive while no view exists are logged and dropped.
     */
    void apShareRect(short x0, short y0, short x1, short y1, int[] pixels, int attr) {
        if (m_apShareView == null) {
            Logger.e("APShareFragment", "apShareRect(): m_apShareView is null.");
            return;
        }

        m_apShareView.apShareRect(x0, y0, x1, y1, pixels, attr);
    }

    /**
     * Resize requests are silently ignored when no view exists.
     */
    void apShareResize(short width, short height, short kx256, short ky256) {
        if (m_apShareView != null) {
            m_apShareView.apShareResize(width, height, kx256, ky256);
        }
    }

    // AP共有コマンドを送信
    void sendStartPermit(APShareRecInfo apShareRecInfo) {

        // The method returns without sending if the activity, the command channel or the record is
        // missing.
        if (m_mainActivity == null
                || m_maInterface == null
                || apShareRecInfo == null) {
            return;
        }

        // The mode is -1 (unset), 0 or 2 as this method uses them: -1 becomes 0 on Wi-Fi and 2
        // otherwise, 3 becomes 2, and any other value returns without sending; for example, unset
        // on mobile sends 2.
        if (apShareRecInfo.getShowRectMode() == -1) {
            //未設定の場合は自動的に矩形モードを選ぶ
            if (apShareRecInfo.isWiFi()) {
                //Wifiの場合はキーフレームモードを選ぶ
                apShareRecInfo.setShowRectMode(0);
            } else {
                //回線が圧迫されるモバイルの場合は、キーフレーム＋拡大縮小モード
                apShareRecInfo.setShowRectMode(2);
            }
        } else if (apShareRecInfo.getShowRectMode() == 3) {
            //キーフレーム＋拡大縮小モードに移行
            apShareRecInfo.setShowRectMode(2);
        } else {
            //それ以外のモードでは通知しない
            return;
        }

        //ターミナルに対して矩形モード通知
        m_maInterface.sendAPShareCommand(apShareRecInfo.getShowRectMode(), "");
    }

    // AP共有コマンドを送信
    void sendKeyFrameRequest() {

        // The value 1 is the command code this fragment uses for a key-frame request.
        if (m_maInterface != null) {
            //ターミナルに対してキーフレーム要求
            m_maInterface.sendAPShareCommand(1, "");
        }
    }

    // 状態ステータスを更新する
    void dispStatus() {

        // Only asks the channel to refresh its status icon; does nothing when the channel is null.
        if (m_maInterface != null) {
            //ステータスアイコンの状態更新
            m_maInterface.apShareDispStatus();
        }

    }

    // ステータス参照用
    APShareRecInfo getAPShareRecInfo() {

        // Returns null when the accessor is not available, so callers must check for null.
        if (s_infoAccessor == null) {
            return null;
        }

        return s_infoAccessor.getAPShareRecInfo();
    }
}
