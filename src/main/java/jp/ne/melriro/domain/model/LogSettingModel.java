package jp.ne.melriro.domain.model;

/**
 * Model of the log settings screen. The settings themselves live in LogFileManager, so it holds
 * no state.
 */
public class LogSettingModel extends BaseFragmentModel {

    private static final String TAG = LogSettingModel.class.getSimpleName();

    /**
     * フラグメント破棄時のリセット
     */
    public void reset() {
    }
}
