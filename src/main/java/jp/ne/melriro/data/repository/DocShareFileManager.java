/*
 * Static file helpers for sending documents and images. PDF bytes are written to a content URI.
 * Images are decoded, sometimes reoriented, encoded as JPEG and stored as tmp.jpeg or
 * download.jpeg in a DocShare folder under the app's external pictures directory. init must run
 * first, because it sets the shared ContentResolver and folder path that the other methods use.
 * EXIF orientation is read with the metadata-extractor library and passed by the caller into
 * getImageFilePath, while writing, deleting and creating folders go to the inherited FileManager
 * helpers.
 */
package jp.ne.melriro.data.repository;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.ne.melriro.core.LiveOn;
import jp.ne.melriro.mobile.Logger;

/**
 * DocShare専用.<br>
 * ファイルデータの書き込み、読み込みを行うクラス。<br>
 * サービス開始時にcontextを貰ってinitする。
 */
public class DocShareFileManager extends FileManager {
    private static final String TAG = DocShareFileManager.class.getSimpleName();

    /**
     * Set by init and null before it, so every method that uses a URI needs init to have run.
     */
    private static ContentResolver s_cr = null;
    /**
     * Stays empty if init finds no external pictures directory.
     */
    private static String s_imageDirPath = "";

    /**
     * Private, so the class is used only through its static methods.
     */
    private DocShareFileManager() {    }

    /**
     * クラスの初期化
     *
     * @param context アプリケーションコンテキスト
     */
    public static void init(Context context) {
        s_cr = context.getContentResolver();
        File path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (path != null) {
            // The trailing slash is needed because file names are appended directly, giving for
            // example .../Pictures/DocShare/tmp.jpeg.
            s_imageDirPath = path.getPath() + "/DocShare/";
        }
    }

    /**
     * ＤｏｃＳｈａｒｅへのＰＤＦ送信.<br>
     *
     * @param filePath PDFファイルのURIパス名
     * @param data ファイルのデータ
     * @return true: 書き込み成功、false: 失敗.
     */
    public static boolean writePdfFile(String filePath, byte[] data) {
        // filePath is parsed as a URI string, not as a file-system path.
        Uri file = Uri.parse(filePath);

        // The stream is closed on every path, a failed write too.
        try (OutputStream ops = s_cr.openOutputStream(file)) {
            // openOutputStream may return null; then nothing is written and the method falls
            // through to return false.
            if (ops != null) {
                ops.write(data);
                ops.flush();
                return true;             //  正常終了
            }

        } catch (IOException e) {
            Logger.e(e.getMessage());
        }

        return false;              //  異常終了
    }

    /**
     * ＤｏｃＳｈａｒｅへの画像送信.<br>
     * 所定のフォルダに"download画像ファイル"を作成 (一時ファイル作成)<br>
     *  ＊登録済みは全て削除してから作成<br>
     *
     * @param data ファイルのデータ
     * @return true: 書き込み成功、false: 失敗.
     */
    public static boolean writeImageFile(byte[] data) {
        File tempDirectory = new File(s_imageDirPath);
        // Old files in the folder are removed first. A failed delete is only logged and the write
        // still goes ahead.
        if (tempDirectory.exists() && tempDirectory.isDirectory()) {
            if (!deleteAllFile(s_imageDirPath, null)) {
                Logger.e(TAG, "It failed to delete imageFile in Directory.");
            }
        }

        // The name is always download.jpeg, so each call replaces the previous image.
        return writeFile(s_imageDirPath, "download.jpeg", data, 4096);     //  4Kbytes
    }

    /**
     * 一時的に作成された画像ファイルの削除<br>
     *
     * @return true: 削除成功、false: 失敗.
     */
    public static boolean deleteTmpFile() {
        // Removes only download.jpeg; the tmp.jpeg written by saveImage stays.
        return deleteFile(s_imageDirPath + "download.jpeg");
    }

    /**
     * 画像フォルダ内のファイルをすべて削除する<br>
     *
     * @return true: 削除成功、false: 失敗.
     */
    public static boolean deleteTmpFileAll() {
        // Passes null as the second argument, the same as writeImageFile does.
        return deleteAllFile(s_imageDirPath, null);
    }

