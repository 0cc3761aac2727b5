/*
 * Holds two pieces of call state, the other party's user type and a meeting hold flag, as plain
 * fields behind getters and setters. resetForLogout puts both back to their constructor values
 * (type 0, not held), while destroy changes nothing.
 */
package jp.ne.melriro.data.entities;

/**
 * コール関連の情報を保持するインスタンス.
 */
public class CallInfo {
    private static final String TAG = CallInfo.class.getSimpleName();

    /** 会話相手のユーザータイプ */
    private int m_callUserType;

    /** ミーティングの保留フラグ */
    private boolean m_isCallHold;

    /**
     * コンストラクタ.
     */
    public CallInfo() {
        this.m_callUserType = 0;
        this.m_isCallHold = false;
    }

    /*
     * ユーザータイプ
     */

    public int getUserType() {
        return m_callUserType;
    }

    public boolean isCustomer() {
        // A user type of 2 counts as a customer. The default 0 does not, so this stays false until
        // setUserType(2) is called.
        return m_callUserType == 2;
    }

    public void setUserType(int userType) {
        m_callUserType = userType;
    }

    /*
     * ミーティングの保留フラグ
     */

    public boolean isHold() {
        return m_isCallHold;
    }

    public void setHold(boolean hold) {
        m_isCallHold = hold;
    }

    /*----------------------------------------------------------------------------*
     * インターフェイス:
     *----------------------------------------------------------------------------*/
    /**
     * ログアウト時のリセット処理を行う.
     */
    public void resetForLogout() {
        m_callUserType = 0;
        m_isCallHold = false;
    }

    /**
     * 保持する変数の値を全クリアする.
     */
    public void destroy() {
    }
}
