/*
 * Builds a log settings screen in code: a title bar with a back button, then three white cells
 * inside the base class's scroll area, separated by partition views. The cells are a log-recording
 * switch, a log file count with an info button, and a log file size followed by a unit label. The
 * fragment only draws and forwards: clicks and switch changes go to LogSettingController as each
 * view's tag string. The controller answers through switchLogEnable, updateCellItems and
 * showSaveLogCountDialog to fill in values. Those callbacks read the cell fields, which are set in
 * onCreateView and cleared in onDestroy, so they rely on the views existing.
 */
package jp.ne.melriro.presentation.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.Define;
import jp.ne.melriro.mobile.MainActivity;
import jp.ne.melriro.mobile.R;
import jp.ne.melriro.presentation.controller.ActivityControllerInterface;
import jp.ne.melriro.presentation.controller.LogSettingController;

/**
 * ログ設定画面
 *
 */
public class LogSettingFrag extends BaseFragment<LogSettingController>
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, LogSettingController.FragmentInterface {
    /** ログファイルを記録するチェックボックスボタンのキー */
    public static final String TAG_LOG = "log";
    /** ログファイルの数を設定するセルのキー */
    public static final String TAG_LOG_NUM = "log_num";
    /** ログファイルサイズを設定するセルのキー */
    public static final String TAG_LOG_SIZE = "log_size";
    /** 保存数に関する説明を表示するボタンのキー */
    public static final String TAG_LOG_SAVE_COUNT = "log_save_count";
    /** タグ */
    private static final String TAG = LogSettingFrag.class.getSimpleName();
    /** ログファイルを記録するチェックボタンのセル */
    private LinearLayout m_lLogSave;
    /** ログファイルの数を設定するセル */
    private LinearLayout m_lLogNum;
    /** ログファイルサイズを設定するセル */
    private LinearLayout m_lLogSize;

    /**
     * The controller is created here with this fragment as its FragmentInterface, so it exists
     * before setActivityControllerInterface forwards to it and can call the update methods below.
     */
    public LogSettingFrag() {
        m_controller = new LogSettingController(this);
    }

    @Override
    public void setActivityControllerInterface(ActivityControllerInterface acInterface) {
        m_controller.setActivityControllerInterface(acInterface);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // レイアウトinflater
        // With attachToRoot false, the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_base, container, false);

        // base
        LinearLayout base = view.findViewById(R.id.frag_base_linear);
        base.setBackgroundColor(getColorCode(R.color.grey200));

        // -- タイトルバー
        base.addView(makeTitleBar());

        // スクロールビューとメインレイアウト
        LinearLayout main = makeScrollContents(base);

        // -- ログファイルを記録するチェックボックス
        m_lLogSave = makeCell(TAG_LOG);
        // Each cell is kept in a field so later controller callbacks can search only inside that
        // cell for a child with a given tag.
        main.addView(m_lLogSave);
        main.addView(makePartition());

        // -- ログファイルの数
        m_lLogNum = makeCell(TAG_LOG_NUM);
        main.addView(m_lLogNum);
        main.addView(makePartition());

        // -- ログファイルのサイズ
        m_lLogSize = makeCell(TAG_LOG_SIZE);
        main.addView(m_lLogSize);
        // The controller is initialized only after this last cell is added, since its callbacks
        // look up views inside m_lLogSave, m_lLogNum and m_lLogSize.
        main.addView(makePartition());

        // コントローラ初期化
        m_controller.onCreateView(savedInstanceState);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releasing the cells means switchLogEnable and updateCellItems must not be called after
        // onDestroy.
        m_lLogSave = null;
        m_lLogNum = null;
        m_lLogSize = null;
    }

    /**
     * タイトルバーを作成する
     *
     * @return タイトルバー(FrameLayout)
     */
    private FrameLayout makeTitleBar() {
        // タイトルバー
        FrameLayout titleBar = new FrameLayout(m_context);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPixel(R.dimen.title_bar_height)));
        titleBar.setBackgroundColor(getColorCode(R.color.title_bar));

        //タブレット用タイトルバーイベント
        if (AppModule.isTablet()) {
            // Returning true consumes touches on the bar that its children do not handle, so they
            // do not pass on to the parent.
            titleBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        // 戻るボタン
        LinearLayout backLayout = new LinearLayout(m_context);
        backLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backLayout.setOrientation(LinearLayout.VERTICAL);
        ImageButton backbtn = new ImageButton(m_context);
        backbtn.setImageResource(R.drawable.back);
        backLayout.setGravity(Gravity.START);
        // onClick sends this string to the controller to identify the back button.
        backbtn.setTag("back");
        backbtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backbtn.setBackgroundColor(Color.TRANSPARENT);
        backbtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backbtn.setPadding(getPixel(R.dimen.padding_ss), getPixel(R.dimen.padding_m), getPixel(R.dimen.padding_ss), getPixel(R.dimen.padding_m));
        backbtn.setOnClickListener(this);
        backLayout.addView(backbtn);
        titleBar.addView(backLayout);

        // タイトル
        TextView title = new TextView(m_context);
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.log_title_setting);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_S));
        title.setTextColor(Color.WHITE);
        titleBar.addView(title);

        return titleBar;
    }

    /**
     * セルを作成する
     *
     * @param tag セルの識別タグ
     * @return セル
     */
    private LinearLayout makeCell(String tag) {
        // セル
        LinearLayout cell = new LinearLayout(m_context);
        // Picks MainActivity.s_height in landscape and s_width otherwise as the base size; tablets
        // divide it by 12 and phones by 8, e.g. 1080 gives a 90 px cell on a tablet and 135 px on
        // a phone.
        int size = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
            MainActivity.s_height : MainActivity.s_width;
        if (AppModule.isTablet()) {
            int height = size / 12;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            // The 1 px top margin leaves a gap above each cell.
            params.setMargins(0, 1, 0, 0);
            cell.setLayoutParams(params);
        } else {
            int height = size / 8;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.setMargins(0, 1, 0, 0);
            cell.setLayoutParams(params);
        }
        cell.setPadding(getPixel(R.dimen.padding_m), 0, getPixel(R.dimen.padding_m), 0);
        cell.setOrientation(LinearLayout.HORIZONTAL);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setBackgroundResource(R.drawable.background_cell);
        // This color becomes the cell background, replacing the drawable set on the previous line
        // unless that drawable is itself a plain color.
        cell.setBackgroundColor(Color.WHITE);
        cell.setClickable(true);
        cell.setFocusable(true);

        // 値レイアウト
        LinearLayout value_layout = new LinearLayout(m_context);
        value_layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        value_layout.setBackgroundColor(Color.WHITE);

        // value_layout is added only for the count and size cells; an unknown tag falls through
        // and returns a styled cell with no children.
        switch (tag) {
            case TAG_LOG:
                // セル名
                cell.addView(makeCellTitle(getString(R.string.log_save)));

                // スイッチ
                makeSwitchBtn(tag, cell);

                break;
            case TAG_LOG_NUM:
                // セル名
                cell.addView(makeCellTitle(getString(R.string.log_file_num)));

                // 値
                value_layout.addView(makeBasicText(tag, R.dimen.font_size_S));
                // The info button gets TAG_LOG_SAVE_COUNT and this fragment as listener, so its
                // click reaches onClick with that tag.
                value_layout.addView(makeInfoBtn(TAG_LOG_SAVE_COUNT, this));
                cell.addView(value_layout);

                break;
            case TAG_LOG_SIZE:
                // セル名
                cell.addView(makeCellTitle(getString(R.string.log_file_size)));

                // 値
                value_layout.addView(makeBasicText(tag, R.dimen.font_size_S));
                value_layout.addView(makeUnit());
                cell.addView(value_layout);

                break;
        }

        return cell;
    }

    /**
     * セルタイトルを作成する
     *
     * @param title タイトル
     * @return セルタイトル(TextView)
     */
    private TextView makeCellTitle(String title) {
        TextView cellTitle = new TextView(m_context);
        // Width 1 with weight 1 lets the title take the space left beside the switch or value
        // layout; long titles are cut to one line with an ellipsis.
        cellTitle.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        cellTitle.setPadding(getPixel(R.dimen.padding_s), getPixel(R.dimen.padding_s), getPixel(R.dimen.padding_s), getPixel(R.dimen.padding_s));
        // Adding the flags gives the same value as OR-ing them, because START and CENTER_VERTICAL
        // share no bits.
        cellTitle.setGravity(Gravity.START + Gravity.CENTER_VERTICAL); // CHECKSTYLE IGNORE THIS LINE
        cellTitle.setBackgroundColor(Color.WHITE);
        cellTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixel(R.dimen.font_size_S));
        cellTitle.setTextColor(getColorCode(R.color.basic_text));
        cellTitle.setMaxLines(1);
        cellTitle.setEllipsize(TextUtils.TruncateAt.END);
        cellTitle.setText(title);

        return cellTitle;
    }

    /**
     * スイッチボタンを作成する(ログファイルを記録)
     *
     * @param tag    識別タグ
     * @param layout ボタンを追加するセル
     */
    private void makeSwitchBtn(String tag, LinearLayout layout) {
        // The switch is given the tag and this fragment as change listener; switchLogEnable later
        // finds it by TAG_LOG inside m_lLogSave.
        SwitchCompat btn = super.makeSwitchBtn(tag, true, this);
        btn.setPadding(getPixel(R.dimen.padding_m), 0, getPixel(R.dimen.padding_s), 0);
        if (AppModule.isTablet()) {
            // On tablets the minimum width is a fifteenth of s_width, e.g. 1920 gives 128 px.
            btn.setMinWidth(MainActivity.s_width / 15);
        }
        btn.setShowText(false);
        layout.addView(btn);
    }

    /**
     * ベーシックなテキストを作成する
     *
     * @param tag    識別タグ
     * @param size   テキストサイズ
     * @return 作成したテキスト
     */
    private TextView makeBasicText(String tag, int size) {
        TextView valueText = new TextView(m_context);
        valueText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // size is a dimension resource id converted to pixels, so the text is set in px units and
        // is not scaled again.
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(size));
        valueText.setTextColor(getColorCode(R.color.basic_text));
        valueText.setGravity(Gravity.START + Gravity.CENTER_VERTICAL); // CHECKSTYLE IGNORE THIS LINE
        valueText.setBackgroundColor(Color.WHITE);
        valueText.setClickable(false);
        valueText.setMaxLines(1);
        valueText.setEllipsize(TextUtils.TruncateAt.END);
        // The tag is how updateCellItems finds this text inside its cell.
        valueText.setTag(tag);

        return valueText;
    }

    /**
     * ログファイルサイズの単位のテキストを作成する
     *
     * @return 作成したテキスト
     */
    private TextView makeUnit() {
        TextView unit = new TextView(m_context);
        unit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        unit.setPadding(getPixel(R.dimen.padding_xl), 0, getPixel(R.dimen.padding_xl), 0);
        unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_S));
        unit.setTextColor(getColorCode(R.color.basic_text));
        unit.setGravity(Gravity.END + Gravity.CENTER_VERTICAL); // CHECKSTYLE IGNORE THIS LINE
        unit.setBackgroundColor(Color.WHITE);
        unit.setClickable(false);
        unit.setMaxLines(1);
        unit.setEllipsize(TextUtils.TruncateAt.END);
        unit.setText(R.string.log_unit_mb);

        return unit;
    }

    /* 各種イベント */

    @Override
    public void onClick(View v) {
        // Each view using this listener must carry a tag; here these are "back" and
        // TAG_LOG_SAVE_COUNT, which the controller tells apart.
        m_controller.onClick(v.getTag().toString());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the log switch registers this listener, so the tag here is TAG_LOG.
        m_controller.onCheckedChanged(buttonView.getTag().toString(), isChecked);
    }

    /**
     * ログ保存するかどうかの設定を反映する。
     *
     * @param isChecked 設定値
     */
    @Override
    public void switchLogEnable(boolean isChecked) {
        SwitchCompat logSwitch = m_lLogSave.findViewWithTag(TAG_LOG);
        // setChecked notifies the change listener when the state actually changes, so
        // onCheckedChanged passes this value back to the controller.
        logSwitch.setChecked(isChecked);
    }

    /**
     * セルを更新する。
     *
     * @param tag       セルのタグ
     * @param updateStr 表示を更新するテキスト
     */
    @Override
    public void updateCellItems(String tag, String updateStr) {
        // Tags other than the count and size keys are ignored.
        switch (tag) {
            case TAG_LOG_NUM:
                // ログファイルの数
                TextView textView = m_lLogNum.findViewWithTag(tag);
                textView.setText(updateStr);
                break;
            case TAG_LOG_SIZE:
                // ログファイルサイズ
                textView = m_lLogSize.findViewWithTag(tag);
                textView.setText(updateStr);
                break;
        }
    }

    /**
     * ログ保存数設定ダイアログを表示する。
     *
     * @param defText デフォルト値
     */
    @Override
    public void showSaveLogCountDialog(String defText) {
        // UI準備
        List<String> items = new ArrayList<String>();
        // If defText matches no option, the first entry stays preselected; a defText of "3"
        // preselects whichever entry reads "3".
        int checkedIndex = 0;
        for (int cnt : Define.Log.FILE_COUNT) {
            items.add(Integer.toString(cnt));
        }
        final String[] choiceItems = items.toArray(new String[items.size()]);
        for (int i = 0; i < choiceItems.length; i++) {
            if (choiceItems[i].equals(defText)) {
                checkedIndex = i;
                break;
            }
        }
        new AlertDialog.Builder(m_context)
                .setTitle(R.string.log_file_num)
                .setSingleChoiceItems(choiceItems, checkedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen value is forwarded only while the fragment is visible, but
                        // the dialog is dismissed either way; Cancel just closes it.
                        if (isVisible()) {
                            m_controller.onClickDialog(choiceItems[which]);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create()
                .show();
    }
}