    /**
     * イメージファイルのExif情報から写真の向き情報を取得する。<br>
     *
     * @param path 画像ファイルのパス
     * @return 写真の向き情報 (1,2,3,4,5,6,7,8): 取得できない場合は 0
     */
    public static int getExifOrientation(String path) throws IOException, ImageProcessingException {
        File file = new File(path);

        // An unreadable or unsupported file makes readMetadata throw, and that reaches the caller.
        // A missing orientation tag only gives 0.
        Metadata metadata = ImageMetadataReader.readMetadata(file);
        ExifIFD0Directory exifIFD0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

        // 写真の向き情報の初期はなし (0)
        int orientation = 0;
        if (exifIFD0Directory != null) {
            try {
                // Orientation情報 (TAG_ORIENTATION/274) を取得する
                orientation = exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            } catch (MetadataException e) {
                // Orientationがない場合は 0 のまま
            }
        }
        return orientation;
    }

    /**
     * イメージファイルのExif情報から写真の向き情報を取得する。<br>
     *
     * @param uri  画像ファイルのUri
     * @return 写真の向き情報 (1,2,3,4,5,6,7,8): 取得できない場合は 0
     */
    public static int getExifOrientation(Uri uri) throws IOException, ImageProcessingException {
        // A missing URI makes openInputStream throw FileNotFoundException, an IOException, which
        // reaches the caller.
        InputStream inputStream = s_cr.openInputStream(uri);

        Metadata metadata;
        try {
            metadata = ImageMetadataReader.readMetadata(inputStream);
        } finally {
            // Closed in finally so the stream is released even when metadata parsing throws.
            inputStream.close();
        }
        ExifIFD0Directory exifIFD0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

        // 写真の向き情報の初期はなし (0)
        int orientation = 0;
        if (exifIFD0Directory != null) {
            try {
                orientation = exifIFD0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            } catch (MetadataException e) {
                // Orientationがない場合は 0 のまま
            }
        }
        return orientation;
    }

    /**
     * 引数のPathが示す画像ファイルをbitmapに変換し、内部のtmpファイルに保存します。<br>
     * その変換後のファイルのパスを返します。<br>
     *
     * @param filePath (String形式)
     * @param orientation (int形式)
     *
     * @return String 変換後の画像ファイルを保存しているパスを返す
     */
    public static String getImageFilePath(String filePath, int orientation) {
        Bitmap bitmap;
        String tmpFilePath = null;

        Matrix rotateMatrix = new Matrix();
        // On the branch for API level P the orientation argument is not used. The other branch
        // decodes with BitmapFactory and builds a matrix from the orientation.
        if (LiveOn.isSupportSdk(Build.VERSION_CODES.P)) {
            // API 28以上はImageDecoderで読み込み、向きの変換は行わない
            File file = new File(filePath);
            try {
                ImageDecoder.Source source = ImageDecoder.createSource(file);
                // copy makes a mutable ARGB_8888 bitmap from the decoded image.
                bitmap = ImageDecoder.decodeBitmap(source).copy(Bitmap.Config.ARGB_8888, true);
            } catch (IOException e) {
                Logger.e(TAG, "It failed to crate Bitmap. e = " + e.getMessage());
                return null;
            }
        } else {
            bitmap = BitmapFactory.decodeFile(filePath);
            // A missing, unreadable or non-image file decodes to null.
            if (bitmap == null) {
                return null;
            }
            // For example, orientation 6 rotates 90° clockwise, so a 4000×3000 bitmap comes out
            // 3000×4000 from createBitmap below. Values outside 1 to 8, including 0, keep the
            // identity matrix.
            switch (orientation) {
                case 1:
                    break;
                case 2:
                    // 左右反転
                    rotateMatrix.postScale(-1, 1);
                    break;
                case 3:
                    // 180°回転
                    rotateMatrix.postScale(-1, -1);
                    break;
                case 4:
                    // 上下反転
                    rotateMatrix.postScale(1, -1);
                    break;
                case 5:
                    // 時計回りに90度回転後、左右反転
                    rotateMatrix.postRotate(90);
                    rotateMatrix.postScale(-1, 1);
                    break;
                case 6:
                    // 縦 時計回りに90度回転 RIGHT TOP
                    rotateMatrix.postRotate(90);
                    break;
                case 7:
                    // 時計回りに90度回転後、上下反転
                    rotateMatrix.postRotate(90);
                    rotateMatrix.postScale(1, -1);
                    break;
                case 8:
                    // 縦 反時計回りに90度回転 LEFT BOTTOM
                    rotateMatrix.postRotate(90);
                    rotateMatrix.postScale(-1, -1);
                    break;
                default:
                    break;
            }
        }
        Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
        bitmap.recycle();

        // On success the fixed tmp.jpeg path is returned; if saving fails, tmpFilePath stays null.
        if (saveImage(rotateBitmap)) {
            tmpFilePath = s_imageDirPath + "tmp.jpeg";
        }

        rotateBitmap.recycle();

        return tmpFilePath;
    }

