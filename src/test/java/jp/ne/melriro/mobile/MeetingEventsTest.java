/*
 * Enters a meeting room before every test, then drives audio, phone-state, key, network, shutdown
 * and rotation events at the activity. Outgoing traffic is read from the conference's record of
 * sent calls, counted by kind. Played audio comes from a listener on Robolectric's AudioTrack
 * shadow. Mic frames are counted in real time with waitFor and sleeps, while the activity's
 * reactions run with idle after each event. The activity controller is kept, so tests can pause
 * the activity or change its configuration.
 */
package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Meeting audio, phone calls, leaving, reconnecting, shutdown and rotation in the background, in
 * a room entered from the login page.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingEventsTest {
    @Rule
    public final Portal m_portal = new Portal(true);
    /**
     * Every byte array written to an AudioTrack, in order.
     */
    private final List<byte[]> m_played = new ArrayList<>();
    /**
     * Registered statically with the shadow, so tearDown must remove it or later tests would add
     * to this list.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener m_trackListener =
            (AudioTrack track, byte[] data, AudioFormat format) -> m_played.add(data);
    private ActivityController<MainActivity> m_rc;
    private MainActivity m_activity;

    @Before
    public void setUp() {
        ShadowAudioTrack.addAudioDataListener(m_trackListener);
        // Built through a controller rather than start(), so pause and configuration changes stay
        // available.
        m_rc = Robolectric.buildActivity(MainActivity.class).setup();
        m_activity = m_rc.get();
        idle();
        enterRoom(m_activity);
    }

    @After
    public void tearDown() {
        // Leaves the room after every test, also after tests that have already left.
        ShadowAudioTrack.removeAudioDataListener(m_trackListener);
        m_activity.leaveRoom();
    }

    /**
     * Counts the recorded conference calls of one kind, such as "onAudioInput" for mic frames or
     * "reEntry" for reconnects.
     */
    private long count(String kind) {
        return m_activity.getConference().getSent().stream().filter(sent -> sent.kind.equals(kind)).count();
    }

    /** Mic frames sent during about 200 ms (ten frames of 20 ms while the mic runs). */
    private long framesWithin200ms() throws InterruptedException {
        long before = count("onAudioInput");
        // Thread.sleep rather than idle, so only frames produced in real time count; callers only
        // compare the result with zero.
        Thread.sleep(200);
        return count("onAudioInput") - before;
    }

    /** Waits for the mic to send a frame again. */
    private void waitForFrame() {
        long before = count("onAudioInput");
        // Blocks until at least one new frame has been sent.
        waitFor(() -> count("onAudioInput") > before);
    }

    private static AudioManager audioManager() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private void assertLeft() throws InterruptedException {
        // Exactly one leaveRoom, so a second leave from another path fails here.
        assertEquals(1, count("leaveRoom"));
        assertFalse(m_activity.getController().getLoginInfo().isEnter());
        assertEquals(102, m_activity.getScreenId());
        // After leaving, the mic sends nothing and the audio mode is back to normal.
        assertEquals(0, framesWithin200ms());
        assertEquals(AudioManager.MODE_NORMAL, audioManager().getMode());
    }

    private void broadcast(String action) {
        m_activity.sendBroadcast(new Intent(action));
        idle();
    }

    @Test
    public void micFramesReachStandInAndServerAudioReachesTrack() {
        // Waits for at least three frames, then reads the first one's buffer.
        waitFor(() -> count("onAudioInput") >= 3);
        byte[] frame = (byte[]) m_activity.getConference().getSent().stream()
                .filter(sent -> sent.kind.equals("onAudioInput")).findFirst().get().args.get(0);
        // 20 ms of 16-bit mono at the room's SAMPLERATE=2 (16 kHz).
        assertEquals(640, frame.length);

        // The same size as a mic frame; one nonzero byte means the comparison checks content and
        // not only zeros.
        byte[] audio = new byte[640];
        audio[1] = 9;
        // The buffer must be played once and unchanged.
        m_activity.onRemoteAudio(audio);
        assertEquals(1, m_played.size());
        assertArrayEquals(audio, m_played.get(0));
    }

    @Test
    public void micOffSendsNothing() throws InterruptedException {
        waitFor(() -> count("onAudioInput") >= 1);
        // The HMD's "mic off" voice command.
        m_activity.sendBroadcast(new Intent(HMDDefine.VOICE_ACTION_INDICATION)
                .putExtra(HMDDefine.VOICE_COMMAND, (short) HMDDefine.HMDVoiceCommand.MIC_OFF));
        idle();
        // The first window is thrown away, so frames already under way when the command arrived do
        // not count; only the second window must be empty.
        framesWithin200ms();
        assertEquals(0, framesWithin200ms());
    }

    @Test
    public void outputSwitchAndHeadset() {
        m_activity.onChangeAudioOutput(false);
        assertFalse(audioManager().isSpeakerphoneOn());
        m_activity.onChangeAudioOutput(true);
        assertTrue(audioManager().isSpeakerphoneOn());

        // A wired headset takes the audio from the loudspeaker.
        shadowOf(audioManager()).addOutputDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        // idle lets the app's device callback run before the check.
        idle();
        assertFalse(audioManager().isSpeakerphoneOn());
    }

    @Test
    public void ringingCallPausesAudioAndIdleResumes() throws InterruptedException {
        TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
        waitFor(() -> count("onAudioInput") >= 1);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        // While the phone rings, no mic frames go out and remote audio is not played.
        assertEquals(0, framesWithin200ms());
        m_activity.onRemoteAudio(new byte[640]);
        assertTrue(m_played.isEmpty());

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        // Waits until the mic sends again after the call ends, and only then checks that remote
        // audio plays.
        waitForFrame();
        m_activity.onRemoteAudio(new byte[640]);
        assertEquals(1, m_played.size());
    }

    private void pressBack() {
        // Sends both down and up, as a real key press does.
        m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m_activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void backKeyClosesPopupThenLeaves() throws InterruptedException {
        m_activity.showPopupWindow(114, false);
        idle();
        // The first back closes the popup only; the room stays entered.
        pressBack();
        assertEquals(0, m_activity.getPopupId());
        assertEquals(View.GONE, m_activity.findViewById(R.id.popup_screen).getVisibility());
        assertTrue(m_activity.getController().getLoginInfo().isEnter());

        // The second back, with no popup open, leaves the room.
        pressBack();
        assertLeft();
    }

    @Test
    public void forcedLeaveFromServerLeaves() throws InterruptedException {
        m_activity.onForceLeave();
        idle();
        assertLeft();
    }

    @Test
    public void networkLostWhileEnteredReconnectsWhenBack() throws InterruptedException {
        // The same network again changes nothing.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(0, count("reEntry"));

        // After setNetwork(false), the broadcast must mark the controller disconnected and stop
        // the mic.
        setNetwork(false);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(m_activity.getController().isDisconnected());
        assertEquals(0, framesWithin200ms());

        setNetwork(true);
        // Back on a network there is exactly one reEntry, and the mic frames resume.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertFalse(m_activity.getController().isDisconnected());
        assertEquals(1, count("reEntry"));
        waitForFrame();

        // Another network (Wi-Fi) reconnects as well.
        ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // A switch to Wi-Fi also reconnects; the last reEntry sent names the transport as its
        // first argument.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals("WIFI", m_activity.getConference().getSent().stream()
                .filter(sent -> sent.kind.equals("reEntry")).reduce((a, b) -> b).get().args.get(0));
        assertTrue(m_activity.getController().getLoginInfo().isEnter());
    }

    @Test
    public void shutdownWhilePausedLeavesOnceAndFinishes() throws InterruptedException {
        // Paused, both Receiver and the controller's BackgroundReceiver take the broadcast.
        m_rc.pause();
        // Both receivers get this broadcast, yet assertLeft requires exactly one leaveRoom.
        broadcast(Intent.ACTION_SHUTDOWN);
        assertLeft();
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void rotationInBackgroundGoesThroughBackgroundReceiver() throws Exception {
        int width = MainActivity.s_width;
        m_rc.pause();
        RuntimeEnvironment.setQualifiers("+land");
        Configuration config = m_activity.getResources().getConfiguration();
        // While the activity is paused, the change does not update s_width at once.
        m_rc.configurationChange(config);
        assertEquals(width, MainActivity.s_width);

        idle();
        // Once the looper runs, the old width has become the height.
        assertEquals(width, MainActivity.s_height);
        // listFiles()[0] needs the log folder to exist and to hold at least one file.
        File logFile = new File(m_activity.getFilesDir(), "log").listFiles()[0];
        String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains(m_activity.getString(R.string.log_device_rotate,
                m_activity.getString(R.string.log_value_landscape))));
    }
}
