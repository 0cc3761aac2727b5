/*
 * Backs the log settings screen. When the view is created it pushes three things to the fragment
 * through FragmentInterface: the log switch state, a "count / max" text and a "size / 10" text.
 * Afterwards it turns switch changes, clicks and dialog results into LogFileManager calls. onClick
 * and onCheckedChanged do nothing until the inherited m_acInterface is set. onDestroy clears the
 * model and drops the fragment reference.
 */
package jp.ne.melriro.presentation.controller;

import android.os.Bundle;

import jp.ne.melriro.data.repository.LogFileManager;
import jp.ne.melriro.domain.model.LogSettingModel;

public class LogSettingController extends BaseFragmentController<LogSettingModel> {
	private static final String TAG = LogSettingController.class.getSimpleName();

	public interface FragmentInterface {
		void switchLogEnable(boolean isChecked);
		void updateCellItems(String key, String value);
		void showSaveLogCountDialog(String max);
	}

	/**
	 * Set once in the constructor and cleared in onDestroy, so fragment callbacks are only valid
	 * between the two.
	 */
	private FragmentInterface m_fragmentInterface;

	//--------------------------------------------------------------------------------
	public LogSettingController(FragmentInterface fragmentInterface) {
		
		m_model = new LogSettingModel();
		m_fragmentInterface = fragmentInterface;
	}
	//--------------------------------------------------------------------------------
	public void onCreateView(Bundle savedInstanceState) {
		m_fragmentInterface.switchLogEnable(LogFileManager.isLogEnable());
		// The "log_num" cell shows the current file count against the configured limit, for
		// example "3 / 5".
		m_fragmentInterface.updateCellItems("log_num", LogFileManager.getLogFileCount() + " / " + LogFileManager.getLogFileCountMax());
        // The total size is shown against a fixed 10; only the count limit can be changed on this
        // screen.
        m_fragmentInterface.updateCellItems("log_size", LogFileManager.getLogFileTotalSize() + " / 10");
	}
	public void onDestroy() {
		m_model.reset();

		// After this, onClickDialog would dereference null, so dialog results must not arrive
		// after onDestroy.
		m_fragmentInterface = null;

		super.onDestroy();
	}
	//--------------------------------------------------------------------------------
	public void onClick(String type) {
		// Clicks are ignored until the activity controller interface is attached, including the
		// dialog-opening click.
		if (m_acInterface == null) {
			return;
		}
		switch (type) {
			case "log_save_count":
				// The dialog opens with the current limit, so the user edits from the stored
				// value.
				m_fragmentInterface.showSaveLogCountDialog(LogFileManager.getLogFileCountMax());
				break;
			case "back":
				m_acInterface.switchPopupScreen(114);
				break;
		}
	}
	//--------------------------------------------------------------------------------
	public void onCheckedChanged(String type, boolean isChecked) {
		// Same guard as onClick: a switch toggled before attachment does not change the logging
		// setting.
		if (m_acInterface == null) {
			return;
		}
		if ("log".equals(type)) {
			LogFileManager.setLogEnable(isChecked);
		}
	}
	//--------------------------------------------------------------------------------
	public void onClickDialog(String value) {
		// The limit is stored first and then read back, so the cell shows what LogFileManager kept
		// rather than the raw dialog value.
		LogFileManager.setLogFileCountMax(value);
		m_fragmentInterface.updateCellItems("log_num", LogFileManager.getLogFileCount() + " / " + LogFileManager.getLogFileCountMax());
	}
}
