/*
 * Builds the detail-settings popup: a grey page with a title bar holding a back button, then a
 * scrolling list with a log-list cell and a log-settings cell, each followed by a partition. Each
 * tappable view carries one of the public string tags and uses this fragment as its click
 * listener. onClick passes the tag to DetailSetController, which decides what the tap does. The
 * fragment itself only lays out views.
 */
package jp.ne.melriro.presentation.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.MainActivity;
import jp.ne.melriro.mobile.R;
import jp.ne.melriro.presentation.controller.ActivityControllerInterface;
import jp.ne.melriro.presentation.controller.DetailSetController;

/**
 * 詳細設定画面(ポップアップ 114)
 *
 */
public class DetailSetFrag extends BaseFragment<DetailSetController> implements View.OnClickListener {
    /** 戻るボタンのキー */
    public static final String TAG_BACK = "back";
    /** ログ一覧セルのキー */
    public static final String TAG_LOG_LIST = "log_list";
    /** ログ設定セルのキー */
    public static final String TAG_LOG_SET = "log_set";
    /** タグ */
    private static final String TAG = DetailSetFrag.class.getSimpleName();

    /**
     * The controller is created here, as in LogSettingFrag, so setActivityControllerInterface
     * has one to pass the interface to.
     */
    public DetailSetFrag() {
        m_controller = new DetailSetController();
    }

    @Override
    public void setActivityControllerInterface(ActivityControllerInterface acInterface) {
        // The interface is handed straight to the controller and not kept in the fragment.
        m_controller.setActivityControllerInterface(acInterface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_base, container, false);

        // base
        LinearLayout base = view.findViewById(R.id.frag_base_linear);
        base.setBackgroundColor(getColorCode(R.color.grey200));

        // -- タイトルバー
        base.addView(makeTitleBar());

        // スクロールビューとメインレイアウト
        LinearLayout main = makeScrollContents(base);

        // -- ログ一覧
        main.addView(makeCell(TAG_LOG_LIST, getString(R.string.log_title_list)));
        // Each cell is followed by its own partition, so the list also ends with a partition.
        main.addView(makePartition());

        // -- ログ設定
        main.addView(makeCell(TAG_LOG_SET, getString(R.string.log_title_setting)));
        main.addView(makePartition());

        return view;
    }

    /**
     * タイトルバーを作成する
     *
     * @return タイトルバー(FrameLayout)
     */
    private FrameLayout makeTitleBar() {
        FrameLayout titleBar = makeBaseTitleBar(R.string.detail_title_setting, true);

        // 戻るボタン(タイトルの下)
        LinearLayout backLayout = new LinearLayout(m_context);
        backLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backLayout.setOrientation(LinearLayout.VERTICAL);
        backLayout.setGravity(Gravity.START);
        // The back button is registered with TAG_BACK and this fragment as listener, so its taps
        // reach onClick as "back".
        backLayout.addView(makeBackBtn(TAG_BACK, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT), this));
        // Index 0 makes this the first child of the FrameLayout, so it is drawn first and the
        // title views added earlier are drawn over it.
        titleBar.addView(backLayout, 0);

        return titleBar;
    }

    /**
     * セルを作成する
     *
     * @param tag   セルの識別タグ(クリック時にコントローラへ渡す)
     * @param title セル名
     * @return セル
     */
    private LinearLayout makeCell(String tag, String title) {
        LinearLayout cell = new LinearLayout(m_context);
        // Same height rule as LogSettingFrag: a twelfth (tablet) or an eighth (phone) of the
        // shorter screen side.
        int size = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
            MainActivity.s_height : MainActivity.s_width;
        // Integer division truncates. For example, a portrait phone with s_width 1080 gives 1080 /
        // 8 = 135 px, and a tablet side of 1000 gives 1000 / 12 = 83 px.
        int height = AppModule.isTablet() ? size / 12 : size / 8;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // The 1-pixel top margin leaves a thin gap above each cell, where whatever lies behind it
        // shows through.
        params.setMargins(0, 1, 0, 0);
        cell.setLayoutParams(params);
        cell.setPadding(getPixel(R.dimen.padding_m), 0, getPixel(R.dimen.padding_m), 0);
        cell.setOrientation(LinearLayout.HORIZONTAL);
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setBackgroundResource(R.drawable.background_cell);
        cell.setClickable(true);
        cell.setFocusable(true);
        // This tag is the only thing onClick passes to the controller, so each cell needs a
        // distinct, non-null tag.
        cell.setTag(tag);
        cell.setOnClickListener(this);

        // セル名
        TextView cellTitle = new TextView(m_context);
        // A width of 1 with weight 1 lets the title take all the horizontal space left in the
        // cell.
        cellTitle.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        cellTitle.setPadding(getPixel(R.dimen.padding_s), getPixel(R.dimen.padding_s), getPixel(R.dimen.padding_s), getPixel(R.dimen.padding_s));
        cellTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // COMPLEX_UNIT_PX applies the getPixel value as it is, with no sp scaling on top.
        cellTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixel(R.dimen.font_size_S));
        cellTitle.setTextColor(getColorCode(R.color.basic_text));
        cellTitle.setMaxLines(1);
        // A title too long for one line is cut at the end with an ellipsis instead of making the
        // fixed-height cell taller.
        cellTitle.setEllipsize(TextUtils.TruncateAt.END);
        cellTitle.setText(title);
        cell.addView(cellTitle);

        return cell;
    }

    /* 各種イベント */

    @Override
    public void onClick(View v) {
        // Each view registered with this listener carries a String tag (back, log_list or
        // log_set), and the controller branches on that text.
        m_controller.onClickBtn(v.getTag().toString());
    }
}
