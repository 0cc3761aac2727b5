package jp.ne.melriro.mobile;

import android.util.Log;

/**
 * Writes to the Android log. A null message is written as "null".
 */
public class Logger {
    /** Tag used when the caller gives none */
    private static final String TAG = "melriro";

    private Logger() {}

    /**
     * デバッグログ
     */
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * エラーログ
     */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * エラーログ (固定タグ)
     */
    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
