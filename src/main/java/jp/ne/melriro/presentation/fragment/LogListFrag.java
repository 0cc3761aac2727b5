/*
 * Builds, in code, a screen that lists log files and shows one file's text. Every user action goes
 * to a LogListController, which calls back through FragmentInterface to switch between the list
 * and the text, change the mode, show menus and open dialogs. onCreateView stacks a title bar, a
 * FrameLayout holding the list and a scrolling text view, and a bottom bar of delete and share
 * buttons used in select mode. It hands the adapter to the controller before calling the
 * controller's onCreateView. Button clicks reach the controller as the clicked view's tag string,
 * and list taps and long presses carry a fast-click flag taken from one shared timestamp.
 */
package jp.ne.melriro.presentation.fragment;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Map;

import jp.ne.melriro.data.repository.LogFileManager;
import jp.ne.melriro.mobile.R;
import jp.ne.melriro.presentation.controller.ActivityControllerInterface;
import jp.ne.melriro.presentation.controller.LogListController;

/**
 * ログ一覧画面(ポップアップ 116)
 *
 * The list of log files; a tap shows the file's text, a long press or the menu's select item
 * enters select mode, and a horizontal swipe on a row asks to delete that file.
 */
public class LogListFrag extends BaseFragment<LogListController>
        implements View.OnClickListener, LogListController.FragmentInterface {
    /** 戻るボタンのキー */
    public static final String TAG_BACK = "back";
    /** メニューボタンのキー */
    public static final String TAG_MENU = "menu";
    /** 全選択ボタンのキー */
    public static final String TAG_SELECT_ALL = "select_all";
    /** 選択解除ボタンのキー */
    public static final String TAG_RELEASE = "release";
    /** 削除ボタンのキー */
    public static final String TAG_DELETE = "delete";
    /** 共有ボタンのキー */
    public static final String TAG_SHARE = "share";
    /** ファイル一覧のキー */
    public static final String TAG_LIST = "list";
    /** ファイル内容のキー */
    public static final String TAG_DATA = "data";
    /** 連打と見なす間隔(ms) */
    private static final long FAST_CLICK_TIME = 500;
    /** タグ */
    private static final String TAG = LogListFrag.class.getSimpleName();

    /**
     * Set in onCreateView and makeTitleBar. The FragmentInterface callbacks below use these views,
     * so they need the view to have been created first.
     */
    private TextView m_title;
    private ImageButton m_menuBtn;
    /**
     * One button whose tag and text flip between select-all and release. onClick sends whichever
     * tag it holds at that moment.
     */
    private Button m_selectBtn;
    private ListView m_listView;
    private ScrollView m_dataScroll;
    private TextView m_dataText;
    private LinearLayout m_selectBar;
    private LogListAdapter m_adapter;

    /**
     * Null while the list is shown and the file name while a file's text is shown. showMenuItems
     * tests it for null to choose which menu items appear.
     */
    private String m_displayFileName = null;
    private String m_displayData = null;
    /**
     * These two flags combine in updateMenuBtn: the menu button shows only when the menu is
     * enabled and select mode is off.
     */
    private boolean m_isSelectMode = false;
    private boolean m_isMenuVisible = false;
    /**
     * The elapsedRealtime of the last list tap or long press. Both kinds of event share it, so a
     * long press within 500 ms of a tap also counts as fast.
     */
    private long m_lastClickTime = 0;

    /**
     * The controller is created here, as in LogSettingFrag, so setActivityControllerInterface
     * has one to pass the interface to.
     */
    public LogListFrag() {
        m_controller = new LogListController(this);
    }

    @Override
    public void setActivityControllerInterface(ActivityControllerInterface acInterface) {
        m_controller.setActivityControllerInterface(acInterface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View view = inflater.inflate(R.layout.fragment_base, container, false);

        // base
        LinearLayout base = view.findViewById(R.id.frag_base_linear);
        base.setBackgroundColor(getColorCode(R.color.grey200));

        // -- タイトルバー
        base.addView(makeTitleBar());

        // -- 一覧とファイル内容
        FrameLayout contents = new FrameLayout(m_context);
        // A height of 0 with weight 1 makes this frame take all the height left between the title
        // bar and the select bar.
        contents.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        base.addView(contents);

        m_listView = new ListView(m_context);
        // The list and the text scroller both fill the same frame, so their visibility alone
        // decides which one is seen.
        m_listView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_listView.setBackgroundColor(Color.WHITE);
        m_listView.setTag(TAG_LIST);
        contents.addView(m_listView);

        m_dataScroll = new ScrollView(m_context);
        m_dataScroll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_dataScroll.setBackgroundColor(Color.WHITE);
        // Starts hidden; switchDisplayLogFile shows it and hides the list, and
        // switchDisplayLogList does the reverse.
        m_dataScroll.setVisibility(View.GONE);
        contents.addView(m_dataScroll);

        m_dataText = new TextView(m_context);
        // WRAP_CONTENT height lets the text grow past the screen so the ScrollView can scroll it.
        m_dataText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_dataText.setPadding(getPixel(R.dimen.padding_m), getPixel(R.dimen.padding_m), getPixel(R.dimen.padding_m), getPixel(R.dimen.padding_m));
        // The size is given in px, so the dimension value is used as it is with no further
        // scaling.
        m_dataText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_SS));
        m_dataText.setTextColor(getColorCode(R.color.basic_text));
        m_dataText.setTag(TAG_DATA);
        m_dataScroll.addView(m_dataText);

        // -- 選択モードのボタン
        m_selectBar = new LinearLayout(m_context);
        m_selectBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_selectBar.setOrientation(LinearLayout.HORIZONTAL);
        // Hidden until switchMode(true, ...) makes it visible.
        m_selectBar.setVisibility(View.GONE);
        // Width 0 with weight 1 on both buttons splits the bar into two equal halves.
        m_selectBar.addView(makeButton(TAG_DELETE, R.string.log_list_delete, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)));
        m_selectBar.addView(makeButton(TAG_SHARE, R.string.log_list_share, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)));
        base.addView(m_selectBar);

        // アダプター
        m_adapter = new LogListAdapter(m_context);
        // Runs whenever the adapter's observers are notified. Outside select mode it does nothing,
        // because the select button is hidden then.
        m_adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Keeps the select-all / release button in step with single-row changes.
                if (m_isSelectMode) {
                    // isSelectAll is false for an empty list, so an empty list keeps the button on
                    // select-all.
                    updateSelectBtn(m_adapter.isSelectAll());
                }
            }
        });
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each call to isFastClick also moves the shared timestamp, so it must be called
                // exactly once per event. The controller gets the row's position, its file name
                // and the flag.
                m_controller.onItemClick(position, m_adapter.getFileName(position), isFastClick());
            }
        });
        m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Returning true consumes the long press, so no item click follows it on release.
                m_controller.onItemLongClick(position, isFastClick());
                return true;
            }
        });
        // The detector only reports flings here; onSwipe decides whether a fling counts as a
        // delete swipe.
        final GestureDetector detector = new GestureDetector(m_context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return onSwipe(e1, e2);
            }
        });
        m_listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The list still gets every touch, for taps, long presses and scrolling.
                detector.onTouchEvent(event);
                return false;
            }
        });
        // The adapter is handed over before the controller's onCreateView runs, so the adapter is
        // already set during that call.
        m_controller.setLogListAdapter(m_adapter);

        // コントローラ初期化
        m_controller.onCreateView(savedInstanceState);

        return view;
    }

    /**
     * タイトルバーを作成する
     *
     * @return タイトルバー(FrameLayout)
     */
    private FrameLayout makeTitleBar() {
        // The code relies on the returned bar having the title TextView as its first child, which
        // getChildAt(0) then casts.
        FrameLayout titleBar = makeBaseTitleBar(R.string.log_title_list, true);

        // タイトル(両側のボタンを避け、長いファイル名は省略)
        m_title = (TextView) titleBar.getChildAt(0);
        // The left padding is one bar height, for the back button, and the right padding is two,
        // for the select and menu buttons. With a 48 px bar, the text starts 48 px in and ends 96
        // px before the right edge.
        m_title.setPadding(getPixel(R.dimen.title_bar_height), 0, getPixel(R.dimen.title_bar_height) * 2, 0);
        m_title.setMaxLines(1);
        m_title.setEllipsize(TextUtils.TruncateAt.END);

        // 戻るボタン
        titleBar.addView(makeBackBtn(TAG_BACK, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START), this));

        // 右側のボタン(メニュー / 全選択・選択解除)
        LinearLayout right = new LinearLayout(m_context);
        // Gravity.END pins this group of buttons to the right edge of the bar.
        right.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        right.setOrientation(LinearLayout.HORIZONTAL);
        right.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.addView(right);

        // Hidden at start; switchMode shows it only in select mode.
        m_selectBtn = makeButton(TAG_SELECT_ALL, R.string.log_list_select_all, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_selectBtn.setBackgroundColor(Color.TRANSPARENT);
        m_selectBtn.setTextColor(Color.WHITE);
        m_selectBtn.setVisibility(View.GONE);
        right.addView(m_selectBtn);

        m_menuBtn = new ImageButton(m_context);
        m_menuBtn.setImageResource(android.R.drawable.ic_menu_more);
        // SRC_IN paints the icon white while keeping its shape from the icon's alpha.
        m_menuBtn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        m_menuBtn.setTag(TAG_MENU);
        m_menuBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        m_menuBtn.setBackgroundColor(Color.TRANSPARENT);
        m_menuBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_menuBtn.setPadding(getPixel(R.dimen.padding_s), getPixel(R.dimen.padding_m), getPixel(R.dimen.padding_s), getPixel(R.dimen.padding_m));
        m_menuBtn.setOnClickListener(this);
        // Hidden until switchMenuVisibility(true) is called while select mode is off.
        m_menuBtn.setVisibility(View.GONE);
        right.addView(m_menuBtn);

        return titleBar;
    }

    /**
     * ボタンを作成する
     *
     * @param tag    識別タグ(クリック時にコントローラへ渡す)
     * @param textId 表示文字列
     * @param params レイアウト
     * @return ボタン
     */
    private Button makeButton(String tag, int textId, LinearLayout.LayoutParams params) {
        // Every button gets its key as a tag and this fragment as its listener, so onClick can
        // forward the key to the controller.
        Button btn = new Button(m_context);
        btn.setLayoutParams(params);
        btn.setText(textId);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_S));
        // Keeps the label as the string resource writes it instead of upper-casing it.
        btn.setAllCaps(false);
        btn.setTag(tag);
        btn.setOnClickListener(this);
        return btn;
    }

    /**
     * 全選択・選択解除ボタンを切り替える
     *
     * @param isAll true:全選択済み(選択解除を表示)
     */
    private void updateSelectBtn(boolean isAll) {
        // For example, once every row is selected the tag becomes TAG_RELEASE, so the next click
        // sends "release" rather than "select_all".
        m_selectBtn.setTag(isAll ? TAG_RELEASE : TAG_SELECT_ALL);
        m_selectBtn.setText(isAll ? R.string.log_list_release : R.string.log_list_select_all);
    }

    /**
     * メニューボタンの表示を更新する(選択モード中は出さない)
     */
    private void updateMenuBtn() {
        // Visible only for m_isMenuVisible true and m_isSelectMode false; the other three
        // combinations hide it.
        m_menuBtn.setVisibility((m_isMenuVisible && !m_isSelectMode) ? View.VISIBLE : View.GONE);
    }

    /**
     * 連打判定(前回のクリックから FAST_CLICK_TIME 以内)
     *
     * @return true:連打
     */
    private boolean isFastClick() {
        // elapsedRealtime is monotonic, so changes to the wall clock can't make the gap negative
        // or huge.
        long now = SystemClock.elapsedRealtime();
        // For example, clicks at 1000 and 1400 ms give 400 < 500, so the second is fast; at 1000
        // and 1500 ms the gap of 500 is not fast. The timestamp is updated even on a fast click,
        // so a steady burst keeps being fast.
        boolean isFast = (now - m_lastClickTime) < FAST_CLICK_TIME;
        m_lastClickTime = now;
        return isFast;
    }

    /**
     * 行の横スワイプで、そのファイルの削除を確認する
     *
     * @return true:処理済み
     */
    private boolean onSwipe(MotionEvent e1, MotionEvent e2) {
        // e1 can be null when the gesture's down event was not seen. setSwipeEnable(false) turns
        // swipe delete off entirely.
        if (e1 == null || !m_adapter.isSwipeEnable()) {
            return false;
        }
        // For example, on a list 1080 px wide the swipe needs dx of at least 270 (integer
        // division). dx 300 with dy 40 passes, while dx 300 with dy 300 fails, because equal
        // distances count as not horizontal.
        float dx = Math.abs(e2.getX() - e1.getX());
        float dy = Math.abs(e2.getY() - e1.getY());
        // A swipe must be mostly horizontal and cross a quarter of the list width.
        if (dx <= dy || dx < m_listView.getWidth() / 4) {
            return false;
        }
        // The row under the start of the swipe picks the file, not the row where it ends. Both
        // events are in the list's own coordinates, as pointToPosition expects.
        int position = m_listView.pointToPosition((int) e1.getX(), (int) e1.getY());
        if (position == AdapterView.INVALID_POSITION) {
            return false;
        }
        // Opens the single-file dialog. True tells the detector the fling was handled, though the
        // touch listener ignores that result.
        showDeleteLogFileDialog(m_adapter.getFileName(position));
        return true;
    }

    /* 各種イベント */

    @Override
    public void onClick(View v) {
        // Every view given this listener has a String tag set in this class, and that string is
        // the only thing the controller receives.
        m_controller.onClick(v.getTag().toString());
    }

    /* LogListController.FragmentInterface */

    @Override
    public void switchDisplayLogList() {
        // Clearing both fields makes showMenuItems offer the list's items again and makes the
        // getters return null.
        m_displayFileName = null;
        m_displayData = null;
        // Drops the file's text so a large log is not kept in the hidden view.
        m_dataText.setText(null);
        m_dataScroll.setVisibility(View.GONE);
        m_listView.setVisibility(View.VISIBLE);
        m_title.setText(R.string.log_title_list);
    }

    @Override
    public void showDeleteLogFileDialog() {
        // Deletes the current selection, so no file name is passed. Cancel only closes the dialog.
        new AlertDialog.Builder(m_context)
                .setMessage(R.string.log_list_delete_msg)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    // Dropped when the fragment has been destroyed meanwhile.
                    if (m_controller != null) {
                        m_controller.onClickLogDeleteBtn();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create()
                .show();
    }

    @Override
    public void showDeleteLogFileDialog(String fileName) {
        // The file name fills the message's placeholder and is passed unchanged to the controller
        // on OK.
        new AlertDialog.Builder(m_context)
                .setMessage(getString(R.string.log_list_delete_file_msg, fileName))
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                    if (m_controller != null) {
                        m_controller.onClickLogDeleteBtn(fileName);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create()
                .show();
    }

    @Override
    public void showAlertDialog(String title) {
        // Shows only a title and an OK button that just closes the dialog.
        new AlertDialog.Builder(m_context)
                .setTitle(title)
                .setPositiveButton(R.string.btn_ok, null)
                .create()
                .show();
    }

    @Override
    public void switchDisplayLogFile(String fileName, String data) {
        m_displayFileName = fileName;
        m_displayData = data;
        m_dataText.setText(data);
        // Resets the scroll so a newly shown file starts at its top, not at the previous file's
        // scroll position.
        m_dataScroll.scrollTo(0, 0);
        m_listView.setVisibility(View.GONE);
        m_dataScroll.setVisibility(View.VISIBLE);
        // The title shows the file name, cut off at the end when it is too long.
        m_title.setText(fileName);
    }

    @Override
    public void showMenuItems() {
        // The list offers "select"; a displayed file offers "share" and "copy".
        boolean isList = m_displayFileName == null;
        // The popup is anchored to the menu button so it opens beside it.
        PopupMenu popup = new PopupMenu(m_context, m_menuBtn);
        popup.inflate(R.menu.log_list);
        Menu menu = popup.getMenu();
        menu.findItem(R.id.select).setVisible(isList);
        menu.findItem(R.id.share).setVisible(!isList);
        menu.findItem(R.id.copy).setVisible(!isList);
        // When the controller is gone the click returns false and is not consumed; otherwise the
        // controller's result decides.
        popup.setOnMenuItemClickListener(item -> m_controller != null && m_controller.onMenuItemClick(item.getItemId()));
        popup.show();
    }

    @Override
    public void switchMenuVisibility(boolean isVisible) {
        // The flag is stored first so updateMenuBtn sees the new value together with the select
        // mode.
        m_isMenuVisible = isVisible;
        updateMenuBtn();
    }

    @Override
    public void switchMode(boolean isSelectMode, boolean isAll) {
        // Only the fragment's widgets change here; the adapter's own select flag is set separately
        // through setSelectMode. The flag is stored before updateMenuBtn so the menu button hides
        // as select mode starts.
        m_isSelectMode = isSelectMode;
        m_title.setText(isSelectMode ? R.string.log_title_select : R.string.log_title_list);
        updateSelectBtn(isAll);
        m_selectBtn.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        m_selectBar.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);
        updateMenuBtn();
    }

    @Override
    public String getDisplayLogFileName() {
        // Null while the list is shown.
        return m_displayFileName;
    }

    @Override
    public String getDisplayLogData() {
        return m_displayData;
    }

    /**
     * ログファイル一覧のアダプター。項目は LogFileManager.getLogFileList の Map。
     */
    public static class LogListAdapter extends BaseAdapter {
        private final Context m_context;
        /**
         * Each entry is one file's Map, read through the LogFileManager.KEY_NAME, KEY_SIZE and
         * KEY_DATE keys.
         */
        private final ArrayList<Map<String, String>> m_list = new ArrayList<>();
        /**
         * Selection flags parallel to m_list: index i belongs to m_list.get(i), and setLogList
         * keeps both lists the same length.
         */
        private final ArrayList<Boolean> m_selectList = new ArrayList<>();
        /**
         * Controls only whether getView shows each row's checkbox.
         */
        private boolean m_isSelectMode = false;
        /**
         * Starts true, so swipe delete works until it is turned off.
         */
        private boolean m_isSwipeEnable = true;

        public LogListAdapter(Context context) {
            m_context = context;
        }

        /**
         * 一覧を入れ替える(選択は全て解除)
         *
         * @param list ログファイル情報のリスト(null は空)
         */
        public void setLogList(ArrayList<Map<String, String>> list) {
            // The setters in this adapter don't notify observers. The list redraws, and the
            // fragment's select-button observer runs, only when the caller calls
            // notifyDataSetChanged.
            m_list.clear();
            m_selectList.clear();
            if (list != null) {
                m_list.addAll(list);
                // One false flag per entry, so every file starts unselected.
                for (int i = 0; i < list.size(); i++) {
                    m_selectList.add(false);
                }
            }
        }

        public void setSelectMode(boolean isSelectMode) {
            m_isSelectMode = isSelectMode;
        }

        public void setSwipeEnable(boolean isSwipeEnable) {
            m_isSwipeEnable = isSwipeEnable;
        }

        public boolean isSwipeEnable() {
            return m_isSwipeEnable;
        }

        public void setSelectAll(boolean isSelect) {
            // Does nothing on an empty list.
            for (int i = 0; i < m_selectList.size(); i++) {
                m_selectList.set(i, isSelect);
            }
        }

        public void setSelect(int position, boolean isSelect) {
            // position must be between 0 and size - 1; ArrayList.set throws
            // IndexOutOfBoundsException otherwise.
            m_selectList.set(position, isSelect);
        }

        public boolean isSelect(int position) {
            return m_selectList.get(position);
        }

        /**
         * @return true:一覧が空でなく、全項目が選択済み
         */
        public boolean isSelectAll() {
            // For example, [true, true] gives true and [true, false] gives false. [] also gives
            // false, because of the isEmpty check.
            return !m_selectList.isEmpty() && !m_selectList.contains(false);
        }

        /**
         * @return 選択中のファイル名(一覧の順)
         */
        public ArrayList<String> getSelectFileNameList() {
            // Names come back in list order. For example, flags [true, false, true] over files a,
            // b, c give [a, c].
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < m_list.size(); i++) {
                if (m_selectList.get(i)) {
                    names.add(getFileName(i));
                }
            }
            return names;
        }

        public String getFileName(int position) {
            // Returns null when the entry's Map has no KEY_NAME value.
            return m_list.get(position).get(LogFileManager.KEY_NAME);
        }

        @Override
        public int getCount() {
            return m_list.size();
        }

        @Override
        public Map<String, String> getItem(int position) {
            return m_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across setLogList calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused through convertView. The cast holds because makeRow is the only
            // source of rows this adapter returns.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = makeRow();
            }
            Map<String, String> item = m_list.get(position);
            CheckBox check = (CheckBox) row.getChildAt(0);
            // Visibility and checked state are set on every call, because a reused row still
            // carries the state of the row it showed before.
            check.setVisibility(m_isSelectMode ? View.VISIBLE : View.GONE);
            check.setChecked(m_selectList.get(position));
            // The first text line shows the file name, and the second shows size and date
            // separated by four spaces.
            LinearLayout texts = (LinearLayout) row.getChildAt(1);
            ((TextView) texts.getChildAt(0)).setText(item.get(LogFileManager.KEY_NAME));
            ((TextView) texts.getChildAt(1)).setText(item.get(LogFileManager.KEY_SIZE) + "    " + item.get(LogFileManager.KEY_DATE));
            return row;
        }

        /**
         * 行を作成する(チェックボックス、ファイル名、サイズと日時)
         */
        private LinearLayout makeRow() {
            // The dimension is read in whole pixels and used for all four sides of the row.
            int padding = m_context.getResources().getDimensionPixelSize(R.dimen.padding_m);
            LinearLayout row = new LinearLayout(m_context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);

            // The list handles the taps, so the box only shows the state.
            CheckBox check = new CheckBox(m_context);
            // Also being non-focusable keeps the ListView's item click and long click working,
            // since a focusable child in a row takes those events away from the list.
            check.setClickable(false);
            check.setFocusable(false);
            row.addView(check);

            LinearLayout texts = new LinearLayout(m_context);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 lets the text column take all the row width the checkbox
            // leaves.
            texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(texts);

            TextView name = new TextView(m_context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_context.getResources().getDimension(R.dimen.font_size_S));
            // This getColor overload takes a theme argument, here null, and needs API level 23 or
            // later.
            name.setTextColor(m_context.getResources().getColor(R.color.basic_text, null));
            name.setMaxLines(1);
            // MIDDLE keeps both the start and the end of a long file name visible.
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            texts.addView(name);

            TextView info = new TextView(m_context);
            info.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_context.getResources().getDimension(R.dimen.font_size_SS));
            info.setTextColor(m_context.getResources().getColor(R.color.grey600, null));
            info.setMaxLines(1);
            texts.addView(info);

            return row;
        }
    }
}
