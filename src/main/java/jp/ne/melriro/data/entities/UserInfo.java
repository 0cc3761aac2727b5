/*
 * Holds the signed-in user's id, name and password, the room owner's id and a speech right flag,
 * all starting as "" or false. Ownership is worked out by comparing the owner id with the user id
 * instead of being stored. resetForLogout clears everything, resetForReconnect clears only the
 * owner and the speech right, and destroy takes the logout path.
 */
package jp.ne.melriro.data.entities;

/**
 * 自ユーザーの情報を保持するインスタンス.
 */
public class UserInfo {
    private static final String TAG = UserInfo.class.getSimpleName();

    /** ユーザーID */
    private String m_userId;

    /** ユーザー名 */
    private String m_userName;

    /** パスワード */
    private String m_password;

    /** オーナー(議長)のユーザーID. 不在は空文字 */
    private String m_ownerId;

    /** 発言権 */
    private boolean m_hasSpeechRight;

    /**
     * コンストラクタ.
     */
    public UserInfo() {
        this.m_userId = "";
        this.m_userName = "";
        this.m_password = "";
        this.m_ownerId = "";
        this.m_hasSpeechRight = false;
    }

    /*
     * ユーザーID
     */

    public String getUserId() {
        return m_userId;
    }

    public void setUserId(String userId) {
        m_userId = userId;
    }

    public boolean isMyId(String id) {
        // A null argument gives false, but setUserId(null) would make this call throw, since
        // equals is called on the field.
        return m_userId.equals(id);
    }

    /*
     * ユーザー名
     */

    public String getUserName() {
        return m_userName;
    }

    public void setUserName(String userName) {
        m_userName = userName;
    }

    /**
     * 使い捨て利用ユーザーかどうか (名前が "/" で始まる).
     */
    public boolean isOneTimeUser() {
        // "/guest" counts as one-time and "guest/" does not; a null name gives false instead of
        // throwing.
        return m_userName != null && m_userName.startsWith("/");
    }

    /*
     * パスワード
     */

    public void setPassword(String password) {
        m_password = password;
    }

    /*
     * オーナー
     */

    public String getOwnerId() {
        return m_ownerId;
    }

    public void setOwnerId(String ownerId) {
        m_ownerId = ownerId;
    }

    public boolean isOwner() {
        // The empty check comes first so that with no owner set and an empty user id, "" matching
        // "" does not report ownership.
        return !m_ownerId.isEmpty() && m_ownerId.equals(m_userId);
    }

    /**
     * セミナールームのメインユーザー(オーナー)かどうか.
     */
    public boolean isMainUser() {
        // Gives the same result as isOwner.
        return isOwner();
    }

    /*
     * 発言権
     */

    public boolean hasSpeechRight() {
        return m_hasSpeechRight;
    }

    /**
     * 多地点的映像ルームでの発言権.
     */
    public boolean hasSpeechRightMany() {
        // Reads the same flag as hasSpeechRight, so setSpeechRight changes both results.
        return m_hasSpeechRight;
    }

    public void setSpeechRight(boolean hasSpeechRight) {
        m_hasSpeechRight = hasSpeechRight;
    }

    /*----------------------------------------------------------------------------*
     * インターフェイス:
     *----------------------------------------------------------------------------*/
    /**
     * ログアウト時のリセット処理を行う.
     */
    public void resetForLogout() {
        m_userId = "";
        m_userName = "";
        m_password = "";
        m_ownerId = "";
        m_hasSpeechRight = false;
    }

    /**
     * 再接続時のリセット処理を行う. ユーザーID・名前・パスワードは再入室に使うため残す.
     */
    public void resetForReconnect() {
        m_ownerId = "";
        m_hasSpeechRight = false;
    }

    /**
     * 保持する変数の値を全クリアする.
     */
    public void destroy() {
        // Same as logout, so every field goes back to "" or false.
        resetForLogout();
    }
}
