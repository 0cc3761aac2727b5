/*
 * Generic base for fragment controllers. It holds the model, the activity-controller interface and
 * the info accessor that subclasses use, and gives empty hooks that mirror the fragment lifecycle,
 * so subclasses override only what they need. Subclasses create m_model in their constructors, and
 * the owner injects both interfaces through the setters.
 */
package jp.ne.melriro.presentation.controller;

import android.os.Bundle;
import android.view.View;

import jp.ne.melriro.domain.model.BaseFragmentModel;

/**
 * フラグメント用Controllerの基本クラス
 */
public abstract class BaseFragmentController<M extends BaseFragmentModel> {
    private static final String TAG = BaseFragmentController.class.getSimpleName();

    /**
     * Package-private so subclasses read and replace these directly.
     */
    M m_model = null;
    ActivityControllerInterface m_acInterface = null;
    InfoAccessor m_infoAccessor = null;

    /**
     * アクティビティ用コントローラのインターフェース設定
     * @param acInterface    アクティビティ用コントローラのインターフェース
     */
    public void setActivityControllerInterface(ActivityControllerInterface acInterface) {
        m_acInterface = acInterface;
    }

    /**
     * 情報アクセスインターフェース設定
     * @param infoAccessor 情報アクセスインターフェース
     */
    public void setInfoAccessor(InfoAccessor infoAccessor) {
        m_infoAccessor = infoAccessor;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onCreateView(Bundle savedInstanceState) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    /**
     * フラグメント破棄時処理
     */
    public void onDestroy() {
        // Because the model and interface are dropped here, subclasses that still use them call
        // super last.
        m_model = null;
        m_acInterface = null;
    }

    /**
     * 状態保存
     *
     * @param outState 保存先
     * @return 保存先
     */
    public Bundle onSaveInstanceState(Bundle outState) {
        return outState;
    }
}
