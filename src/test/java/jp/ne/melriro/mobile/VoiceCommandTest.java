/*
 * Checks that head-mounted display voice commands change the app's dialogs, popup, speaker, call
 * volume, zoom, self view, sharing, settings pager and room state. Each command arrives as a
 * VOICE_ACTION_INDICATION broadcast that carries a command code. Each test starts a fresh activity
 * in setUp and calls leaveRoom in tearDown. The voice helper idles after every broadcast, so the
 * assertions see its effect. Checks on what was sent to the meeting leave out audio and video
 * frames, because those keep arriving on their own.
 */
package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.ne.melriro.mobile.HMDDefine.HMDVoiceCommand;

/**
 * Voice commands of the head-mounted display, as its broadcasts bring them.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {
    @Rule
    public final Portal m_portal = new Portal(true);
    private MainActivity m_activity;

    @Before
    public void setUp() {
        m_activity = start();
    }

    @After
    public void tearDown() {
        // Runs after every test, including answersDialogsAndClosesPopup, which never enters a
        // room.
        m_activity.leaveRoom();
    }

    private static void voice(int command) {
        // The cast to short stores the command extra as a short, not an int.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(HMDDefine.VOICE_ACTION_INDICATION)
                .putExtra(HMDDefine.VOICE_COMMAND, (short) command));
        // Lets the receiver run before the caller asserts anything.
        idle();
    }

    /** What the app sent to the meeting, but for its own audio and video frames. */
    private long sentExceptMedia() {
        // Media frames are left out because their count grows with time, so only items sent by
        // commands are compared.
        return m_activity.getConference().getSent().stream()
                .filter(s -> !s.kind.equals("onAudioInput") && !s.kind.equals("onVideoInput")).count();
    }

    @Test
    public void answersDialogsAndClosesPopup() {
        // A fresh error dialog is shown before each answer, so both OK and CANCEL are shown to
        // dismiss one.
        m_activity.showErrDialog("error");
        voice(HMDVoiceCommand.OK);
        assertNull(latestDialog());
        m_activity.showErrDialog("error");
        voice(HMDVoiceCommand.CANCEL);
        assertNull(latestDialog());
        // Opens the popup with id 114; CLOSE must bring the popup id back to 0.
        m_activity.showPopupWindow(114, false);
        voice(HMDVoiceCommand.CLOSE);
        assertEquals(0, m_activity.getPopupId());
    }

    @Test
    public void audioVideoAndShareCommandsInMeeting() {
        enterRoom(m_activity);
        // MIC_OFF is tried in MeetingEventsTest.micOffSendsNothing.
        voice(HMDVoiceCommand.SPEAKER_OFF);
        assertFalse(m_activity.getController().isSpeakerOn());
        voice(HMDVoiceCommand.SPEAKER_ON);
        assertTrue(m_activity.getController().isSpeakerOn());

        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The voice-call volume is set to 3 first, so VOLUME_UP is expected to give 4, one step
        // up.
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        voice(HMDVoiceCommand.VOLUME_UP);
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // VideoZoom is read back as a string: three steps in give "3" and one step out gives "2".
        for (int i = 0; i < 3; i++) {
            voice(HMDVoiceCommand.ZOOM_IN);
        }
        assertEquals("3", m_activity.getParam("VideoZoom"));
        voice(HMDVoiceCommand.ZOOM_OUT);
        assertEquals("2", m_activity.getParam("VideoZoom"));

        // Only the owner starts a share.
        voice(HMDVoiceCommand.APP_SHARE);
        // The activity here is not the owner, so the command only shows the not-started toast.
        assertEquals(m_activity.getString(R.string.ap_share_not_started), ShadowToast.getTextOfLatestToast());

        // A command of a screen not in this app does nothing.
        long sent = sentExceptMedia();
        voice(HMDVoiceCommand.DOC_SHARE);
        assertEquals(MainActivity.SCREEN_MEETING, m_activity.getScreenId());
        assertEquals(0, m_activity.getPopupId());
        assertEquals(sent, sentExceptMedia());
    }

    @Test
    public void selfViewScaleCommandsResizeTheSelfView() {
        enterRoom(m_activity);
        m_activity.onChangeSpeechRight(true);
        idle();
        MeetingFrag meeting = (MeetingFrag) m_activity.getSupportFragmentManager().findFragmentById(R.id.main_screen);
        // The self view's width before scaling is the baseline: one step up must exceed it, and
        // two steps down must go below it.
        int normal = meeting.m_selfBase.width();
        voice(HMDVoiceCommand.SELFVIEW_SCALE_UP);
        assertTrue(meeting.m_selfBase.width() > normal);
        voice(HMDVoiceCommand.SELFVIEW_SCALE_DOWN);
        voice(HMDVoiceCommand.SELFVIEW_SCALE_DOWN);
        assertTrue(meeting.m_selfBase.width() < normal);
    }

    @Test
    public void settingsTabsMainAndExit() {
        enterRoom(m_activity);
        voice(HMDVoiceCommand.ROOM_INFO);
        // ROOM_INFO opens the settings popup with the pager on item 4; NEXT_PAGE moves it to 5,
        // and two BEFORE_PAGE steps move it to 3.
        assertEquals(MainActivity.SCREEN_SETTINGS, m_activity.getPopupId());
        ViewPager pager = m_activity.getOpenSettings().getView().findViewById(R.id.viewPager);
        assertEquals(4, pager.getCurrentItem());
        voice(HMDVoiceCommand.NEXT_PAGE);
        assertEquals(5, pager.getCurrentItem());
        voice(HMDVoiceCommand.BEFORE_PAGE);
        voice(HMDVoiceCommand.BEFORE_PAGE);
        assertEquals(3, pager.getCurrentItem());
        // MAIN closes the popup and keeps the meeting screen; EXIT then leaves the room, as the
        // login info's enter flag shows.
        voice(HMDVoiceCommand.MAIN);
        assertEquals(0, m_activity.getPopupId());
        assertEquals(MainActivity.SCREEN_MEETING, m_activity.getScreenId());
        voice(HMDVoiceCommand.EXIT);
        assertFalse(m_activity.getController().getLoginInfo().isEnter());
    }
}
