/*
 * Checks that a meeting entered through a webconfm link sends the user back through the link's
 * return URL: completeUrl with res=normal when the room is left, errorUrl with res=error_other
 * when the camera fails. Each test starts MainActivity with a VIEW intent, waits with
 * AppTestSupport until the meeting screen shows and its camera TextureView has a surface, then
 * drives the activity and reads the data of the next activity it started. The second test swaps
 * AppModule's context for one whose resources report R.bool.ARPATIO as true, and puts the activity
 * back before leaving the room.
 */
package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The return to the app that launched a webconfm link.
 */
@RunWith(RobolectricTestRunner.class)
public class CollaboReturnTest {

    /** The app's context as a build for the collaboration app (ARPATIO) sees it. */
    private static Context arpatio(Context app) {
        // Every boolean resource keeps its real value except R.bool.ARPATIO, which always reads
        // true.
        Resources res = app.getResources();
        Resources arpatio = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.ARPATIO || super.getBoolean(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so code that asks for the application
        // context still gets the overridden resources.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return arpatio;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    @Test
    public void leavingLinkedRoomOnFirstStartReturnsToCompleteUrlAndShowsStart() {
        // Registers back camera "0" before the activity starts.
        addCamera();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("webconfm://enter?id=user1&r=1&t=1&SAMPLERATE=2"
                + "&completeUrl=" + Uri.encode("caller://done")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        waitFor(() -> activity.getScreenId() == MainActivity.SCREEN_MEETING && cameraSurfaceShown(activity));
        // Leaving the room with back ends the linked meeting. The following idle runs the posted
        // work that starts the return intent.
        activity.onBackPressed();
        idle();
        assertEquals("caller://done?res=normal", shadowOf(activity).getNextStartedActivity().getDataString());
        // Nothing saved: a start chooses the standard service and shows its login page.
        assertEquals("true", prefs("URL").getString("UseService", null));
        assertEquals(102, activity.getScreenId());
    }

    @Test
    public void cameraFailingInLinkedMeetingReturnsToErrorUrl() {
        addCamera();
        // A front camera that fails to set up: it tells no sensor orientation.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // Only the facing and the stream sizes are set, so SENSOR_ORIENTATION stays unset.
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("1", front);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("webconfm://enter?id=user1&r=1&t=1&nm=User%201"
                + "&SAMPLERATE=2&caminit=on&camtype=back&errorUrl=" + Uri.encode("http://127.0.0.1/err?app=1")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        waitFor(() -> activity.getScreenId() == MainActivity.SCREEN_MEETING && cameraSurfaceShown(activity));
        waitFor(() -> activity.getController().isCameraOpen());

        // From here AppModule hands out the ARPATIO context, so the switch to the front camera
        // runs as that build would.
        AppModule.setContext(arpatio(activity.getApplicationContext()));
        // The settings choose the front camera.
        activity.onChangeCameraType(1);
        // The failure arrives after the switch request, so the test idles the looper until some
        // activity has been started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        // errorUrl already has a query (?app=1), so the result is joined with "&", which gives
        // ...?app=1&res=error_other.
        assertEquals("http://127.0.0.1/err?app=1&res=error_other", back.getDataString());
        // The real context is restored before leaving, so the leave and anything after it use the
        // unmodified resources.
        AppModule.setContext(activity);
        activity.leaveRoom();
    }
}