    /**
     * 引数のUriが示す画像ファイルをbitmapに変換し、内部のtmpファイルに保存します。<br>
     * その変換後のファイルのパスを返します。<br>
     * @param uri (Uri形式)
     * @param orientation (int形式)
     *
     * @return String 変換後の画像ファイルを保存しているパスを返す
     */
    public static String getImageFilePath(Uri uri, int orientation) {
        Bitmap bitmap;
        String tmpFilePath = null;
        Matrix rotateMatrix = new Matrix();

        try {
            ImageDecoder.Source source = ImageDecoder.createSource(s_cr, uri);
            // This overload always decodes with ImageDecoder, with no API-level check.
            bitmap = ImageDecoder.decodeBitmap(source).copy(Bitmap.Config.ARGB_8888, true);

        } catch (IOException e) {
            Logger.e(TAG, "It failed to crate Bitmap. e = " + e.getMessage());
            return null;
        }

        // The display name is used only to find the extension; a null name returns null before
        // anything is saved.
        String fileName = contentResolverQuery(uri, OpenableColumns.DISPLAY_NAME);
        if (fileName == null) {
            return null;
        }

        // Takes the text after the last dot, so "photo.JPG" gives "JPG", which the
        // case-insensitive checks below accept. A name with no dot yields the whole name.
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

        // JPEGで向き情報がある場合のみBitmapを作り直す
        if (("jpg".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension))
                && orientation != 0 && orientation != 1) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
        }

        // The same tmp.jpeg path as the file-path overload, so each call replaces the last result.
        if (saveImage(bitmap)) {
            tmpFilePath = s_imageDirPath + "tmp.jpeg";
        }

        bitmap.recycle();

        return tmpFilePath;
    }

    /**
     * ContentResolverを介してOpenableColumnが持つ属性値を取得します。<br>
     * @param uri 対象のUri
     * @param columnName 取得するカラム名
     * @return 属性値。取得できない場合は null
     */
    public static String contentResolverQuery(Uri uri, String columnName) {
        // Asks only for the requested column and reads column 0 of the first row.
        Cursor cursor = s_cr.query(uri,new String[] {columnName}, null, null, null);
        String value;
        if (cursor != null) {
            cursor.moveToFirst();
            value = cursor.getString(0);
            // The cursor is closed as soon as the value has been read.
            cursor.close();

        } else {
            value = null;

        }

        return value;
    }

    /**
     * DocShareへ送る前に一時的にファイル化＜tmp.jpeg＞する画像を保存します。<br>
     * @param bitmap 保存する画像のBitmapオブジェクト
     * @return true: 保存成功、false: 失敗.
     */
    private static boolean saveImage(Bitmap bitmap) {
        // Creates the DocShare folder if needed before anything is written.
        if (!createDirectory(s_imageDirPath)) {
            Logger.e(TAG, "It failed to Create directory.");
            return false;
        }

        String tmpFilePath = s_imageDirPath + "tmp.jpeg";
        File tmpFile = new File(tmpFilePath);
        // An existing tmp.jpeg is deleted and created again so the new image fully replaces it. A
        // failure at any of these steps returns false without writing.
        if (tmpFile.exists()) {
            if (!deleteFile(tmpFilePath)) {
                Logger.e(TAG, "It failed to delete tmpFile.");
                return false;
            }
        }

        if (!createFile(s_imageDirPath, "tmp.jpeg")) {
            Logger.e(TAG, "It failed to create newTmpFile.");
            return false;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes at quality 100 into memory so that writeFile can take a byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // Uses the same 4096 buffer size as writeImageFile.
        if (!writeFile(s_imageDirPath, "tmp.jpeg", baos.toByteArray(), 4096)) {
            Logger.e(TAG, "It failed to write to storage.");
            return false;
        }

        return true;
    }

}
