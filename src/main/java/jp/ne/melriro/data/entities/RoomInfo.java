/*
 * Holds the current room's name, category, audio sampling rate, capacity, numeric and call-side
 * IDs, and the size and frame-rate limits for many-point video sharing. Callers fill the fields
 * through setters. The category and rate codes are read back through predicates and a text lookup.
 * resetForLogout restores the constructor defaults, including capacity -1 and limits of 160x128 at
 * 1.0 fps. destroy nulls the three String fields, after which getName and the call ID getters
 * return null until set again.
 */
package jp.ne.melriro.data.entities;

import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.R;

public class RoomInfo {
    private static final String TAG = RoomInfo.class.getSimpleName();

    /** ルーム名 */
    private String m_roomName;

    /** ルームのカテゴリ */
    private int m_roomCategory;

    /** ルームのサンプリングレート */
    private int m_roomSamplingRate;

    /** ルームの人数上限値 */
    private int m_roomCapacity;

    /** トップルームID */
    private int m_topRoomId;

    /** サブルームID */
    private int m_roomId;

    /** コール用トップルームID */
    private String m_callTopRoomId;

    /** コール用サブルームID */
    private String m_callRoomId;

    /** 多地点的映像共有の表示幅 */
    private int m_manyMtgLimitWidth;

    /** 多地点的映像共有の表示高さ */
    private int m_manyMtgLimitHeight;

    /** 多地点的映像共有のFPS */
    private double m_manyMtgLimitFps;

    /**
     * コンストラクタ.
     */
    public RoomInfo() {
        this.m_roomName = "";
        this.m_roomCategory = 0;
        this.m_roomSamplingRate = 0;
        // Capacity starts at -1 rather than 0, and resetForLogout restores the same -1.
        this.m_roomCapacity = -1;
        this.m_topRoomId = 0;
        this.m_roomId = 0;
        // The call IDs are Strings, kept apart from the int room IDs above, and start empty rather
        // than null.
        this.m_callTopRoomId = "";
        this.m_callRoomId = "";
        // The default limits for many-point video sharing are 160 by 128 at 1.0 fps, and
        // resetForLogout writes the same three values.
        this.m_manyMtgLimitWidth = 160;
        this.m_manyMtgLimitHeight = 128;
        this.m_manyMtgLimitFps = 1.0;
    }

    /*
     * ルーム名
     */

    public String getName() {
        return m_roomName;
    }

    public void setName(String roomName) {
        m_roomName = roomName;
    }

    /*
     * ルームのカテゴリ
     */

    public int getCategory() {
        return m_roomCategory;
    }

    /**
     * 通常ルームかどうかを判断する.
     * @return 通常ルームかどうか
     */
    public boolean isNormalRoom() {
        // Category codes are 0 for normal, 1 for seminar and 2 for many-point video. Any other
        // value makes all three predicates false, and the default 0 counts as normal.
        return m_roomCategory == 0;
    }

    /**
     * セミナールームかどうかを判断する.
     * @return セミナールームかどうか
     */
    public boolean isSeminarRoom() {
        return m_roomCategory == 1;
    }

    /**
     * 多地点的映像ルームかどうか
     * @return 多地点的映像入室ルームタイプ
     */
    public boolean isManyRoom() {
        return m_roomCategory == 2;
    }

    public void setCategory(int category) {
        m_roomCategory = category;
    }

    /*
     * ルームのサンプリングレート
     */

    public int getSamplingRate() {
        return m_roomSamplingRate;
    }

    public void setSamplingRate(int samplingRate) {
        m_roomSamplingRate = samplingRate;
    }

    /**
     * Maps the sampling-rate code to a string resource through AppModule.getStrings: 4 gives the
     * _32 resource, 3 gives _22, 2 gives _16 and 1 gives _11. Example: after setSamplingRate(3)
     * this returns the log_value_sampling_rate_22 text.
     */
    public String getSamplingRateText() {
        String rateText;
        switch (m_roomSamplingRate) {
        case 4:
            rateText = AppModule.getStrings(R.string.log_value_sampling_rate_32);
            break;

        case 3:
            rateText = AppModule.getStrings(R.string.log_value_sampling_rate_22);
            break;

        case 2:
            rateText = AppModule.getStrings(R.string.log_value_sampling_rate_16);
            break;

        case 1:
            rateText = AppModule.getStrings(R.string.log_value_sampling_rate_11);
            break;

        // The default branch covers 0, negative values and unknown codes, so an unset rate yields
        // the _8 text rather than an error.
        default:
            rateText = AppModule.getStrings(R.string.log_value_sampling_rate_8);
            break;
        }

        return rateText;
    }

    /*
     * ルームの人数上限値
     */

    public int getCapacity() {
        return m_roomCapacity;
    }

    public void setCapacity(int capacity) {
        m_roomCapacity = capacity;
    }

    /*
     * トップルームID
     */

    public int getTopRoomId() {
        return m_topRoomId;
    }

    public void setTopRoomId(int topRoomId) {
        m_topRoomId = topRoomId;
    }

    /*
     * サブルームID
     */

    public int getRoomId() {
        return m_roomId;
    }

    public void setRoomId(int roomId) {
        m_roomId = roomId;
    }

    /*
     * コール用トップルームID
     */

    public String getCallTopRoomId() {
        return m_callTopRoomId;
    }

    public void setCallTopRoomId(String callTopRoomId) {
        m_callTopRoomId = callTopRoomId;
    }

    /*
     * コール用サブルームID
     */

    public String getCallRoomId() {
        return m_callRoomId;
    }

    public void setCallRoomId(String callRoomId) {
        m_callRoomId = callRoomId;
    }

    /*
     * 多地点的映像共有の表示幅
     */

    public int getManyMtgLimitWidth() {
        return m_manyMtgLimitWidth;
    }

    public void setManyMtgLimitWidth(int limitWidth) {
        m_manyMtgLimitWidth = limitWidth;
    }

    /*
     * 多地点的映像共有の表示高さ
     */

    public int getManyMtgLimitHeight() {
        return m_manyMtgLimitHeight;
    }

    public void setManyMtgLimitHeight(int limitHeight) {
        m_manyMtgLimitHeight = limitHeight;
    }

    /*
     * 多地点的映像共有のFPS
     */

    public double getManyMtgLimitFps() {
        return m_manyMtgLimitFps;
    }

    public void setManyMtgLimitFps(double fps) {
        m_manyMtgLimitFps = fps;
    }
    /*----------------------------------------------------------------------------*
     * インターフェイス:
     *----------------------------------------------------------------------------*/
    /**
     * ログアウト時のリセット処理を行う.
     */
    public void resetForLogout() {
        // Restores every field to its constructor value, so the next login starts from the same
        // state as a fresh instance. The order of the assignments does not matter.
        m_roomName = "";
        m_topRoomId = 0;
        m_roomId = 0;
        m_callTopRoomId = "";
        m_callRoomId = "";
        m_roomCategory = 0;
        m_roomSamplingRate = 0;
        m_roomCapacity = -1;
        m_manyMtgLimitWidth = 160;
        m_manyMtgLimitHeight = 128;
        m_manyMtgLimitFps = 1.0;
    }

    /**
     * 保持する変数の値を全クリアする.
     */
    public void destroy() {
        // Only the String fields are cleared, and the numeric fields keep their values. Calling
        // resetForLogout afterwards puts empty strings back.
        m_roomName = null;
        m_callTopRoomId = null;
        m_callRoomId = null;
    }
}
