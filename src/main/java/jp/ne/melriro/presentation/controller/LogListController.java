/*
 * Drives the log screen, which shows either the list of log files or the content of one file; the
 * model's display-list flag tracks which one is shown. In the list, select mode is entered by a
 * long press or the select menu item. It turns off swipe and lets the user pick files to delete or
 * share. Clicks, menu items and list events come from the fragment, update LogListModel and its
 * adapter, and are reflected through FragmentInterface. Listing, reading and deleting go through
 * LogFileManager, and sharing hands an ACTION_SEND_MULTIPLE intent to the activity controller.
 */
package jp.ne.melriro.presentation.controller;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import jp.ne.melriro.data.repository.LogFileManager;
import jp.ne.melriro.domain.model.LogListModel;
import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.Define;
import jp.ne.melriro.mobile.R;
import jp.ne.melriro.presentation.fragment.LogListFrag;

/**
 * ログリスト表示フラグメントのController
 */
public class LogListController extends BaseFragmentController<LogListModel> {
    private static final String TAG = LogListController.class.getSimpleName();
    private FragmentInterface m_fragmentInterface;

    public LogListController(FragmentInterface fragmentInterface) {
        m_model = new LogListModel();
        m_fragmentInterface = fragmentInterface;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        // On restore this returns at once, so the file list is read only on a fresh creation.
        if (savedInstanceState != null) return; // 状態復元時

        // The code treats a null list as a read failure: it shows an alert and hides the menu.
        ArrayList<Map<String, String>> logFileList = LogFileManager.getLogFileList(true);
        if (logFileList == null) {
            m_fragmentInterface.showAlertDialog(AppModule.getStrings(R.string.log_list_error_get_list));
            m_fragmentInterface.switchMenuVisibility(false);
        } else {
            m_model.updateLogListAdapter(logFileList, false, false);
            // The menu is visible only when at least one log file exists.
            m_fragmentInterface.switchMenuVisibility(logFileList.size() != 0);
        }
    }

    /**
     * フラグメント破棄時
     */
    @Override
    public void onDestroy() {
        m_model.reset();
        m_fragmentInterface = null;

        super.onDestroy();
    }

    /**
     * クリック時処理
     *
     * @param tag クリックされたボタン
     */
    public void onClick(String tag) {
        if (m_acInterface == null) return;

        switch (tag) {
            case "back":
                // Back unwinds one level at a time. It goes from a file's content to the list,
                // then out of select mode, and only then switches the popup screen.
                if (!m_model.isDisplayLogList()) {
                    m_model.setDisplayLogList(true);
                    // The list is re-read here only to detect a read failure for the alert. The
                    // result is not given to the adapter.
                    if (LogFileManager.getLogFileList(true) == null) {
                        m_fragmentInterface.showAlertDialog(AppModule.getStrings(R.string.log_list_error_get_list));
                    }
                    m_fragmentInterface.switchDisplayLogList();
                } else if (m_model.isModeSelect()) {
                    m_model.setModeSelect(false);
                    // Swipe is turned back on, since entering select mode turns it off.
                    m_model.getLogListAdapter().setSwipeEnable(true);

                    m_model.updateLogListAdapter(false, false);
                    m_fragmentInterface.switchMode(false, false);
                } else {
                    m_acInterface.switchPopupScreen(114);
                }
                break;
            case "menu":
                m_fragmentInterface.showMenuItems();
                break;
            case "select_all":
                // The same two flags go to updateLogListAdapter and switchMode, whose parameters
                // are named isSelectMode and isAll.
                m_model.updateLogListAdapter(true, true);
                m_fragmentInterface.switchMode(true, true);
                break;
            case "release":
                m_model.updateLogListAdapter(true, false);
                m_fragmentInterface.switchMode(true, false);
                break;
            case "delete":
                // Delete and share return without action when no file is selected.
                if (m_model.getLogListAdapter().getSelectFileNameList().size() == 0) {
                    return;
                }

                m_fragmentInterface.showDeleteLogFileDialog();
                break;
            case "share":
                if (m_model.getLogListAdapter().getSelectFileNameList().size() == 0) {
                    return;
                }

                launchShareApp(m_model.getLogListAdapter().getSelectFileNameList());
                break;
            default:
                break;
        }
    }

    /**
     * メニュー項目クリック時
     *
     * @param itemId クリックされたアイテム
     * @return true:処理済み
     */
    public boolean onMenuItemClick(int itemId) {
        if (m_acInterface == null) {
            return false;
        }

        switch (itemId) {
            case R.id.select:
                m_model.setModeSelect(true);
                m_model.getLogListAdapter().setSwipeEnable(false);
                m_model.updateLogListAdapter(true, false);
                m_fragmentInterface.switchMode(true, false);
                break;
            case R.id.share:
                ArrayList<String> list = new ArrayList<>();
                list.add(m_fragmentInterface.getDisplayLogFileName());
                launchShareApp(list);
                break;
            case R.id.copy:
                // Copies the displayed log text to the clipboard under the Define.COPY_TEXT label.
                m_acInterface.saveClipboard(Define.COPY_TEXT, m_fragmentInterface.getDisplayLogData());
                break;
        }

        return false;
    }

