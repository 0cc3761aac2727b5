package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.ne.melriro.portal.PortalServer;

/**
 * Starts the app under Robolectric, its host here (README: "Start the app"). Left out of the
 * default test run. It prints the screen that shows and answers OK to a dialog, as a user would.
 * With -Dportal=true the portal stand-in starts and its URL is saved as the intranet server, so
 * the start lands on the login page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        PortalServer portal = null;
        if (Boolean.getBoolean("portal")) {
            portal = new PortalServer(0);
            saveIntraUrl(portal.start());
        }
        MainActivity activity = AppTestSupport.start();
        System.out.println("Screen shown: " + activity.getScreenId());
        WebView web = findByClass(activity.getWindow().getDecorView(), WebView.class);
        if (web != null) {
            System.out.println("Login page loaded: " + shadowOf(web).getLastLoadedUrl());
        }
        if (latestDialog() instanceof AlertDialog) {
            // As a user would: read the dialog and answer OK.
            System.out.println("Dialog: " + dialogMessage());
            ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            System.out.println("After OK, screen shown: " + activity.getScreenId());
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath());
        if (portal != null) {
            portal.stop();
        }
    }
}
