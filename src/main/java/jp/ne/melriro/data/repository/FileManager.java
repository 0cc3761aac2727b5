package jp.ne.melriro.data.repository;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.ne.melriro.mobile.Logger;

/**
 * ファイル操作の基本クラス. Directory paths may end with "/" or not.
 */
public class FileManager {
    private static final String TAG = FileManager.class.getSimpleName();

    protected FileManager() {}

    /**
     * ディレクトリ作成 (parents included).
     *
     * @return true: the directory exists afterwards
     */
    public static boolean createDirectory(String dir) {
        File directory = new File(dir);
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * 空ファイル作成.
     *
     * @return true: the file exists afterwards
     */
    public static boolean createFile(String dir, String name) {
        File file = new File(dir, name);
        try {
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * ファイル削除.
     *
     * @return true: deleted; false: missing or not deleted
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /**
     * ディレクトリ内のファイルを全て削除 (sub-directories are left).
     *
     * @param exclude name of a file to keep, or null to delete every file
     * @return true: all deleted; false: the directory can't be read or a file was not deleted
     */
    public static boolean deleteAllFile(String dir, String exclude) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return false;
        }
        boolean result = true;
        for (File file : files) {
            if (file.isFile() && !file.getName().equals(exclude) && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    /**
     * ファイル書き込み. The directory is created when missing and the file is overwritten.
     *
     * @param bufferSize size of the write buffer in bytes
     * @return true: written
     */
    public static boolean writeFile(String dir, String name, byte[] data, int bufferSize) {
        if (!createDirectory(dir)) {
            return false;
        }
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(dir, name)), bufferSize)) {
            os.write(data);
            return true;
        } catch (IOException e) {
            Logger.e(TAG, e.getMessage());
            return false;
        }
    }
}