    /**
     * ログファイルの削除ボタンが押されたときの処理
     *
     * @param fileName ファイル名
     */
    public void onClickLogDeleteBtn(String fileName) {
        // Even after a failed delete, the list is reloaded so that it matches the folder.
        if (!LogFileManager.deleteLogFile(fileName)) {
            m_fragmentInterface.showAlertDialog(AppModule.getStrings(R.string.log_list_error_delete));
        }

        ArrayList<Map<String, String>> logFileList = LogFileManager.getLogFileList(true);
        m_model.updateLogListAdapter(logFileList, false, false);
        // null: the folder could not be read, and the list shows nothing.
        m_fragmentInterface.switchMenuVisibility(logFileList != null && logFileList.size() != 0);
    }

    /**
     * ログファイルの一括削除処理
     */
    public void onClickLogDeleteBtn() {
        // Every selected file is tried even after one fails, and a single alert is shown at the
        // end.
        boolean isSuc = true;
        for (String fileName : m_model.getLogListAdapter().getSelectFileNameList()) {
            if (!LogFileManager.deleteLogFile(fileName)) {
                isSuc = false;
            }
        }

        if (!isSuc) {
            m_fragmentInterface.showAlertDialog(AppModule.getStrings(R.string.log_list_error_delete));
        }

        ArrayList<Map<String, String>> logFileList = LogFileManager.getLogFileList(true);
        // An empty or unreadable folder leaves select mode, turns swipe back on and gives the
        // adapter an empty list instead of null.
        if (logFileList == null || logFileList.size() == 0) { // 表示ファイルがない場合
            m_model.setModeSelect(false);
            m_model.getLogListAdapter().setSwipeEnable(true);
            m_model.updateLogListAdapter(new ArrayList<Map<String, String>>(), false, false);
            m_fragmentInterface.switchMode(false, false);
            m_fragmentInterface.switchMenuVisibility(false);
        } else {
            // Otherwise the view stays in select mode and refreshes with the new list.
            m_model.updateLogListAdapter(logFileList, true, false);
        }
    }

    /**
     * 項目クリック時処理
     *
     * @param position    位置
     * @param fileName    ファイル情報
     * @param isFastClick 連打
     */
    public void onItemClick(int position, String fileName, boolean isFastClick) {
        // In select mode a tap only updates the item at position, passing the negated fast-click
        // flag. It never opens the file.
        if (m_model.isModeSelect()) {
            m_model.updateLogListAdapter(true, !isFastClick, position);
            return;
        }

        // The file view is marked as shown before reading. A null read result reloads the list and
        // raises an alert instead.
        m_model.setDisplayLogList(false);

        String data = LogFileManager.readLogFileData(fileName);
        if (data == null) {
            ArrayList<Map<String, String>> logFileList = LogFileManager.getLogFileList(true);
            m_model.updateLogListAdapter(logFileList, false, false);
            m_fragmentInterface.showAlertDialog(AppModule.getStrings(R.string.log_list_error_get_file));
            m_fragmentInterface.switchMenuVisibility(logFileList != null && logFileList.size() != 0);
        } else {
            m_fragmentInterface.switchDisplayLogFile(fileName, data);
        }
    }

    /**
     * 項目長押し時処理
     *
     * @param position    位置
     * @param isFastClick 連打
     */
    public void onItemLongClick(int position, boolean isFastClick) {
        if (m_model.isModeSelect()) {
            m_model.updateLogListAdapter(true, !isFastClick, position);
            return;
        }

        // A long press enters select mode. It refreshes the whole list unselected and then selects
        // the pressed item.
        m_model.setModeSelect(true);
        m_model.getLogListAdapter().setSwipeEnable(false);
        m_model.updateLogListAdapter(true, false);
        m_model.updateLogListAdapter(true, true, position);
        // The all flag is read from the adapter after the pressed item is selected.
        m_fragmentInterface.switchMode(true, m_model.getLogListAdapter().isSelectAll());
    }

    /**
     * リストアダプター取得
     */
    public LogListFrag.LogListAdapter getLogListAdapter() {
        return m_model.getLogListAdapter();
    }

    /**
     * リストアダプター設定
     */
    public void setLogListAdapter(LogListFrag.LogListAdapter adapter) {
        m_model.setLogListAdapter(adapter);
    }

    /**
     * シェアアプリ起動処理
     *
     * @param fileNameList ログファイル名リスト
     */
    private void launchShareApp(ArrayList<String> fileNameList) {
        if (m_acInterface == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // File names are turned into stream extras by LogFileManager.getLogFilePathList, so
        // several files go out in one intent.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, LogFileManager.getLogFilePathList(fileNameList));
        intent.setType("text/plain");
        // A false result from the activity controller shows the no-share-app alert.
        if (!m_acInterface.launchCollaborationApp(intent)) {
            m_fragmentInterface.showAlertDialog(AppModule.getStrings(R.string.log_list_no_share_app_msg));
        }
    }

    /**
     * フラグメント用インターフェース
     */
    public interface FragmentInterface {
        void switchDisplayLogList();

        void showDeleteLogFileDialog();

        void showDeleteLogFileDialog(String fileName);

        void showAlertDialog(String title);

        void switchDisplayLogFile(String fileName, String data);

        void showMenuItems();

        void switchMenuVisibility(boolean isVisible);

        void switchMode(boolean isSelectMode, boolean isAll);

        String getDisplayLogFileName();

        String getDisplayLogData();
    }
}
