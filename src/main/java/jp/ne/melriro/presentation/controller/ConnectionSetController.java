/*
 * Drives the connection-destination screen, where the user picks one of three services, types or
 * picks a URL when the intra service is selected, and confirms with OK. The fragment view sends
 * clicks as string tags to onClick, which updates ConnectionSetModel and pushes the result back
 * through FragmentInterface. Keyboard, popup and screen changes go through the activity-controller
 * interface. OK first validates an intra URL, then checks the network, and then runs the model's
 * asynchronous keyword check, saving the URL and switching screens only on success.
 */
package jp.ne.melriro.presentation.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.ne.melriro.domain.model.ConnectionSetModel;
import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.R;
import jp.ne.melriro.presentation.fragment.ConnectionSetFrag;

/**
 * 接続先設定フラグメントのController
 */
public class ConnectionSetController extends BaseFragmentController<ConnectionSetModel> {
    private static final String TAG = ConnectionSetController.class.getSimpleName();
    private FragmentInterface m_fragmentInterface; // 接続先設定フラグメントVewへの通知
    /**
     * Bundle keys for the selected service and, only for the intra service, the URL in the field.
     */
    private static final String KEY_SELECT_SERVICE = "selectService";
    private static final String KEY_EDIT_URL = "editUrl";

    public ConnectionSetController(FragmentInterface fragmentInterface) {
        // The model is built here, so m_model is set before any lifecycle hook runs.
        m_model = new ConnectionSetModel();
        m_fragmentInterface = fragmentInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (m_acInterface != null) {
            m_acInterface.setScreenLandscapeLock(false);
        }

        // Preferences are loaded first so that the saved-state values below override them.
        m_model.loadPrefInfo();

        if (savedInstanceState != null) { // 状態復元
            m_model.setSelectService(savedInstanceState.getInt(KEY_SELECT_SERVICE));
            // The URL is restored only in the intra case, matching onSaveInstanceState, which
            // writes it only then.
            if (m_model.isSelectIntra()) {
                m_model.setInputUrl(savedInstanceState.getString(KEY_EDIT_URL));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Pushes the model's URL and service into the freshly created view.
        m_fragmentInterface.updateTextUrl(m_model.getServerUrl());
        m_fragmentInterface.switchSelectService(m_model.getSelectService());
    }

    @Override
    public void onResume() {
        if (m_acInterface != null) {
            // Resume passes false for hideKeyboard and pause passes true, so the keyboard is
            // hidden whenever the screen leaves the foreground.
            m_acInterface.changeKeyBoardState(false);
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        if (m_acInterface != null) {
            m_acInterface.changeKeyBoardState(true);
        }

        super.onPause();
    }

    /**
     * 状態保存
     *
     * @param outState 保存先
     * @return 保存先
     */
    @Override
    public Bundle onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_SELECT_SERVICE, m_model.getSelectService());
        if (m_model.isSelectIntra()) {
            outState.putString(KEY_EDIT_URL, m_model.getServerUrl());
        }
        return outState;
    }

    /**
     * フラグメント破棄時処理
     */
    @Override
    public void onDestroy() {
        m_model.reset();
        m_fragmentInterface = null;
        super.onDestroy();
    }

    /**
     * URLリストアダプター設定
     *
     * @param adapter  アダプター
     */
    public void setUrlListAdapter(ConnectionSetFrag.UrlListAdapter adapter){
        m_model.setUrlListAdapter(adapter);
    }

    /**
     * ボタンクリック処理
     *
     * @param tag クリックされたボタン
     */
    public void onClick(String tag) { // FragmentViewから
        // The cell tags map to services 0, 1 and 2, and the same numbers go to
        // switchSelectService.
        switch (tag) {
            case "set":
                if (m_acInterface != null) {
                    m_acInterface.showPopupWindow(114, true);
                }
                break;
            case "list":
                m_fragmentInterface.showUrlListDialog(m_model.getUrlListAdapter());
                break;
            case "clear":
                // Clears the model and the field together so that they show the same URL.
                m_model.setInputUrl("");
                m_fragmentInterface.updateTextUrl("");
                break;
            case "ok":
                onClickOKBtn();
                break;
            case "cell_asp":
                onSelectService(0);
                break;
            case "cell_entry":
                onSelectService(1);
                break;
            case "cell_intra":
                onSelectService(2);
                break;
            default:
                break;
        }

    }

    /**
     * URLリストで項目がクリックされたときの処理
     *
     * @param url 選択されたURL
     */
    public void onSelectUrl(String url) {
        m_model.setInputUrl(url);
        m_fragmentInterface.updateTextUrl(url);
    }

    /**
     * URLの削除ボタンクリック時の処理
     *
     * @param index 削除URLのインデックス
     */
    public void onClickUrlDeleteBtn(int index){
        m_model.deleteUrl(index);
    }

    /**
     * キーボード非表示処理
     *
     * @param view 表示中ビュー
     */
    public void onHideKeyBoard(EditText view) {
        // Only the intra service takes typed text, so the field is copied into the model before
        // the keyboard is hidden. For other services the model keeps its URL.
        if (m_model.isSelectIntra()) {
            m_model.setInputUrl(view.getText().toString());
        }

        if (m_acInterface != null) {
            m_acInterface.hideKeyBoard(view);
        }
    }

    /**
     * サービス選択
     *
     * @param service サービス
     */
    private void onSelectService(int service) {
        // Selecting the cell that is already chosen returns without refreshing the view.
        if (m_model.getSelectService() == service) {
            return;
        }

        m_model.setSelectService(service);
        m_fragmentInterface.updateTextUrl(m_model.getServerUrl());
        m_fragmentInterface.switchSelectService(service);
    }

    /**
     * OKボタン処理
     */
    private void onClickOKBtn() {
        // Returns before the progress bar appears, since every later step needs the activity
        // interface.
        if (m_acInterface == null) return;

        m_fragmentInterface.showProgressBar();

        // 社内システムでのURLチェック
        if (m_model.isSelectIntra()) {
            // The empty check comes first, so a blank field gets the not-entered message rather
            // than the invalid-URL one.
            if (m_model.isEmptyUrl()) {
                m_fragmentInterface.showErrorDialog(AppModule.getStrings(R.string.not_entered_url));
                return;
            }

            if (!m_model.isInputUrl()) {
                m_fragmentInterface.showErrorDialog(AppModule.getStrings(R.string.connect_invalid_url));
                return;
            }

            // Once both checks pass, the field shows the model's server URL.
            m_fragmentInterface.updateTextUrl(m_model.getServerUrl());
        }

        // With no network connection the keyword check is skipped and the screen is switched
        // instead.
        if (!m_acInterface.isConnectingNetwork()) {
            if (m_acInterface != null) {
                m_acInterface.switchScreen(197);
            }
            return;
        }


        // The answer comes back through this callback. Success saves the URL, hides the progress
        // bar, passes the server URL to setUrl and then switches screens.
        m_model.checkKeyword(new ConnectionSetModel.KeywordCheckCallBack() {
            @Override
            public void onSuccess(boolean checkResult) {
                // onDestroy clears the activity interface, so a callback that arrives after the
                // screen is gone does nothing.
                if (m_acInterface != null) {
                    m_model.saveUrl();
                    m_fragmentInterface.hideProgressBar();

                    m_acInterface.setUrl(m_model.getServerUrl());
                    m_acInterface.switchScreen(102);
                }
            }

            @Override
            public void onError(String message) {
                // Cleared by onDestroy when the screen is gone before the answer.
                if (m_fragmentInterface != null) {
                    m_fragmentInterface.showErrorDialog(message);
                }
            }
        });
    }

    /**
     * フラグメント用インターフェース
     */
    public interface FragmentInterface {
        /**
         * The fragment view implements these calls, and the controller drops its reference in
         * onDestroy.
         */
        void showUrlListDialog(ConnectionSetFrag.UrlListAdapter adapter);

        void showDeleteUrlDialog(int listPosition);

        void showProgressBar();

        void hideProgressBar();

        void showErrorDialog(String message);

        void updateTextUrl(String url);

        void switchSelectService(int service);
    }
}
