/*
 * Drives the app's screen sharing under Robolectric. The Portal rule and setUp start MainActivity
 * and enter a room, then each test calls MainActivity's callbacks as server events and checks what
 * the app sent through the Conference's recorded Sent list. Helpers read that list by kind:
 * command codes, free messages, or the last call of one kind. The system's overlay and capture
 * permission screens are answered with ShadowActivity results. The capture grant carries the
 * Projection binder, and ShadowCaptureReader hands a Frame to the sending side. Viewing, sharing
 * one's own screen and answering share requests each have their own group of tests.
 */
package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.melriro.core.Conference;
import jp.ne.melriro.data.service.CaptureScreenService;
import jp.ne.melriro.domain.model.APShareSender;

/**
 * Screen sharing in a meeting: viewing another participant's screen (110) and sharing one's own.
 * The tests play the server through MainActivity's methods and the system's permission screens
 * through activity results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = APShareTest.ShadowCaptureReader.class)
public class APShareTest {
    /**
     * As a JUnit rule it wraps each test, setUp included; its argument is passed as it stands.
     */
    @Rule
    public final Portal m_portal = new Portal(true);
    private MainActivity m_activity;

    @Before
    public void setUp() {
        // Every test starts inside a room with MainActivity running.
        m_activity = start();
        enterRoom(m_activity);
    }

    // ------------------------------------------------------
    // Viewing.
    // ------------------------------------------------------

    @Test
    public void shareIsDrawnResizedAndStopped() {
        // A 64 x 48 desktop shared by user2, which opens the viewer.
        startShare(64, 48);
        assertEquals(110, m_activity.getScreenId());
        // First show on a mobile network: key frame + zoom mode (2), then restart and a key frame.
        assertEquals(Arrays.asList(2, 8231, 1), commands());
        APShareView view = findByClass(m_activity.getWindow().getDecorView(), APShareView.class);
        // The viewer's largest zoom as set up for this 64 x 48 desktop.
        assertEquals(6.0f, view.m_maxScale, 0);
        // The share item tells the state.
        assertEquals(m_activity.getString(R.string.ap_share_viewing), shareItem().getTitle().toString());

        m_activity.onCallHold();
        // Call hold darkens the viewer's background, and releasing the hold brings back gray.
        assertEquals(Color.DKGRAY, ((ColorDrawable) view.getBackground()).getColor());
        m_activity.onCallHoldRelease();
        assertEquals(Color.GRAY, ((ColorDrawable) view.getBackground()).getColor());

        int[] pixels = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.YELLOW};
        // The rect runs from x 2 to 5 and y 1 to 3 with the right and bottom edges excluded: 3 x 2
        // pixels, filled row by row. Row 1 is RED, GREEN, BLUE at x 2 to 4, and row 2 is WHITE,
        // BLACK, YELLOW.
        m_activity.apShareRect((short) 2, (short) 1, (short) 5, (short) 3, pixels, 0);
        Bitmap picture = ReflectionHelpers.getField(view, "m_picture");
        assertEquals(Color.RED, picture.getPixel(2, 1));
        assertEquals(Color.BLUE, picture.getPixel(4, 1));
        assertEquals(Color.WHITE, picture.getPixel(2, 2));
        assertEquals(Color.YELLOW, picture.getPixel(4, 2));
        // Pixels just outside the rect stay 0, so nothing is drawn past its edges.
        assertEquals(0, picture.getPixel(1, 1));
        assertEquals(0, picture.getPixel(5, 2));

        // The share item asks for a key frame while the viewer shows.
        shadowOf(m_activity).clickMenuItem(R.id.apshare);
        assertEquals(Arrays.asList(2, 8231, 1, 1), commands());

        // After the resize the viewer holds a new 32 x 24 bitmap.
        m_activity.apShareResize((short) 32, (short) 24, (short) 128, (short) 128);
        picture = ReflectionHelpers.getField(view, "m_picture");
        assertEquals(32, picture.getWidth());
        assertEquals(24, picture.getHeight());

        // user2's stop brings the meeting screen back, clears the receive flag and drops the
        // bitmap.
        m_activity.onAPShareStop(0, "user2", "User 2");
        idle();
        assertEquals(MainActivity.SCREEN_MEETING, m_activity.getScreenId());
        assertFalse(m_activity.getController().getAPShareInfo().isAPShareReceive());
        assertNull(ReflectionHelpers.getField(view, "m_picture"));
    }

    @Test
    public void tooLargeDesktopIsRefusedWithMessage() {
        // The message names 3840 x 2160, not the desktop's own 3841 width, and the viewer never
        // opens.
        startShare(3841, 2160);
        assertEquals(MainActivity.SCREEN_MEETING, m_activity.getScreenId());
        assertFalse(m_activity.getController().getAPShareInfo().isAPShareReceive());
        assertEquals(String.format(m_activity.getString(R.string.ap_share_too_large_desktop_msg1), "User 2")
                + "3840 x 2160" + m_activity.getString(R.string.ap_share_too_large_desktop_msg2), dialogMessage());
    }

    @Test
    public void viewerBackFromMeetingScreenAsksKeyFrameOnResume() {
        startShare(64, 48);
        // Back from the viewer returns to the meeting screen.
        m_activity.onBackPressed();
        idle();
        assertEquals(MainActivity.SCREEN_MEETING, m_activity.getScreenId());
        // Leaving the viewer stops the stream while the share goes on.
        assertEquals(8232, (int) last(commands()));

        // Reopening through the share item sends the three commands checked below, at the end of
        // the list.
        shadowOf(m_activity).clickMenuItem(R.id.apshare);
        idle();
        assertEquals(110, m_activity.getScreenId());
        List<Integer> commands = commands();
        assertEquals(Arrays.asList(1, 8231, 1), commands.subList(commands.size() - 3, commands.size()));
    }

    // ------------------------------------------------------
    // Sharing one's own screen.
    // ------------------------------------------------------

    @Test
    public void shareButtonAsksOverlayPermissionThenCapture() {
        // Sharing one's own screen is tested as owner; the stop checks below show the local user
        // as user1.
        becomeOwner();
        // Without overlay permission, the share button leads first to the system's overlay
        // settings screen.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(m_activity).clickMenuItem(R.id.apshare);
        ShadowActivity.IntentForResult overlay = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(103, overlay.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // The result is CANCELED, yet the permission is now granted and the app goes on to ask for
        // capture, so the permission state decides, not the result code.
        shadowOf(m_activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult capture = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(104, capture.requestCode);

        // The capture permission refused: no capture service, nothing sent.
        shadowOf(m_activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        idle();
        // A refused capture starts no service and sends no startAPShare.
        assertNull(shadowOf(application()).getNextStartedService());
        assertFalse(kinds().contains("startAPShare"));
    }

    @Test
    public void ownShareRunsAndStopsThroughDialog() throws Exception {
        becomeOwner();
        // With overlay permission already granted, the click goes straight to the capture request
        // that grantCapture expects.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(m_activity).clickMenuItem(R.id.apshare);
        grantCapture();
        runCaptureService();
        Conference.Sent start = find("startAPShare");
        // The first two arguments are the shared area's size; the next four are the picture's
        // left, top, right and bottom.
        assertEquals(Arrays.asList((short) 1888, (short) 992), start.args.subList(0, 2));
        // The portrait screen is mirrored into 1888x992 with its shape kept: full height, centred.
        assertEquals(Arrays.asList((short) 607, (short) 0, (short) 1281, (short) 992), start.args.subList(2, 6));
        // The seventh argument is the sharer's id.
        assertEquals("user1", start.args.get(6));

        // Once the server permits, the app sends a key frame covering the whole 1888 x 992 area.
        m_activity.onASStartPermit(0);
        idle();
        assertTrue(m_activity.getController().getAPShareInfo().isAPShareSend());
        assertEquals(Arrays.asList((short) 0, (short) 0, (short) 1888, (short) 992), find("sendKeyFrame").args);
        ImageButton stopBtn = stopButton();
        assertNotNull(stopBtn);
        assertEquals(m_activity.getString(R.string.ap_sharing), shareItem().getTitle().toString());

        // A frame as the projection hands it: 3 x 2 RGBA pixels.
        byte[] rows = new byte[24];
        // 3 x 2 pixels of 4 bytes make 24 bytes. A row stride of 12 = 3 x 4 means the rows carry
        // no padding.
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (byte) i;
        }
        // The shadow reader hands this frame out once; a second acquire gets null.
        ShadowCaptureReader.s_frame = new Frame(3, 2, 12, rows);
        APShareSender sender = ReflectionHelpers.getField(m_activity.getController(), "m_apShareSender");
        // A fresh reader is enough here, because the shadow's acquireLatestImage supplies the
        // frame, not the reader itself.
        sender.onImageAvailable(ImageReader.newInstance(3, 2, PixelFormat.RGBA_8888, 1));
        // Frames are sent off the test thread, so the test polls until the send shows up.
        waitFor(() -> kinds().contains("sendShowRect"));
        Conference.Sent rect = find("sendShowRect");
        // The rect is the whole 3 x 2 frame with a byte count of 24, and the bytes arrive exactly
        // as the frame held them.
        assertEquals(Arrays.asList((short) 0, (short) 0, (short) 3, (short) 2, 24), rect.args.subList(0, 5));
        assertArrayEquals(rows, (byte[]) rect.args.get(5));

        // The stop button lives in the window manager as an overlay. Pressing it disables it and
        // opens the confirm dialog.
        stopBtn.performClick();
        idle();
        assertFalse(stopBtn.isEnabled());
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals(m_activity.getString(R.string.ap_share_stop_msg), dialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(m_activity.getController().getAPShareInfo().isAPShareSend());
        // Stopping sends the sharer's id and name.
        assertEquals(Arrays.asList("user1", "User 1"), find("stopAPShare").args);
        assertNull(stopButton());
        assertEquals(m_activity.getString(R.string.menu_btn_ap_share), shareItem().getTitle().toString());
        // Stopping the share also stops the capture service.
        assertEquals(CaptureScreenService.class.getName(),
                shadowOf(application()).getNextStoppedService().getComponent().getClassName());
        // The projection's stop ends the capture and send threads.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("THREAD_")));
    }

    // ------------------------------------------------------
    // Requests to share one's screen.
    // ------------------------------------------------------

    @Test
    public void requestAcceptedStartsShare() {
        // Overlay permission is already granted, so accepting the request goes straight to the
        // capture request.
        ShadowSettings.setCanDrawOverlays(true);
        receiveRequest();
        clickRequest(DialogInterface.BUTTON_POSITIVE);
        grantCapture();
        // After the capture grant, the last free message goes to user2 with code 10021.
        assertEquals(Arrays.asList(10021, "user2"), last(freeMessages()));

        // The requester answers; the capture service starts and the share with it.
        m_activity.onReceiveFreeMessage(10004, "user2", "User 2");
        runCaptureService();
        assertTrue(kinds().contains("startAPShare"));
    }

    @Test
    public void requestRefusedWhileOverlayIsAskedEndsThere() {
        // Without overlay permission, accepting the request opens the overlay settings screen
        // first.
        ShadowSettings.setCanDrawOverlays(false);
        receiveRequest();
        clickRequest(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult overlay = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(103, overlay.requestCode);
        // The refusal arrives while the overlay screen is still open.
        m_activity.onASStartRefuse(0);
        idle();

        ShadowSettings.setCanDrawOverlays(true);
        // Even with OK and the permission granted, the app shows the cancel toast and asks for no
        // capture.
        shadowOf(m_activity).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(m_activity.getString(R.string.ap_sharer_req_cancel), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(m_activity).getNextStartedActivityForResult());
    }

    @Test
    public void requestDeclined() {
        receiveRequest();
        clickRequest(DialogInterface.BUTTON_NEGATIVE);
        // Declining answers user2 with code 10022 and clears the request flag.
        assertEquals(Arrays.asList(10022, "user2"), last(freeMessages()));
        assertFalse(m_activity.getController().getAPShareInfo().isAPShareReqReceive());
    }

    @Test
    public void requestTimesOut() {
        receiveRequest();
        // The request timer's 45 s run out (played here on its behalf).
        APShareSender sender = ReflectionHelpers.getField(m_activity.getController(), "m_apShareSender");
        sender.cancelTimer();
        // The timeout gives the same 10022 answer as a decline, and also closes the request
        // dialog.
        m_activity.getController().onTimeOutAPShareReq();
        idle();
        assertEquals(Arrays.asList(10022, "user2"), last(freeMessages()));
        assertNull(latestDialog());
        assertFalse(m_activity.getController().getAPShareInfo().isAPShareReqReceive());
    }

    // ------------------------------------------------------
    // Helpers.
    // ------------------------------------------------------

    private void startShare(int width, int height) {
        // The same 0, 0, width, height rect is given twice, with user2 in both id and name pairs.
        m_activity.onAPShareStart((short) 0, (short) 0, (short) width, (short) height, (short) 0, (short) 0,
                (short) width, (short) height, "user2", "User 2", "user2", "User 2", false);
        idle();
    }

    private void becomeOwner() {
        m_activity.getController().onChangeOwner("user1");
    }

    private void receiveRequest() {
        // The app answers a 10019 request at once with 10020 and then shows the request dialog.
        m_activity.onReceiveFreeMessage(10019, "user2", "User 2");
        idle();
        assertEquals(Arrays.asList(10020, "user2"), last(freeMessages()));
        assertEquals("User 2 asks you to share your screen.", dialogMessage());
    }

    private void clickRequest(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        idle();
    }

    /** The capture-permission screen grants, handing back the system's projection. */
    private void grantCapture() {
        // The capture request is the one sent with code 104. The projection binder goes under the
        // platform's extra key, where the app looks for it.
        ShadowActivity.IntentForResult capture = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(104, capture.requestCode);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Projection());
        shadowOf(m_activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        idle();
    }

    /** Runs the foreground service the app started, as the system would. */
    private void runCaptureService() {
        // Robolectric only records the started service, so the test builds it and calls
        // startCommand with flags 0 and start id 1 itself.
        Intent intent = shadowOf(application()).getNextStartedService();
        assertEquals(CaptureScreenService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(CaptureScreenService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private MenuItem shareItem() {
        // The share item is read from the ActionMenuView in the decor view, whose title tells the
        // share state.
        ActionMenuView menu = findByClass(m_activity.getWindow().getDecorView(), ActionMenuView.class);
        return menu.getMenu().findItem(R.id.apshare);
    }

    private ImageButton stopButton() {
        // The stop button is added straight to the window manager, so the first ImageButton among
        // its views is taken as that button.
        ShadowWindowManagerImpl windows = Shadow.extract(m_activity.getWindowManager());
        for (View view : windows.getViews()) {
            if (view instanceof ImageButton) {
                return (ImageButton) view;
            }
        }
        return null;
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private List<String> kinds() {
        // The kinds of all recorded sends, in order.
        List<String> kinds = new ArrayList<>();
        for (Conference.Sent sent : m_activity.getConference().getSent()) {
            kinds.add(sent.kind);
        }
        return kinds;
    }

    private Conference.Sent find(String kind) {
        // The last matching send wins. assertNotNull fails with the kind as its message when there
        // is none.
        Conference.Sent found = null;
        for (Conference.Sent sent : m_activity.getConference().getSent()) {
            if (sent.kind.equals(kind)) {
                found = sent;
            }
        }
        assertNotNull(kind, found);
        return found;
    }

    private List<Integer> commands() {
        List<Integer> commands = new ArrayList<>();
        for (Conference.Sent sent : m_activity.getConference().getSent()) {
            if (sent.kind.equals("sendAPShareCommand")) {
                // A command's code is its first argument.
                commands.add((Integer) sent.args.get(0));
            }
        }
        return commands;
    }

    private List<List<Object>> freeMessages() {
        List<List<Object>> messages = new ArrayList<>();
        for (Conference.Sent sent : m_activity.getConference().getSent()) {
            if (sent.kind.equals("sendFreeMessage")) {
                messages.add(sent.args);
            }
        }
        return messages;
    }

    private static <T> T last(List<T> list) {
        // Throws when the list is empty.
        return list.get(list.size() - 1);
    }

    /** The system's projection token, as the capture-permission screen hands it back. */
    private static class Projection extends Binder implements IMediaProjection {
        /**
         * Kept from start(); stop() calls its onStop, which is how stopping the projection ends
         * the capture.
         */
        private IMediaProjectionCallback m_callback;

        Projection() {
            // attachInterface makes queryLocalInterface return this object, so the app works with
            // it directly instead of through a proxy.
            attachInterface(this, IMediaProjection.class.getName());
        }

        @Override public IBinder asBinder() { return this; }
        @Override public void start(IMediaProjectionCallback callback) { m_callback = callback; }
        @Override public void stop() throws RemoteException { m_callback.onStop(); }
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        @Override public int getTaskId() { return -1; }
        @Override public void setTaskId(int taskId) { }
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }

    /** One RGBA frame of the virtual display, rows padded to rowStride bytes. */
    private static class Frame extends Image {
        private final int m_width;
        private final int m_height;
        private final Plane m_plane;

        /**
         * The pixel stride is 4 for RGBA. Each getBuffer call wraps the same bytes in a new buffer
         * at position 0, so every read starts from the first byte.
         */
        Frame(int width, int height, int rowStride, byte[] bytes) {
            m_width = width;
            m_height = height;
            m_plane = new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
            };
        }

        @Override public int getFormat() { return PixelFormat.RGBA_8888; }
        @Override public int getWidth() { return m_width; }
        @Override public int getHeight() { return m_height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * RGBA data comes in a single plane.
         */
        @Override public Plane[] getPlanes() { return new Plane[] {m_plane}; }
        @Override public void close() { }
    }

    /** The capture reader hands out the frame a test puts there, as the virtual display would. */
    @Implements(ImageReader.class)
    public static class ShadowCaptureReader extends ShadowImageReader {
        /**
         * Static, so the test can put a frame here for whichever reader the app built.
         */
        static Image s_frame;

        @Implementation
        protected Image acquireLatestImage() {
            // Handed out once and then cleared, so a later acquire finds nothing.
            Image frame = s_frame;
            s_frame = null;
            return frame;
        }
    }
}
