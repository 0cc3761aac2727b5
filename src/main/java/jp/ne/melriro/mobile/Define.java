package jp.ne.melriro.mobile;

/**
 * Constants shared by the app.
 */
public class Define {
    /**
     * Frame rates (fps) in ascending order. The admin tool's frame-rate values index this table.
     * Index 2 is the default 5 fps.
     */
    public static final int[] FRAME_RATE_IN_PC = {1, 3, 5, 10, 15, 20, 24, 30};

    /** Video widths; the admin tool's video-size values index this table together with the heights */
    public static final int[] VIDEO_WIDTH_IN_PC = {160, 176, 320, 352, 640, 800, 1280, 1920};

    /** Video heights, paired with VIDEO_WIDTH_IN_PC */
    public static final int[] VIDEO_HEIGHT_IN_PC = {120, 144, 240, 288, 480, 600, 720, 1080};

    /** Exposure compensation in EV. Index 4 ("0") is the default. */
    public static final String[] EXPOSURE_LIST = {"-2.0", "-1.5", "-1.0", "-0.5", "0", "+0.5", "+1.0", "+1.5", "+2.0"};

    /** Audio sampling rates (Hz), indexed by the room's sampling-rate number 0-4 */
    public static final int[] AUDIO_SAMPLING_RATE = {8000, 11025, 16000, 22050, 32000};

    /** Clipboard label of copied text */
    public static final String COPY_TEXT = "copy_text";

    private Define() {}

    /**
     * ログファイル関連
     */
    public static class Log {
        /** Choices for the maximum number of log files */
        public static final int[] FILE_COUNT = {1, 3, 5, 7, 10};

        private Log() {}
    }
}
