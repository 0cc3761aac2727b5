/*
 * Handles the detail-settings popup buttons. The back tag hides the popup window, and the log_list
 * and log_set tags switch the popup screen to ids 116 and 115. Unknown tags do nothing, and
 * nothing happens without an activity interface.
 */
package jp.ne.melriro.presentation.controller;

/**
 * 詳細設定フラグメントのController
 */
public class DetailSetController extends BaseFragmentController {
    @SuppressWarnings("unused")
    private static final String TAG = DetailSetController.class.getSimpleName();

    public void onClickBtn(String tag) {
        if (m_acInterface == null) {
            return;
        }

        switch (tag) {
            case "back":
                m_acInterface.hidePopupWindow(true);
                break;
            case "log_list":
                m_acInterface.switchPopupScreen(116);
                break;
            case "log_set":
                m_acInterface.switchPopupScreen(115);
                break;
            default:
                break;
        }

    }
}
