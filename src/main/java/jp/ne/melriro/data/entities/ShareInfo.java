/*
 * Parses the room text given at entry into an ordered key to value map, once, in the constructor.
 * Feature questions are then answered by map lookups: mode keys are read as on/off through
 * isModeOn and admin tool keys as integers through getAdminToolValue. The doc share and operation
 * right flags live outside the map and change only through their own methods. Only the constructor
 * writes the map, but getRoomInfo hands out the live map, so callers can still change it.
 */
package jp.ne.melriro.data.entities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 入室時にログインページから渡されるルーム情報(KEY=VALUE の行)を保持するインスタンス.
 */
public class ShareInfo {
    private static final String TAG = ShareInfo.class.getSimpleName();

    /** ルーム情報(行の順) */
    private LinkedHashMap<String, String> m_roomInfo;

    /** 資料共有の開始状態 */
    private boolean m_isStartedDocShare;

    /** 操作権 */
    private boolean m_isOperationRight;

    /**
     * コンストラクタ.
     * @param roomInformation KEY=VALUE を1行ずつ並べた文字列 ("=" の無い行は読み飛ばす)
     */
    public ShareInfo(String roomInformation) {
        this.m_roomInfo = new LinkedHashMap<String, String>();
        this.m_isStartedDocShare = false;
        this.m_isOperationRight = false;

        // With null input the map stays empty, so every mode getter returns false and every admin
        // tool getter returns -1.
        if (roomInformation == null) {
            return;
        }
        // Splits on CRLF, CR or LF; listing "\r\n" first makes a CRLF pair split once rather than
        // leave an empty piece between.
        for (String line : roomInformation.split("\r\n|\r|\n")) {
            int pos = line.indexOf('=');
            // pos > 0 skips lines with no "=" and lines that start with "=" (empty key); the split
            // is at the first "=", so "A=B=C" gives key "A" and value "B=C".
            if (pos > 0) {
                // Both sides are trimmed, so " MODE_X = 1 " stores "MODE_X" and "1"; a repeated
                // key replaces the value but keeps its first place in the order.
                m_roomInfo.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
            }
        }
    }

    /*
     * ルーム情報
     */

    public String getCommonIncInfo(String key, String def) {
        // def is returned only for an absent key; a key present with an empty value returns "".
        String value = m_roomInfo.get(key);
        return value != null ? value : def;
    }

    public Map<String, String> getRoomInfo() {
        return m_roomInfo;
    }

    /**
     * "1" または "true" を有効とみなす.
     */
    private boolean isModeOn(String key) {
        String value = m_roomInfo.get(key);
        // "1" must match exactly while "true" matches in any case: "TRUE" is on, "yes" or "2" is
        // off, and a missing key (null) is off.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * 管理者ツールの設定値(Define の配列の添字). 未設定は -1.
     */
    private int getAdminToolValue(String key) {
        String value = m_roomInfo.get(key);
        // A missing or empty value gives -1 and "3" gives 3; text that is not an integer throws
        // NumberFormatException.
        return value == null || value.isEmpty() ? -1 : Integer.parseInt(value);
    }

    /*
     * 機能の利用可否
     */

    public boolean isAvailableApShare() {
        return isModeOn("MODE_AVAILABLE_AP_SHARE");
    }

    public boolean isAvailableApShareRequire() {
        return isModeOn("MODE_AVAILABLE_AP_SHARE_REQUIRE");
    }

    public boolean isAvailableManyMtgApShare() {
        return isModeOn("MODE_AVAILABLE_MANY_MTG_AP_SHARE");
    }

    public boolean isAPShareNoLimitFrameRate() {
        return isModeOn("MODE_AP_SHARE_NO_LIMIT_FRAME_RATE");
    }

    public boolean isAPShareStartFG() {
        return isModeOn("MODE_AP_SHARE_START_FG");
    }

    public boolean isAvailableDocShareDrawAll() {
        return isModeOn("MODE_AVAILABLE_DOC_SHARE_DRAW_ALL");
    }

    public boolean isAvailableHDMode() {
        return isModeOn("MODE_AVAILABLE_HD_MODE");
    }

    public boolean isAvailableHighResolution() {
        return isModeOn("MODE_AVAILABLE_HIGH_RESOLUTION");
    }

    public boolean isAvailableQuestion() {
        return isModeOn("MODE_AVAILABLE_QUESTION");
    }

    public boolean isAvailableWebinarMode() {
        return isModeOn("MODE_AVAILABLE_WEBINAR_MODE");
    }

    public boolean isWebinarOneTimeUserNameHide() {
        return isModeOn("MODE_WEBINAR_ONE_TIME_USER_NAME_HIDE");
    }

    public boolean isSettingDefMaxFlag() {
        return isModeOn("MODE_SETTING_DEF_MAX_FLAG");
    }

    public boolean isSettingDefParamValid() {
        return isModeOn("MODE_SETTING_DEF_PARAM_VALID");
    }

    public boolean isSupportedRotation() {
        return isModeOn("MODE_SMARTPHONE_DISPLAY_ROTATABLE");
    }

    public boolean isSupportedSamplingRate() {
        return isModeOn("MODE_SUPPORTED_SAMPLING_RATE");
    }

    public boolean isSupportedTunneling() {
        return isModeOn("MODE_SUPPORTED_TUNNELING");
    }

    public boolean isSupportedHW() {
        return isModeOn("MODE_SUPPORTED_HW");
    }

    /*
     * 管理者ツールの既定値・上限値
     */

    public int getAdminToolDefFrameRate() {
        return getAdminToolValue("DEF_FRAMERATE");
    }

    public int getAdminToolDefFrameRateMax() {
        return getAdminToolValue("DEF_FRAMERATE_MAX");
    }

    public int getAdminToolDefVideoSize() {
        return getAdminToolValue("DEF_VIDEOSIZE");
    }

    public int getAdminToolDefVideoSizeMax() {
        return getAdminToolValue("DEF_VIDEOSIZE_MAX");
    }

    /*
     * 資料共有の開始状態
     */

    public boolean isStartedDocShare() {
        return m_isStartedDocShare;
    }

    public void initDocShareData() {
        m_isStartedDocShare = false;
    }

    /*
     * 操作権
     */

    public boolean isOperationRight() {
        return m_isOperationRight;
    }

    public void setOperationRightStat(boolean isOperationRight) {
        // Only the flag changes; the room map is not touched.
        m_isOperationRight = isOperationRight;
    }
}
