/*
 * Listens for call-state changes through TelephonyManager, logs each change and passes it to one
 * TelephonyInterface. A ReentrantLock serves as a flag, not as a guard around shared data. RINGING
 * sets m_isPhoneCall and takes the lock, and a later OFFHOOK or IDLE releases it. While the lock
 * is held, setPhoneCall ignores outside writes, so the state from ringing wins. Calls go in this
 * order: construct, startListen, stopListen, then term, which clears every field and so must come
 * last.
 */
package jp.ne.melriro.data.monitor;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.concurrent.locks.ReentrantLock;

import jp.ne.melriro.data.repository.LogFileManager;
import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.R;

/**
 * 電話の着呼状態を受信、通知するクラス
 */
public class TelephonyMonitor extends PhoneStateListener {

    /** インタフェース. */
    private TelephonyInterface m_telInterface;
    /** テレフォニーマネージャ. */
    private TelephonyManager m_tm;
    /** 着信中かどうか. */
    private boolean m_isPhoneCall;
    /** ロックオブジェクト. */
    private ReentrantLock m_telLock;

    /** インタフェース定義. */
    public interface TelephonyInterface {
        /**
         * 電話呼び出しの状態が変更されたときコールされる。
         * 状態遷移は次の通り：<br/>
         *   IDLE→OFFHOOK：着信ないし発信時に遷移<br/>
         *   IDLE→RINGING→OFFHOOK：着信方向に応答時に遷移<br/>
         *   OFFHOOK→IDLE：着信ないし終話時に遷移<br/>
         *   RINGING→IDLE：呼び出し中に応答しないまま呼び出し音が終っときに遷移<br/>
         * @param state 更新された呼び出しの状態(TelephonyManager.CALL_STATE_*を使う。)
         */
        void onChangedPhoneState(int state);
    }

    /**
     * コンストラクタ.
     * @param listener コールバック.
     */
    public TelephonyMonitor(TelephonyInterface listener) {
        // The manager comes from the application context held by AppModule, not from the caller.
        m_tm = (TelephonyManager)AppModule.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        m_isPhoneCall = false;
        m_telInterface = listener;
        m_telLock = new ReentrantLock();
    }

    /** 終了時クリーンアップ. */
    public void term() {
        m_tm = null;
        m_telInterface = null;
        m_isPhoneCall = false;
        m_telLock = null;
    }

    /**
     * TelephonyManagerを参照する.
     * @return TelephonyManager
     */
    public TelephonyManager getTelephonyManager() {
        return m_tm;
    }

    /**
     * 電話着呼状態の監視を開始する.
     */
    public void startListen() {
        // Registers this object for call-state events only; they then arrive through
        // onCallStateChanged.
        m_tm.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
        LogFileManager.writeLogFile(
                2,
                AppModule.getStrings(R.string.log_start_call_status_monitor), false);
    }

    /**
     * 電話着呼状態の監視を停止する.
     */
    public void stopListen() {
        // LISTEN_NONE unregisters this object from all events.
        m_tm.listen(this, PhoneStateListener.LISTEN_NONE);
        LogFileManager.writeLogFile(
                2,
                AppModule.getStrings(R.string.log_stop_call_status_monitor), false);
    }

    /**
     * 電話着呼状態を返す.
     * @return 着呼状態 true(着呼中)・false(非着呼中)
     */
    public boolean isPhoneCall() {
        return m_isPhoneCall;
    }

    /**
     * 電話着呼状態をセットする。
     * 電話着呼状態の変更の優先権は、着呼状態変化通知のメソッドが取得する。
     * @param flag 状態 true(着呼中)・false(非着呼中)
     */
    public void setPhoneCall(boolean flag) {
        // isLocked is true while any thread holds the lock, from a RINGING event until the next
        // OFFHOOK or IDLE. For example, RINGING sets the flag to true and locks, so
        // setPhoneCall(false) is then ignored. After OFFHOOK unlocks, setPhoneCall(false) takes
        // effect.
        if (!m_telLock.isLocked()) {
            m_isPhoneCall = flag;
        }
    }

    /**
     * 電話呼び出しの状態が変更されたときコールされる。
     * 状態遷移は次の通り：<br/>
     *   IDLE→OFFHOOK：着信ないし発信時に遷移<br/>
     *   IDLE→RINGING→OFFHOOK：着信方向に応答時に遷移<br/>
     *   OFFHOOK→IDLE：着信ないし終話時に遷移<br/>
     *   RINGING→IDLE：呼び出し中に応答しないまま呼び出し音が終っときに遷移<br/>
     * @param state 更新された呼び出しの状態(TelephonyManager.CALL_STATE_*を使う。)
     * @param incomingNumber 変更を意味した契約者の電話番号
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        // The incoming number goes no further; only the state is handled.
        phoneCallEvent(state);
    }

    /**
     * 着信・発信の状態遷移を通知する.
     * @param state コールの状態
     */
    private void phoneCallEvent(int state) {
        // Every state is logged before it is dispatched, unknown values included.
        LogFileManager.writeLogFile(
                2,
                AppModule.getStrings(R.string.log_phone_call_event, state), false);

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: {
                // 終話、IDLE状態へ
                if (m_telLock.isLocked()) {
                    // Released only when held, because ReentrantLock.unlock throws
                    // IllegalMonitorStateException if the calling thread does not hold it.
                    // m_isPhoneCall is left unchanged here, so it stays true until setPhoneCall
                    // resets it.
                    m_telLock.unlock();
                }
                m_telInterface.onChangedPhoneState(state);
                break;
            }
            case TelephonyManager.CALL_STATE_OFFHOOK: {
                // 着信して通話中 or 発信して通話中
                if (m_telLock.isLocked()) {
                    // 着信のとき、RINGING状態からオフフック状態へ
                    m_telLock.unlock();
                }
                m_telInterface.onChangedPhoneState(state);
                break;
            }
            case TelephonyManager.CALL_STATE_RINGING: {
                // 着信中
                if (!m_telLock.isLocked()) {
                    // The lock is taken once for each ringing episode; a repeated RINGING while
                    // still locked changes nothing but is still forwarded.
                    m_isPhoneCall = true;
                    m_telLock.lock();
                }
                m_telInterface.onChangedPhoneState(state);
                break;
            }
            default: {
                // States outside the three known ones are forwarded unchanged, with no change to
                // the lock or the flag.
                m_telInterface.onChangedPhoneState(state);
                break;
            }
        }
    }
}
