/*
 * Receives head-mounted display broadcasts and routes them to the HMDInterface given at
 * construction. Voice command broadcasts are split by bit masks from HMDDefine: operations go to
 * receiveHMDVoiceCommand, and the two known control error codes produce a toast and a log entry.
 * Dominant eye broadcasts only update a stored field. Broadcasts with any other action are
 * ignored.
 */
package jp.ne.melriro.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import jp.ne.melriro.data.repository.LogFileManager;

public class HMDReceiver extends BroadcastReceiver {

	//メンバ
	private Context m_context;

	//メンバ
	private HMDInterface m_hmdInterface;

	///メンバ:HMD利き目設定
	int m_hmdEyeSetting = 0;

	//コンストラクタ
	public HMDReceiver(Context context, HMDInterface hmdInterface) {
		// The context is kept for string lookups in onReceiveControl, so it must remain valid
		// while the receiver is registered.
		m_context = context;
		m_hmdInterface = hmdInterface;
	}

	//broadcastイベント処理
	@Override
	public void onReceive(Context context, Intent intent) {
		// Returns early for every action other than the two handled ones, so the branches below
		// only see known broadcasts.
		if (HMDDefine.VOICE_ACTION_INDICATION.equals(intent.getAction())) {
			//ボイスコマンド処理
		} else if(HMDDefine.CHANGE_DOMINANT_EYE.equals(intent.getAction())){
			//利き目変更intent処理
		}else{
			//登録していないIntentは処理しない
			return;
		}

		//ボイスコマンド処理
		if(HMDDefine.CHANGE_DOMINANT_EYE.equals(intent.getAction())){
			// Only stores the value; nothing in this class reads it afterwards.
			m_hmdEyeSetting = intent.getIntExtra(HMDDefine.CHANGE_EYE, 0);
		} else if(HMDDefine.VOICE_ACTION_INDICATION.equals(intent.getAction())) {
			// A missing extra gives 0, which passes the filter test and is forwarded to the
			// interface as operation 0.
			short sCommand = intent.getShortExtra(HMDDefine.VOICE_COMMAND, (short) 0);
			if((sCommand & HMDDefine.VOICE_COMMAND_FILTER) == 0){
				onReceiveOperation(sCommand & HMDDefine.VOICE_COMMAND_FILTER_OPERATION);
			} else {
				// A short with its top bit set turns negative and is sign-extended when widened to
				// int; the 0x7FFF mask drops those extended bits so the switch sees a positive
				// code.
				onReceiveControl(sCommand & HMDDefine.VOICE_COMMAND_FILTER_CONTROL);
			}

		}

	}

	//コントロールコマンドの受信
	//@param voiceCommandId:int型 引数
	private void onReceiveControl(int voiceCommandId){
		// Codes other than the two error values are silently ignored.
		switch(voiceCommandId){
			case HMDDefine.VOICE_CONTROL_START_ERROR:
				// ボイスコマンドの割り当て数超過
				m_hmdInterface.dispToast(m_context.getString(R.string.hmd_voice_command_err_failed_start), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
				LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_hmd_voice_cmd_err_failed_start), false);
				break;
			case HMDDefine.VOICE_CONTROL_END_ERROR:
				// ボイスコマンドの割り当て解除のエラー
				m_hmdInterface.dispToast(m_context.getString(R.string.hmd_voice_command_err_failed_stop), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
				LogFileManager.writeLogFile(0, AppModule.getStrings(R.string.log_hmd_voice_cmd_err_failed_stop), false);
				break;
		}

	}

	//コマンドの受信
	//@param voiceCommandId:int型 引数
	private void onReceiveOperation(int voiceCommandId){
		//HMDからインテントで受け取った内容をメインアクティビティに送る.
		m_hmdInterface.receiveHMDVoiceCommand(voiceCommandId);
	}

	//インターフェースクラス
	//メインアクティビティへ送るメソッドの外形を定義する.
	public interface HMDInterface {
		/**
		 * Called on the broadcast thread with the operation-masked command ID.
		 */
		public void receiveHMDVoiceCommand(int voiceCommandId);
		public void dispToast(String message, int duration, int gravity);
	}

}
