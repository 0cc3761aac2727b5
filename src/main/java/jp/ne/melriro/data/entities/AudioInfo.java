/*
 * Has no fields besides the log tag, so an instance carries no state.
 */
package jp.ne.melriro.data.entities;

/**
 * 音声関連の情報を保持するインスタンス (AudioOperator.getAudioInfo が返す).
 * 現在、参照されるメンバーは無い.
 */
public class AudioInfo {
    private static final String TAG = AudioInfo.class.getSimpleName();

    /**
     * コンストラクタ.
     */
    public AudioInfo() {
    }
}
