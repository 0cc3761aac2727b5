package jp.ne.melriro.domain.model;

import java.util.ArrayList;
import java.util.Map;

import jp.ne.melriro.presentation.fragment.LogListFrag;

/**
 * Model of the log list screen: the list adapter, whether the list (not a file) is shown and
 * whether select mode is on.
 */
public class LogListModel extends BaseFragmentModel {

    private static final String TAG = LogListModel.class.getSimpleName();

    private LogListFrag.LogListAdapter m_logListAdapter;
    private boolean m_isDisplayLogList;
    private boolean m_isModeSelect;

    public LogListModel() {
        reset();
    }

    /**
     * 初期状態に戻す
     */
    public void reset() {
        m_logListAdapter = null;
        m_isDisplayLogList = true;
        m_isModeSelect = false;
    }

    public LogListFrag.LogListAdapter getLogListAdapter() {
        return m_logListAdapter;
    }

    public void setLogListAdapter(LogListFrag.LogListAdapter adapter) {
        m_logListAdapter = adapter;
    }

    public boolean isDisplayLogList() {
        return m_isDisplayLogList;
    }

    public void setDisplayLogList(boolean isDisplayLogList) {
        m_isDisplayLogList = isDisplayLogList;
    }

    public boolean isModeSelect() {
        return m_isModeSelect;
    }

    public void setModeSelect(boolean isModeSelect) {
        m_isModeSelect = isModeSelect;
    }

    /**
     * リストを入れ替えて更新する
     *
     * @param list         ログファイル情報のリスト
     * @param isSelectMode 選択モード
     * @param isSelect     全項目の選択状態
     */
    public void updateLogListAdapter(ArrayList<Map<String, String>> list, boolean isSelectMode, boolean isSelect) {
        m_logListAdapter.setLogList(list);
        updateLogListAdapter(isSelectMode, isSelect);
    }

    /**
     * 選択モードと全項目の選択状態を更新する
     *
     * @param isSelectMode 選択モード
     * @param isSelect     全項目の選択状態
     */
    public void updateLogListAdapter(boolean isSelectMode, boolean isSelect) {
        m_logListAdapter.setSelectMode(isSelectMode);
        m_logListAdapter.setSelectAll(isSelect);
        m_logListAdapter.notifyDataSetChanged();
    }

    /**
     * 選択モードを更新し、指定項目の選択状態を反転する
     *
     * @param isSelectMode 選択モード
     * @param isChange     false:反転しない(連打)
     * @param position     位置
     */
    public void updateLogListAdapter(boolean isSelectMode, boolean isChange, int position) {
        m_logListAdapter.setSelectMode(isSelectMode);
        if (isChange) {
            m_logListAdapter.setSelect(position, !m_logListAdapter.isSelect(position));
        }
        m_logListAdapter.notifyDataSetChanged();
    }
}
