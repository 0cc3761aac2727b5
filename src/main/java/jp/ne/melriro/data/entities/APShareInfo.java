/*
 * Holds the app screen share state: one flag for sending, one for receiving, one outgoing and one
 * incoming share request (each a state number paired with the other side's id), and the current
 * sharer and operator. The constructor only calls reset, so every string starts as "" and every
 * flag and state as false or 0; destroy runs the same reset. Each request's state and id are
 * written together by its set method and cleared together by its init method.
 */
package jp.ne.melriro.data.entities;

/**
 * アプリ画面共有の送受信状態と共有申請の状態を保持するインスタンス.
 */
public class APShareInfo {
    private static final String TAG = APShareInfo.class.getSimpleName();

    /** 共有を送信中か */
    private boolean m_isAPShareSend;

    /** 共有を受信中か */
    private boolean m_isAPShareReceive;

    /** 送った共有申請の状態 (フリーメッセージID, 0 = 申請なし) と申請先ID */
    private int m_requestSendState;
    private String m_requesteeId;

    /** 受けた共有申請の状態 (フリーメッセージID, 0 = 申請なし) と申請元ID */
    private int m_requestRecState;
    private String m_requesterId;

    /** 共有者 */
    private String m_sharerId;
    private String m_sharerName;

    /** 操作者 */
    private String m_operatorId;
    private String m_operatorName;

    /**
     * コンストラクタ.
     */
    public APShareInfo() {
        // Running reset here keeps the id fields non-null from the start, so isRequesteeId and
        // isRequesterId can call equals on them right after construction.
        reset();
    }

    /*
     * 送受信状態
     */

    public boolean isAPShareSend() {
        return m_isAPShareSend;
    }

    public void setAPShareSend(boolean isSend) {
        m_isAPShareSend = isSend;
    }

    public boolean isAPShareReceive() {
        return m_isAPShareReceive;
    }

    public void setAPShareReceive(boolean isReceive) {
        m_isAPShareReceive = isReceive;
    }

    /**
     * 送信・受信のどちらかで共有が始まっているか.
     */
    public boolean isAPShareStarted() {
        // Both flags are set independently, so sending and receiving can be true at once; either
        // one is enough here.
        return m_isAPShareSend || m_isAPShareReceive;
    }

    /*
     * 送った共有申請
     */

    public boolean isAPShareReqSend() {
        // Any nonzero state counts as a pending request; its value is not inspected, so state 1
        // and state 5 both give true.
        return m_requestSendState != 0;
    }

    public boolean isRequesteeId(String id) {
        // A null argument gives false, but the field itself must not be null, which holds as long
        // as setRequestSendState is never given a null id.
        return m_requesteeId.equals(id);
    }

    /**
     * Passing state 0 makes isAPShareReqSend false while the id stays as given; use
     * initRequestSendStatus to clear both.
     */
    public void setRequestSendState(int state, String id) {
        m_requestSendState = state;
        m_requesteeId = id;
    }

    public void initRequestSendStatus() {
        m_requestSendState = 0;
        m_requesteeId = "";
    }

    /*
     * 受けた共有申請
     */

    public boolean isAPShareReqReceive() {
        return m_requestRecState != 0;
    }

    public boolean isRequesterId(String id) {
        return m_requesterId.equals(id);
    }

    public String getRequesterId() {
        return m_requesterId;
    }

    public void setRequestRecState(int state, String id) {
        m_requestRecState = state;
        m_requesterId = id;
    }

    public void initRequestRecStatus() {
        m_requestRecState = 0;
        m_requesterId = "";
    }

    /*
     * 共有者・操作者
     */

    public void setSharerInfo(String id, String name) {
        m_sharerId = id;
        m_sharerName = name;
    }

    public String getOperatorID() {
        return m_operatorId;
    }

    public void setOperatorInfo(String id, String name) {
        m_operatorId = id;
        m_operatorName = name;
    }

    /*----------------------------------------------------------------------------*
     * インターフェイス:
     *----------------------------------------------------------------------------*/
    /**
     * 全状態を初期値に戻す (ログアウト・再接続時).
     */
    public void reset() {
        m_isAPShareSend = false;
        m_isAPShareReceive = false;
        // The per-request init methods are reused so a full reset clears each state and id pair
        // the same way the single clears do.
        initRequestSendStatus();
        initRequestRecStatus();
        m_sharerId = "";
        m_sharerName = "";
        m_operatorId = "";
        m_operatorName = "";
    }

    /**
     * 保持する変数の値を全クリアする.
     */
    public void destroy() {
        // Same as reset, so the instance stays usable after destroy.
        reset();
    }
}
