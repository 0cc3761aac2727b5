package jp.ne.melriro.core;

import android.os.Build;

/**
 * Platform version checks.
 */
public class LiveOn {

    private LiveOn() {}

    /**
     * Tells whether the device runs the given API level or a later one.
     *
     * @param apiLevel API level (Build.VERSION_CODES)
     * @return true: Build.VERSION.SDK_INT >= apiLevel
     */
    public static boolean isSupportSdk(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
