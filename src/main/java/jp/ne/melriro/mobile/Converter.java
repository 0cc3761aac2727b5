package jp.ne.melriro.mobile;

/**
 * Brings preferences saved by versions that stored no versionCode to the current forms.
 */
public class Converter {

    /**
     * プリファレンスの変換
     * <ul>
     * <li>"Pref"/"cameraSide": "true" (back) becomes "1", "false" (front) becomes "0".</li>
     * <li>"Pref"/videoSizeWidth, videoSizeHeight, videoFrameRate + "Front"/"Back": copied to the
     * per-ID keys "0"/"1" when those are unset. The old keys stay, as ActivityModel still reads
     * them for other camera IDs.</li>
     * <li>"URL"/"UseService": "true" becomes "0" (default service), "false" becomes "2" (intra).</li>
     * </ul>
     */
    public void convertPreferences() {
        String cameraSide = AppModule.prefReader("Pref", "cameraSide");
        if ("true".equals(cameraSide)) {
            AppModule.prefWriter("Pref", "cameraSide", "1");
        } else if ("false".equals(cameraSide)) {
            AppModule.prefWriter("Pref", "cameraSide", "0");
        }

        for (String key : new String[] { "videoSizeWidth", "videoSizeHeight", "videoFrameRate" }) {
            copyPref(key + "Front", key + "0");
            copyPref(key + "Back", key + "1");
        }

        String useService = AppModule.prefReader("URL", "UseService");
        if ("true".equals(useService)) {
            AppModule.prefWriter("URL", "UseService", "0");
        } else if ("false".equals(useService)) {
            AppModule.prefWriter("URL", "UseService", "2");
        }
    }

    private void copyPref(String oldKey, String newKey) {
        String value = AppModule.prefReader("Pref", oldKey);
        if (value != null && AppModule.prefReader("Pref", newKey) == null) {
            AppModule.prefWriter("Pref", newKey, value);
        }
    }
}
