package jp.ne.melriro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import jp.ne.melriro.portal.PortalServer;

/**
 * Helpers the tests share: starting the app, waiting for the main looper, finding views and
 * reading dialogs.
 */
public final class AppTestSupport {

    private AppTestSupport() {}

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Saves url as the selected intranet server, as the connection-settings screen does. */
    public static void saveIntraUrl(String url) {
        prefs("URL").edit().putString("UseService", "2").putString("UrlIndex", "0").putString("0", url).commit();
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(connected);
    }

    /**
     * Starts the app as a user who granted the permissions it asks for; returns once the first
     * screen shows, the login page (102) with the portal's answer.
     */
    public static MainActivity start() {
        return startLifecycle().get();
    }

    /** As start, keeping the activity's lifecycle, to pause, stop and resume it. */
    public static ActivityController<MainActivity> startLifecycle() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> lifecycle = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = lifecycle.get();
        waitFor(() -> activity.getScreenId() != 102 || loginPageAnswered(activity));
        return lifecycle;
    }

    /**
     * True once the login page (102) has the portal's answer: its page loaded, or about:blank and
     * a dialog that says why not. Until then a thread of the page asks the portal.
     */
    public static boolean loginPageAnswered(MainActivity activity) {
        android.webkit.WebView web = findByClass(activity.getWindow().getDecorView(), android.webkit.WebView.class);
        return web != null && shadowOf(web).getLastLoadedUrl() != null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that background threads post. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findByTag(MainActivity activity, Object tag) {
        return (T) activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    public static <T extends View> T findByClass(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findByClass(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogMessage() {
        Dialog dialog = latestDialog();
        if (dialog == null) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Room information as the portal stand-in's login page sends it for its "Meeting room". */
    public static final String ROOM_INFORMATION = "CLASSNAME=Meeting room\nCLASSID=1\nCOMPANYID=1\nCATEGORY=0\n"
            + "SAMPLERATE=2\nMAXPARTICIPANT=20\nMODE_CALL_USER_TYPE=0\nMODE_AVAILABLE_AP_SHARE=1\n"
            + "MODE_AVAILABLE_AP_SHARE_REQUIRE=1\nMODE_AVAILABLE_HIGH_RESOLUTION=1\nMODE_AVAILABLE_HD_MODE=1\n"
            + "MODE_SMARTPHONE_DISPLAY_ROTATABLE=1\nMODE_SUPPORTED_SAMPLING_RATE=1\nMODE_SUPPORTED_TUNNELING=1";

    /**
     * Enters the "Meeting room" as user "user1" ("User 1") from the loaded login page (screen 102,
     * see Portal), the way the page's script calls its AndroidObject bridge, with a built-in
     * camera present; returns once the meeting screen (103) shows and the camera is open.
     */
    public static void enterRoom(MainActivity activity) {
        addCamera();
        waitFor(() -> loginPageAnswered(activity));
        android.webkit.WebView web = findByClass(activity.getWindow().getDecorView(), android.webkit.WebView.class);
        jp.ne.melriro.Interfaces.JSLoginInterface bridge = (jp.ne.melriro.Interfaces.JSLoginInterface)
                shadowOf(web).getJavascriptInterface("AndroidObject");
        bridge.enteringRoom("S1", 1, "user1", "user1", "User 1", 0, 0, ROOM_INFORMATION, 1, "Meeting room", 0, "");
        waitFor(() -> activity.getScreenId() == MainActivity.SCREEN_MEETING && cameraSurfaceShown(activity));
        waitFor(activity::isCameraOn);
    }

    /**
     * Adds a back camera "0" (sensor turned 90 degrees, YUV sizes 320x240, 640x480, 1280x720) to
     * the camera2 service.
     */
    public static void addCamera() {
        android.hardware.camera2.CameraCharacteristics characteristics =
                org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        org.robolectric.shadows.ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING,
                android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                org.robolectric.shadows.StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(android.graphics.ImageFormat.YUV_420_888, new android.util.Size(320, 240))
                        .addOutputSize(android.graphics.ImageFormat.YUV_420_888, new android.util.Size(640, 480))
                        .addOutputSize(android.graphics.ImageFormat.YUV_420_888, new android.util.Size(1280, 720))
                        .build());
        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /**
     * Robolectric draws no hardware layers, so a TextureView never gets its surface; this gives
     * the camera's TextureView on the meeting screen one, as the render thread would once it is
     * shown. False while the view is not on screen yet.
     */
    public static boolean cameraSurfaceShown(MainActivity activity) {
        android.view.TextureView view = findByClass(activity.getWindow().getDecorView(), android.view.TextureView.class);
        if (view == null || !view.isAttachedToWindow()) {
            return false;
        }
        if (view.getSurfaceTexture() == null) {
            android.graphics.SurfaceTexture texture = new android.graphics.SurfaceTexture(0);
            view.setSurfaceTexture(texture);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
        return true;
    }

    /**
     * The portal stand-in on a free port of 127.0.0.1, as a JUnit rule: it runs around each test
     * (before the @Before methods, until after the @After ones). With saveUrl its URL is saved as
     * the intranet server first (saveIntraUrl), so the app starts on its login page (102).
     */
    public static final class Portal extends PortalServer implements TestRule {
        private final boolean m_saveUrl;

        public Portal(boolean saveUrl) {
            super(0);
            m_saveUrl = saveUrl;
        }

        @Override
        public Statement apply(Statement base, Description description) {
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    String url = start();
                    if (m_saveUrl) {
                        saveIntraUrl(url);
                    }
                    try {
                        base.evaluate();
                    } finally {
                        stop();
                    }
                }
            };
        }
    }
}
