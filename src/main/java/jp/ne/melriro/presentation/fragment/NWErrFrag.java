/*
 * Shows a network error screen built in code: a centered message in the upper half and a retry
 * button in the lower half, over a grey base that passes every touch to NWErrController. The
 * controller is created only in setActivityControllerInterface, so that call must come before any
 * click or touch. The message layout depends on device type and the orientation held in
 * m_orientation, which onConfigurationChanged updates before rewriting the text. On API 29 and
 * above the main layout also keeps a strip at its top free of system gestures.
 */
package jp.ne.melriro.presentation.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.melriro.core.LiveOn;
import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.R;
import jp.ne.melriro.presentation.controller.ActivityControllerInterface;
import jp.ne.melriro.presentation.controller.NWErrController;

/**
 * ネットワークエラー画面
 *
 */
public class NWErrFrag extends BaseFragment<NWErrController> implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = NWErrFrag.class.getSimpleName();
    /** エラーメッセージのタグ */
    private static final String TAG_ERR_MSG = "errMsg";

    @Override
    public void setActivityControllerInterface(ActivityControllerInterface acInterface) {
        // The controller is made here rather than in a constructor; onClick and onTouch
        // dereference it.
        m_controller = new NWErrController();
        m_controller.setActivityControllerInterface(acInterface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // レイアウトinflater
        View view = inflater.inflate(R.layout.fragment_base, container, false);

        // base
        LinearLayout base = view.findViewById(R.id.frag_base_linear);
        base.setBackgroundColor(getColorCode(R.color.grey200));
        base.setOnTouchListener(this);

        // 画面の向きを設定
        m_orientation = getResources().getConfiguration().orientation;
        // System Gesture除外設定用
        final int exclusionHeight = (int) (100 * getResources().getDisplayMetrics().density);
        // -- メインレイアウト
        LinearLayout main = new LinearLayout(m_context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                // After each layout, a strip across the top, from 0 to getRight() wide and 100 dp
                // tall (200 px at density 2.0), is excluded from system gestures, so its width
                // follows size changes.
                super.onLayout(changed, l, t, r, b);
                // System Gestureのエリアを除外(API 29以上)
                if(LiveOn.isSupportSdk(Build.VERSION_CODES.Q)){
                    List<Rect> rect_list = new ArrayList<>();
                    rect_list.add(new Rect(0, 0, getRight(), exclusionHeight));
                    setSystemGestureExclusionRects(rect_list);
                }
            }
        };
        main.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        main.setOrientation(LinearLayout.VERTICAL);
        base.addView(main);

        // -- エラーメッセージ
        TextView errMsgView = new TextView(m_context);
        errMsgView.setTextColor(Color.BLACK);
        errMsgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_M));
        errMsgView.setGravity(Gravity.CENTER);
        // Height 0 with weight 1 here and on btnArea splits main's height evenly between the
        // message and the button area.
        errMsgView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        errMsgView.setTag(TAG_ERR_MSG);
        setErrorText(errMsgView);
        main.addView(errMsgView);
        // ボタンの追加領域
        LinearLayout btnArea = new LinearLayout(m_context);
        btnArea.setOrientation(LinearLayout.VERTICAL);
        btnArea.setGravity(Gravity.CENTER_HORIZONTAL);
        btnArea.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        main.addView(btnArea);
        // テキストビューの下にボタンを追加
        Button btn = new Button(m_context);
        btn.setText(getString(R.string.connection_error_retry));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_M));
        btn.setOnClickListener(this);
        btn.setClickable(true);
        btn.setPadding(getPixel(R.dimen.padding_m), getPixel(R.dimen.padding_m), getPixel(R.dimen.padding_m), getPixel(R.dimen.padding_m));
        btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnArea.addView(btn);

        return view;
    }

    /**
     * エラーメッセージのセット
     * @param tv テキストビュー(エラーメッセージ)
     */
    private void setErrorText(TextView tv) {

        // Phone portrait puts the two message parts on separate lines; tablets and landscape join
        // them directly.
        if (!AppModule.isTablet() && m_orientation == Configuration.ORIENTATION_PORTRAIT) {
            tv.setText(getString(R.string.connection_error_meg1) +"\n"+getString(R.string.connection_error_meg2));

        } else {
            tv.setText(getString(R.string.connection_error_meg1) +getString(R.string.connection_error_meg2));
        }
    }

    @Override
    public void onClick(View v) {
        m_controller.onClickRetryBtn();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        m_controller.onTouch(view, motionEvent);
        // Returning true consumes every touch on the base after the controller has seen it.
        return true;
    }

    /**
     * 画面回転時の処理
     * @param newConfig 新しい画面情報
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The message is rewritten only when the orientation actually changes, and only if the
        // view exists; the TextView is found by TAG_ERR_MSG from the root view.
        if (m_orientation != newConfig.orientation) {
            // 画面の向きを保持
            m_orientation = newConfig.orientation;
            // errメッセージを設定
            View base = getView();
            if (base != null) {
                setErrorText(base.findViewWithTag(TAG_ERR_MSG));
            }
        }
        super.onConfigurationChanged(newConfig);
    }
}
