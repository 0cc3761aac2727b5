/*
 * Starts the app through AppTestSupport.start, then checks DocShareFileManager against real files
 * in the app's external Pictures/DocShare folder. The test writes a JPEG, sets and reads back its
 * EXIF orientation, gets a turned copy and checks its size, then confirms the next write empties
 * the folder. NATIVE graphics mode makes Bitmap encoding and decoding real, so pixel sizes can be
 * checked.
 */
package jp.ne.melriro.data.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import jp.ne.melriro.mobile.AppTestSupport;
import jp.ne.melriro.mobile.MainActivity;

/**
 * The doc-share image files, with DocShareFileManager set up by the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocShareFileTest {

    /**
     * A blank ARGB bitmap compressed as JPEG at quality 90; only its width and height matter to
     * the checks.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void imageIsWrittenAndTurnedByItsExifOrientation() throws Exception {
        MainActivity activity = AppTestSupport.start();
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DocShare");

        assertTrue(DocShareFileManager.writeImageFile(jpeg(40, 20)));
        // The test relies on writeImageFile storing the image as download.jpeg in that folder.
        File download = new File(dir, "download.jpeg");
        // Orientation 6: the picture is shown turned 90 degrees clockwise.
        ExifInterface exif = new ExifInterface(download.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        // saveAttributes rewrites the file in place, so the manager reads the new orientation from
        // disk.
        exif.saveAttributes();

        int orientation = DocShareFileManager.getExifOrientation(download.getPath());
        assertEquals(6, orientation);
        String tmp = DocShareFileManager.getImageFilePath(download.getPath(), orientation);
        assertEquals(new File(dir, "tmp.jpeg").getPath(), tmp);
        Bitmap turned = BitmapFactory.decodeStream(new FileInputStream(tmp));
        // A 40 x 20 picture turned by 90 degrees becomes 20 wide and 40 high.
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());

        // The next image clears the folder, the turned copy included.
        assertTrue(DocShareFileManager.writeImageFile(jpeg(8, 8)));
        assertFalse(new File(tmp).exists());
    }
}
