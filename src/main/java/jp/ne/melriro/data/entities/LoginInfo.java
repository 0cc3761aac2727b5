/*
 * Keeps login and connection state as separate boolean flags plus a map of URL-scheme query
 * parameters, all starting false or null. Callers set each flag directly, and the class enforces
 * no order or consistency between them. getCameraIdParam is the one derived value: it reads the
 * camtype entry of the launch map, but only when the camera starts on and USB scan mode is off.
 * resetForLogout clears every flag and empties and drops the map, while destroy only empties and
 * drops the map.
 */
package jp.ne.melriro.data.entities;

import java.util.Map;

public class LoginInfo {
    private static final String TAG = LoginInfo.class.getSimpleName();

    /** ログイン済みフラグ */
    private boolean m_isEnter;

    /** ログイン要求中フラグ */
    private boolean m_isLoggingIn;

    /** 切断状態 */
    private boolean m_isDisconnected;

    /** 再接続状態 */
    private boolean m_isReConnecting;

    /** 遷移前ルームへの再入室リザーブフラグ */
    private boolean m_reserveReEntry;

    /** スキームログインフラグ */
    private boolean m_isSchemeLogin;

    /** バックグラウンドからの復帰フラグ */
    private boolean m_resumeByScheme;

    /** URLスキームのクエリストリング格納用マップ */
    private Map<String, String> m_launchParam;

    /** インカム.動画像の初期状態 */
    private boolean m_isCameraInitOn;

    /** 暫定：インカムのUSBカメラ判定 */
    private boolean m_isUsbCamScanMode;

    /**
     * コンストラクタ.
     */
    public LoginInfo() {
        this.m_isEnter = false;
        this.m_isLoggingIn = false;
        this.m_isDisconnected = false;
        this.m_isReConnecting = false;
        this.m_reserveReEntry = false;
        this.m_isSchemeLogin = false;
        this.m_resumeByScheme = false;
        // There are no launch parameters until setLaunchParam is called, and getCameraIdParam
        // checks for this null.
        this.m_launchParam = null;

        // USBカメラ判定
        this.m_isCameraInitOn = false;
        this.m_isUsbCamScanMode = false;
    }

    /*
     * 入室状態
     */

    public boolean isEnter() {
        return m_isEnter;
    }

    public void setEnter(boolean enter) {
        m_isEnter = enter;
    }

    /*
     * ログイン要求中フラグ
     */

    public boolean isLoggingIn() {
        return m_isLoggingIn;
    }

    public void setLoggingIn(boolean logging) {
        m_isLoggingIn = logging;
    }

    /*
     * 切断フラグ
     */

    public boolean isDisconnected() {
        return m_isDisconnected;
    }

    public void setDisconnected(boolean isDisconnected) {
        m_isDisconnected = isDisconnected;
    }

    /*
     * 再接続フラグ
     */

    public boolean isReConnecting() {
        return m_isReConnecting;
    }

    public void setReConnecting(boolean isReConnecting) {
        m_isReConnecting = isReConnecting;
    }

    /*
     * 再入室リザーブフラグ
     */

    public boolean isReserveReEntry() {
        return m_reserveReEntry;
    }

    public void setReserveReEntry(boolean reserveReEntry) {
        m_reserveReEntry = reserveReEntry;
    }

    /*
     * スキームログインフラグ
     */

    public boolean isSchemeLogin() {
        return m_isSchemeLogin;
    }

    public void setSchemeLogin(boolean schemeLogin) {
        m_isSchemeLogin = schemeLogin;
    }

    /*
     * バックグラウンドからの復帰フラグ
     */

    public boolean isResumeByScheme() {
        return m_resumeByScheme;
    }

    public void setResumeByScheme(boolean resumeByScheme) {
        m_resumeByScheme = resumeByScheme;
    }

    /*
     * URLスキームのクエリストリング格納用マップ
     */

    public Map<String, String> getLaunchParam() {
        // Returns the stored map itself, so changes by the caller show here. It is null before
        // setLaunchParam and after destroy or resetForLogout.
        return m_launchParam;
    }

    public void setLaunchParam(Map<String, String> launchParam) {
        // The map is kept by reference, not copied. destroy and resetForLogout call clear() on it,
        // which also empties the caller's map if the caller still holds it.
        m_launchParam = launchParam;
    }


    /*
     * インカム：カメラ状態
     */
    public boolean isCameraInitOn() {
        return m_isCameraInitOn;
    }

    public void setCameraInitOn(boolean isCameraOn) {
        m_isCameraInitOn = isCameraOn;
    }

    public boolean isUsbCamScanMode() {
        return m_isUsbCamScanMode;
    }

    public void setUsbCamScanMode(boolean isUsbCamScanMode) {
        m_isUsbCamScanMode = isUsbCamScanMode;
    }

    /*
     * 動画像の制御
     */
    public String getCameraIdParam() {
        // Stays null unless every condition below holds. Example: with the camera initially on,
        // scan mode off and camtype=front the result is "1", and with camtype=back it is "0". Any
        // other value, a missing key or a null map gives null.
        String deviceIdValue = null;

        // USB scan mode suppresses the camtype choice even when the camera starts on.
        if (m_isCameraInitOn && !m_isUsbCamScanMode) {
            if (m_launchParam != null) {
                String camParam =
                        m_launchParam.get("camtype");

                if (camParam != null) {
                    // The comparison is case-sensitive, so "Front" or "BACK" give null.
                    if ("front".equals(camParam)) {
                        deviceIdValue = "1";
                    } else if ("back".equals(camParam)) {
                        deviceIdValue = "0";
                    }
                }
            }
        }

        return deviceIdValue;
    }

    /*----------------------------------------------------------------------------*
     * インターフェイス:
     *----------------------------------------------------------------------------*/
    /**
     * 保持する変数の値を全クリアする.
     */
    public void destroy() {
        // The null check lets this run when the map was never set or was already cleared. The
        // flags keep their values, unlike in resetForLogout.
        if (m_launchParam != null) {
            m_launchParam.clear();
            m_launchParam = null;
        }
    }

    /*----------------------------------------------------------------------------*
     * インターフェイス:
     *----------------------------------------------------------------------------*/
    /**
     * ログアウト時のリセット処理を行う.
     */
    public void resetForLogout() {
        m_isEnter = false;
        m_isLoggingIn = false;
        m_isDisconnected = false;
        m_isReConnecting = false;
        m_reserveReEntry = false;
        m_isSchemeLogin = false;
        m_resumeByScheme = false;
        m_isCameraInitOn = false;
        m_isUsbCamScanMode = false;

        // The map is emptied before it is dropped, matching destroy, so a caller that shares the
        // map sees it cleared too.
        if (m_launchParam != null) {
            m_launchParam.clear();
            m_launchParam = null;
        }
    }

}
