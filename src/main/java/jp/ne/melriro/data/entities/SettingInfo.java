/*
 * Holds camera and video settings: send and receive switches stored through AppModule preferences,
 * a light flag, and per-model maps of white balance, exposure and white balance modes. The
 * constructor reads the "camera" and "video" keys of the "Pref" store and writes "true" for any
 * key not yet present, so both switches default to on. The setters change only the in-memory
 * values, not the stored preferences. resetForLogout turns the light off and leaves everything
 * else as it is.
 */
package jp.ne.melriro.data.entities;

import java.util.HashMap;
import java.util.Map;

import jp.ne.melriro.mobile.AppModule;

public class SettingInfo {
    private static final String TAG = SettingInfo.class.getSimpleName();

    /** カメラの送信設定 */
    private boolean m_isSelfViewOn;

    /** 動画像の受信設定 */
    private boolean m_isRemoteViewOn;

    /** ライトの点灯状態 */
    private boolean m_isLightOn;

    /** 自動ホワイトバランス値 */
    private HashMap<String, Integer> m_whiteBalance;

    /** 自動露出値 */
    private HashMap<String, Integer> m_exposure;

    /** ホワイトバランス情報 <modelName, <wbMode, whiteBalanceDefine> > */
    private HashMap<String, Map<Integer, String>> m_whiteBalanceModeMap;

    /**
     * コンストラクタ
     */
    public SettingInfo() {
        // 動画像の送信設定
        String userPref = AppModule.prefReader("Pref",
                                               "camera");
        // A missing preference means the key was never written. The switch defaults to on, and
        // "true" is stored so later instances read the same value.
        if (null == userPref) {
            m_isSelfViewOn = true;
            AppModule.prefWriter("Pref",
                                 "camera",
                                 "true");
        } else {
            // Boolean.valueOf returns true only for "true" in any letter case, so any other stored
            // text gives false.
            m_isSelfViewOn = Boolean.valueOf(userPref);
        }

        // 動画像の受信設定
        userPref = AppModule.prefReader("Pref",
                                        "video");
        if (null == userPref) {
            m_isRemoteViewOn = true;
            AppModule.prefWriter("Pref",
                                 "video",
                                 "true");
        } else {
            m_isRemoteViewOn = Boolean.valueOf(userPref);
        }

        // The maps keyed by model name start empty, so their getters return null for a model that
        // was never set.
        m_whiteBalance = new HashMap<String, Integer>();
        m_exposure = new HashMap<String, Integer>();
        m_whiteBalanceModeMap = new HashMap<String, Map<Integer, String>>();
    }

    /*
     * カメラの送信設定
     */
    public boolean isSelfViewOn() {
        return m_isSelfViewOn;
    }

    public void setSelfViewOn(boolean selfViewOn) {
        m_isSelfViewOn = selfViewOn;
    }

    /*
     * 動画像の受信設定
     */
    public boolean isRemoteViewOn() {
        return m_isRemoteViewOn;
    }

    public void setRemoteViewOn(boolean remoteViewOn) {
        m_isRemoteViewOn = remoteViewOn;
    }

    /*
     * ライトの点灯状態
     */
    public boolean isLightOn() {
        // Not set in the constructor, so it starts at the Java default of false.
        return m_isLightOn;
    }

    public void setLightOn(boolean flag) {
        m_isLightOn = flag;
    }

    /*----------------------------------------------------------------------------*
     * インターフェイス:
     *----------------------------------------------------------------------------*/
    /**
     * ログアウト時のリセット処理を行う.
     */
    public void resetForLogout() {
        // フラッシュのOFF
        m_isLightOn = false;
    }

    /**
     * Returns null, not 0, when nothing is stored for the model. Unboxing that null into an int
     * throws NullPointerException.
     */
    public Integer getWhiteBalance(String modelName) {
        return m_whiteBalance.get(modelName);
    }

    public void setWhiteBalance(String modelName, int value) {
        m_whiteBalance.put(modelName, value);
    }

    public Integer getExposure(String modelName) {
        return m_exposure.get(modelName);
    }

    public void setExposure(String modelName, int value) {
        m_exposure.put(modelName, value);
    }

    /**
     * Replaces any map already stored for this model. The map is kept by reference, not copied.
     */
    public void setWhiteBalanceModeMap(String modelName,
                                       Map<Integer, String> mode) {
        m_whiteBalanceModeMap.put(modelName, mode);
    }

    public Map<Integer, String> getWhiteBalanceModeMap(String modelName) {
        return m_whiteBalanceModeMap.get(modelName);
    }

    /**
     * 保持する変数の値を全クリアする.
     */
    public void destroy() {
    }
}
