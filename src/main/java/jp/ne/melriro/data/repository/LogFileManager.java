package jp.ne.melriro.data.repository;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.ne.melriro.mobile.AppModule;
import jp.ne.melriro.mobile.Logger;

/**
 * ログファイル管理.<br>
 * One file a day, named yyyyMMdd.log, under files/log of the app. Logging on/off and the maximum
 * number of files are kept in the preferences "Log". The files together stay within 10 MB.
 */
public class LogFileManager extends FileManager {
    private static final String TAG = LogFileManager.class.getSimpleName();

    /** Map keys of getLogFileList: file name, size text (e.g. "12.3KB"), date text */
    public static final String KEY_NAME = "name";
    public static final String KEY_SIZE = "size";
    public static final String KEY_DATE = "date";

    /** FileProvider authority for sharing log files */
    private static final String AUTHORITY = "jp.ne.melriro.mobile.fileprovider";
    private static final String PREF_NAME = "Log";
    private static final String KEY_ENABLE = "enable";
    private static final String KEY_COUNT_MAX = "countMax";
    private static final String DEF_COUNT_MAX = "7";
    private static final String EXTENSION = ".log";
    /** Total size limit of the log files (shown as " / 10" MB) */
    private static final long SIZE_MAX = 10L * 1024 * 1024;
    /** Level names: 0 error, 1 warning, 2 info, 3 debug */
    private static final String[] LEVEL = {"E", "W", "I", "D"};

    private LogFileManager() {}

    /**
     * ログ書き込み. Appends "yyyy/MM/dd HH:mm:ss.SSS level message" to today's file when logging is
     * on. The oldest files are deleted first when the file count or the 10 MB total would pass the
     * limits.
     *
     * @param level   0: error, 1: warning, 2: info, 3: debug
     * @param msg     message
     * @param isForce true: written even when logging is off (every caller passes false)
     */
    public static synchronized void writeLogFile(int level, String msg, boolean isForce) {
        if (!isForce && !isLogEnable()) {
            return;
        }
        Date now = new Date();
        String dir = getLogDirPath();
        if (!createDirectory(dir)) {
            return;
        }
        File file = new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + EXTENSION);
        byte[] line = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(now)
                + " " + LEVEL[level] + " " + msg + "\n").getBytes(StandardCharsets.UTF_8);
        // A new day's file takes one place of the count.
        trimLogFiles(Integer.parseInt(getLogFileCountMax()) - (file.exists() ? 0 : 1), line.length);
        try (OutputStream os = new FileOutputStream(file, true)) {
            os.write(line);
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    public static boolean isLogEnable() {
        return !"false".equals(AppModule.prefReader(PREF_NAME, KEY_ENABLE));
    }

    public static void setLogEnable(boolean isEnable) {
        AppModule.prefWriter(PREF_NAME, KEY_ENABLE, String.valueOf(isEnable));
    }

    /**
     * @return number of log files
     */
    public static int getLogFileCount() {
        return getLogFiles().size();
    }

    /**
     * @return maximum number of log files, one of Define.Log.FILE_COUNT as text
     */
    public static String getLogFileCountMax() {
        String max = AppModule.prefReader(PREF_NAME, KEY_COUNT_MAX);
        return max == null ? DEF_COUNT_MAX : max;
    }

    /**
     * Sets the maximum number of log files and deletes the oldest ones beyond it.
     *
     * @param max one of Define.Log.FILE_COUNT as text
     */
    public static synchronized void setLogFileCountMax(String max) {
        AppModule.prefWriter(PREF_NAME, KEY_COUNT_MAX, max);
        trimLogFiles(Integer.parseInt(max), 0);
    }

    /**
     * @return total size of the log files in MB, to two decimals
     */
    public static double getLogFileTotalSize() {
        return Math.round(getTotalSize() * 100.0 / (1024 * 1024)) / 100.0;
    }

    /**
     * ログファイル一覧.
     *
     * @param isNewestFirst true: newest file first; false: oldest first
     * @return one map a file with KEY_NAME (file name), KEY_DATE (last modified, yyyy/MM/dd HH:mm)
     *         and KEY_SIZE (e.g. "12.3KB"); null when the log folder can't be read
     */
    public static ArrayList<Map<String, String>> getLogFileList(boolean isNewestFirst) {
        if (!createDirectory(getLogDirPath())) {
            return null;
        }
        File[] files = new File(getLogDirPath()).listFiles();
        if (files == null) {
            return null;
        }
        ArrayList<File> logFiles = sortLogFiles(files);
        if (isNewestFirst) {
            Collections.reverse(logFiles);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        ArrayList<Map<String, String>> list = new ArrayList<>();
        for (File file : logFiles) {
            Map<String, String> map = new HashMap<>();
            map.put(KEY_NAME, file.getName());
            map.put(KEY_DATE, format.format(new Date(file.lastModified())));
            map.put(KEY_SIZE, String.format(Locale.US, "%.1fKB", file.length() / 1024.0));
            list.add(map);
        }
        return list;
    }

    /**
     * Content URIs (FileProvider) of the named log files, for sharing.
     */
    public static ArrayList<Uri> getLogFilePathList(ArrayList<String> fileNames) {
        Context context = AppModule.getContext();
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : fileNames) {
            uris.add(FileProvider.getUriForFile(context, AUTHORITY, new File(getLogDirPath(), name)));
        }
        return uris;
    }

    /**
     * @return the file's text, or null when it is missing or can't be read
     */
    public static String readLogFileData(String fileName) {
        File file = new File(getLogDirPath(), fileName);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * @return true: deleted; false: missing or not deleted
     */
    public static synchronized boolean deleteLogFile(String fileName) {
        return deleteFile(getLogDirPath() + fileName);
    }

    private static String getLogDirPath() {
        return AppModule.getContext().getFilesDir().getPath() + "/log/";
    }

    /** Log files, oldest first (names are dates) */
    private static ArrayList<File> getLogFiles() {
        File[] files = new File(getLogDirPath()).listFiles();
        return files == null ? new ArrayList<File>() : sortLogFiles(files);
    }

    private static ArrayList<File> sortLogFiles(File[] files) {
        ArrayList<File> logFiles = new ArrayList<>();
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(EXTENSION)) {
                logFiles.add(file);
            }
        }
        Collections.sort(logFiles);
        return logFiles;
    }

    private static long getTotalSize() {
        long size = 0;
        for (File file : getLogFiles()) {
            size += file.length();
        }
        return size;
    }

    /**
     * Deletes the oldest files until at most count remain and addSize more bytes fit in SIZE_MAX.
     */
    private static void trimLogFiles(int count, long addSize) {
        ArrayList<File> logFiles = getLogFiles();
        long total = addSize;
        for (File file : logFiles) {
            total += file.length();
        }
        for (int i = 0; i < logFiles.size() && (logFiles.size() - i > count || total > SIZE_MAX); i++) {
            total -= logFiles.get(i).length();
            if (!logFiles.get(i).delete()) {
                Logger.e(TAG, "It failed to delete " + logFiles.get(i).getName());
            }
        }
    }
}
