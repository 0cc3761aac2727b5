/*
 * Enters a room through the login-page helper or through a webconfm link intent, then checks the
 * results. The checks cover the controller's login, user and room state, the calls the conference
 * recorded, the camera, and the pictures in the meeting fragment's tile strip. Views are found by
 * tag or class, and the layout is read from MeetingFrag's fields. Camera state and the login
 * page's WebView are polled with waitFor, since they are not ready right after start.
 */
package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

import jp.ne.melriro.Interfaces.JSLoginInterface;
import jp.ne.melriro.core.Conference;
import jp.ne.melriro.presentation.controller.ActivityController;

/**
 * Entering a room (login page, webconfm link), the meeting screen (103), own video and the other
 * participants' video.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingTest {
    @Rule
    public final Portal m_portal = new Portal(true);

    /**
     * All recorded calls of one kind, in the order they were sent.
     */
    private static List<Conference.Sent> sent(MainActivity activity, String kind) {
        return activity.getConference().getSent().stream().filter(s -> s.kind.equals(kind)).collect(Collectors.toList());
    }

    /**
     * The fragment in the main container cast to MeetingFrag; on another screen the cast throws.
     */
    private static MeetingFrag meeting(MainActivity activity) {
        return (MeetingFrag) activity.getSupportFragmentManager().findFragmentById(R.id.main_screen);
    }

    /** The picture the strip's tile (1000 for oneself, else the remote number) shows. */
    private static Bitmap tilePicture(MainActivity activity, int tag) {
        // The tile's inner image view holds the picture; the result is null until the view has a
        // drawable.
        MainImageView tile = findByTag(activity, tag);
        ImageView image = tile.findViewWithTag(MainImageView.TAG_BITMAP);
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void enteringFromLoginPageShowsMeetingAndOpensCamera() {
        MainActivity activity = start();
        enterRoom(activity);

        assertEquals(103, activity.getScreenId());
        assertTrue(meeting(activity) != null);
        ActivityController controller = activity.getController();
        assertTrue(controller.getLoginInfo().isEnter());
        assertEquals(1, activity.getLoginStatus());
        assertEquals("user1", controller.getUserInfo().getUserId());
        assertEquals("Meeting room", controller.getShareInfo().getRoomInfo().get("CLASSNAME"));
        assertEquals(1, controller.getRoomInfo().getRoomId());
        assertEquals(2, controller.getRoomInfo().getSamplingRate());
        // The first call to the conference is enteringRoom, and its ninth argument carries
        // ROOM_INFORMATION from the test support.
        Conference.Sent entering = activity.getConference().getSent().get(0);
        assertEquals("enteringRoom", entering.kind);
        assertEquals(ROOM_INFORMATION, entering.args.get(8));
        assertTrue(controller.isCameraOpen());
    }

    @Test
    public void disconnectedCameraIsClosed() {
        MainActivity activity = start();
        enterRoom(activity);
        waitFor(() -> activity.getController().isCameraOpen());
        // Reads the shadow's last opened device before the disconnect, so it can be checked
        // afterwards.
        CameraDevice camera = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        waitFor(() -> !activity.getController().isCameraOpen());
        // The shadow's private closed field, read by reflection, shows the app closed the device.
        assertTrue((Boolean) ReflectionHelpers.getField(Shadow.extract(camera), "closed"));
    }

    @Test
    public void connectionSettingsLinkOfLoginPageReturnsTo101() {
        MainActivity activity = start();
        // The login page loads after start, so the test waits for its WebView.
        waitFor(() -> findByClass(activity.getWindow().getDecorView(), WebView.class) != null);
        WebView web = findByClass(activity.getWindow().getDecorView(), WebView.class);
        ((JSLoginInterface) shadowOf(web).getJavascriptInterface("AndroidObject")).connectionConfig();
        idle();
        // The link goes back to screen 101 without entering a room.
        assertEquals(101, activity.getScreenId());
        assertFalse(activity.getController().getLoginInfo().isEnter());
    }

    @Test
    public void webconfmLinkFromAnotherAppEntersWithCameraAndFrameRate() {
        // Registered before the activity is built; the test then waits for the camera to be on.
        addCamera();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("webconfm://enter?r=7&t=3&id=u9&pw=secret&nm=Nine"
                + "&caminit=on&camtype=front&framerate=10&SAMPLERATE=1&CLASSNAME=Lab&MODE_AVAILABLE_HIGH_RESOLUTION=1"));
        // The link is the activity's starting intent, so the room is entered from it without the
        // login page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        waitFor(() -> cameraSurfaceShown(activity));
        waitFor(activity::isCameraOn);

        ActivityController controller = activity.getController();
        assertEquals(103, activity.getScreenId());
        assertTrue(controller.getLoginInfo().isSchemeLogin());
        assertTrue(controller.getLoginInfo().isCameraInitOn());
        assertEquals("front", controller.getLoginInfo().getLaunchParam().get("camtype"));
        // camtype=front gives camera mode 0.
        assertEquals(0, controller.getCameraMode());
        assertEquals(10, controller.getFrameRate());
        assertEquals("u9", controller.getUserInfo().getUserId());
        assertEquals(7, controller.getRoomInfo().getRoomId());
        assertEquals(3, controller.getRoomInfo().getTopRoomId());
        assertEquals("Lab", controller.getRoomInfo().getName());
        // The password is not a room information item.
        assertNull(controller.getShareInfo().getRoomInfo().get("pw"));
        // Exactly one enteringRoom is sent.
        assertEquals(1, sent(activity, "enteringRoom").size());
    }

    @Test
    public void webconfmLinkWithoutIdOpensItsErrorUrl() {
        // errorUrl is encoded, so its own "://" stays inside one parameter value.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("webconfm://enter?r=7&t=3&SAMPLERATE=1"
                + "&errorUrl=" + Uri.encode("caller://result")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        idle();

        // What a start shows with the portal's URL saved.
        assertEquals(102, activity.getScreenId());
        assertFalse(activity.getController().getLoginInfo().isEnter());
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The answer is the errorUrl with res=error_param added, started from the application.
        assertEquals("caller://result?res=error_param", answer.getDataString());
        // Nothing reaches the conference.
        assertTrue(activity.getConference().getSent().isEmpty());
    }

    /**
     * A frame of the back camera (sensor turned 90 degrees), left half red and right half blue,
     * becomes an upright picture (red above blue) and goes to the conference.
     */
    @Test
    public void ownFramesShowTheTurnedSelfPictureAndReachTheConference() throws Exception {
        MainActivity activity = start();
        enterRoom(activity);
        activity.onChangeSpeechRight(true);
        idle();
        // With speech right on, the meeting fragment has a base rectangle for the self view.
        assertTrue(meeting(activity).m_selfBase != null);

        int width = 320;
        int height = 240;
        // NV21 holds a luma plane of width * height bytes followed by interleaved V and U bytes,
        // one pair per 2 x 2 block; 320 x 240 needs 76800 + 38400 = 115200 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean red = x < width / 2;
                nv21[y * width + x] = (byte) (red ? 82 : 41);
                // For pixel (3, 5) the pair starts at 76800 + 2 * 320 + 2 = 77442; x & ~1 makes
                // both columns of a block share one V, U pair.
                int uv = width * height + (y / 2) * width + (x & ~1);
                nv21[uv] = (byte) (red ? 240 : 110);
                nv21[uv + 1] = (byte) (red ? 90 : 240);
            }
        }
        // Frames are taken at most at the frame rate since entering.
        Thread.sleep(150);
        // The 90 passed here is the sensor's turn that the picture must undo.
        activity.getController().onVideoInput(nv21, width, height, 15, 90, 1);
        idle();

        Conference.Sent frame = sent(activity, "onVideoInput").get(0);
        // The conference gets the very array passed in, not a copy.
        assertSame(nv21, frame.args.get(0));
        Bitmap self = tilePicture(activity, 1000);
        // Turning 90 degrees swaps the sides, giving 240 wide and 320 high; the left half, x below
        // 160, becomes the top half, rows below 160.
        assertEquals(240, self.getWidth());
        assertEquals(320, self.getHeight());
        // (120, 60) lies in the top half and (120, 260) in the bottom half.
        int top = self.getPixel(120, 60);
        int bottom = self.getPixel(120, 260);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }

    @Test
    public void twoSpeakersAreLaidOutSideBySideAndOneLeaving() {
        MainActivity activity = start();
        enterRoom(activity);
        activity.onClientJoin("u2", "Bob");
        activity.onClientJoin("u3", "Carol");
        // Two speaker slots are set after both clients join and before their video arrives.
        activity.onChangeManySpeakerNum(2);
        Bitmap bob = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Bitmap carol = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        activity.onRemoteVideo("u2", "Bob", bob);
        activity.onRemoteVideo("u3", "Carol", carol);
        idle();

        MeetingFrag meeting = meeting(activity);
        // Slots follow the order in which video arrived: u2, then u3.
        assertEquals("u2", meeting.m_remoteUserId[0]);
        assertEquals("u3", meeting.m_remoteUserId[1]);
        Rect first = meeting.m_remoteBase[0];
        Rect second = meeting.m_remoteBase[1];
        assertTrue(first.width() > 0 && first.height() > 0);
        assertEquals(first.width(), second.width());
        assertFalse(Rect.intersects(first, second));
        // Tile 1 shows Carol's bitmap object itself.
        assertSame(carol, tilePicture(activity, 1));

        activity.onClientLeave("u2");
        idle();
        assertEquals(1, activity.m_clientList.size());
        assertEquals("u3", meeting.m_remoteUserId[0]);
        // Slot 1 is cleared once only one participant is left.
        assertNull(meeting.m_remoteBase[1]);
        // Carol's tile moved to number 0.
        assertSame(carol, tilePicture(activity, 0));

        activity.onChangeManySpeakerNum(1);
        idle();
        // The single speaker's view covers both earlier cells.
        assertTrue(meeting.m_remoteBase[0].contains(first) && meeting.m_remoteBase[0].contains(second));

        // The strip's selection is cancelled while no tile is selected.
        findByClass(activity.getWindow().getDecorView(), ImageScrollView.class).cancelSelectView();
        idle();
    }
}
