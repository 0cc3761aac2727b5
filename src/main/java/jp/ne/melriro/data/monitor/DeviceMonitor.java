/*
 * Watches the device's thermal status through PowerManager, writes each known status to the log
 * file and forwards the four most serious levels to one listener. addThermalStatusListener stores
 * the listener and registers this object with the system. removeThermalStatusListener unregisters
 * it and clears the listener. The listener field is written by the caller and read on the system's
 * callback thread, and every callback checks it for null first.
 */
package jp.ne.melriro.data.monitor;

import android.content.Context;
import android.os.PowerManager;

import jp.ne.melriro.data.repository.LogFileManager;
import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.R;

/**
 * デバイスの状態を監視するクラス
 */
public class DeviceMonitor implements PowerManager.OnThermalStatusChangedListener {
    /** クラス名. */
    private static final String TAG = DeviceMonitor.class.getSimpleName();

    /** 端末の熱状態変化の通知先リスナー. */
    private ThermalStatusListener m_thermalStateListener = null;
    /**
     * Only SEVERE and above reach this interface; NONE, LIGHT and MODERATE are logged but not
     * forwarded.
     */
    public interface ThermalStatusListener {
        /** 熱状態が SEVERE になったときコールされる。 */
        void onThermalStateSevere();
        /** 熱状態が CRITICAL になったときコールされる。 */
        void onThermalStateCritical();
        /** 熱状態が EMERGENCY になったときコールされる。 */
        void onThermalStateEmergency();
        /** 熱状態が SHUTDOWN になったときコールされる。 */
        void onThermalStateShutdown();
    }

    /**
     * 端末の熱状態を監視するためのリスナー登録。
     * @param context アプリケーションのコンテキスト.
     * @param listener 登録するリスナー.
     */
    public void addThermalStatusListener(Context context, ThermalStatusListener listener) {
        // The listener is stored before registering, so a callback that arrives right after
        // registration already finds it; a second call replaces the previous listener.
        m_thermalStateListener = listener;
        // If no PowerManager is returned, the listener is kept but no status changes will arrive.
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            pm.addThermalStatusListener(this);
        }
    }

    /**
     * 端末の熱状態を監視するためのリスナー登録解除。
     * @param context アプリケーションのコンテキスト.
     */
    public void removeThermalStatusListener(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            pm.removeThermalStatusListener(this);
        }
        // Cleared after unregistering, so a callback still in flight finds null and only writes
        // the log entry.
        m_thermalStateListener = null;
    }

    /**
     * 本メソッドは、非 UI スレッドで呼び出されます。
     * This method is called on a non-UI thread.
     *
     * @param status 変化後の熱状態 (PowerManager.THERMAL_STATUS_*)
     */
    @Override
    public void onThermalStatusChanged(int status) {
        // Stays null for any status value the switch does not list, and that skips the log write
        // at the end.
        String thermalStateStr = null;

        // For example, THERMAL_STATUS_CRITICAL looks up the critical label, calls
        // onThermalStateCritical on this non-UI thread, and then logs that label.
        switch(status) {
            case PowerManager.THERMAL_STATUS_NONE:
                thermalStateStr = AppModule.getStrings(R.string.log_device_thermal_state_none);
                break;
            case PowerManager.THERMAL_STATUS_LIGHT:
                thermalStateStr = AppModule.getStrings(R.string.log_device_thermal_state_light);
                break;
            case PowerManager.THERMAL_STATUS_MODERATE:
                thermalStateStr = AppModule.getStrings(R.string.log_device_thermal_state_moderate);
                break;
            case PowerManager.THERMAL_STATUS_SEVERE:
                thermalStateStr = AppModule.getStrings(R.string.log_device_thermal_state_severe);
                // The listener runs before the log entry is written, so a slow listener delays the
                // log.
                if (m_thermalStateListener != null) {
                    m_thermalStateListener.onThermalStateSevere();
                }
                break;
            case PowerManager.THERMAL_STATUS_CRITICAL:
                thermalStateStr = AppModule.getStrings(R.string.log_device_thermal_state_critical);
                if (m_thermalStateListener != null) {
                    m_thermalStateListener.onThermalStateCritical();
                }
                break;
            case PowerManager.THERMAL_STATUS_EMERGENCY:
                thermalStateStr = AppModule.getStrings(R.string.log_device_thermal_state_emergency);
                if (m_thermalStateListener != null) {
                    m_thermalStateListener.onThermalStateEmergency();
                }
                break;
            case PowerManager.THERMAL_STATUS_SHUTDOWN:
                thermalStateStr = AppModule.getStrings(R.string.log_device_thermal_state_shutdown);
                if (m_thermalStateListener != null) {
                    m_thermalStateListener.onThermalStateShutdown();
                }
                break;
        }

        if (thermalStateStr != null) {
            // The status label is formatted into the log_device_thermal_state message before it is
            // written.
            LogFileManager.writeLogFile(
                    2,
                    AppModule.getStrings(R.string.log_device_thermal_state, thermalStateStr), false);
        }
    }
}
