/*
 * Drives the message editor under Robolectric. setUp starts the app, enters a room and has "user2"
 * join, so the meeting screen has a tile to long-press. openEditor opens the editor from that
 * tile, types the text and returns the view tagged 2, which the test clicks to send. messagesSent
 * keeps only the "sendMessage" calls the conference recorded. The test checks the text of one sent
 * message, then checks that a send after the participant has left is refused.
 */
package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import jp.ne.melriro.core.Conference;

/**
 * The message editor, opened by a long press on a participant's tile in the meeting screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageEditorTest {
    @Rule
    public final Portal m_portal = new Portal(true);
    private MainActivity m_activity;

    @Before
    public void setUp() {
        m_activity = start();
        enterRoom(m_activity);
        // The join must happen before idle() so the tile tagged 0 exists when openEditor looks for
        // it.
        m_activity.onClientJoin("user2", "User 2");
        idle();
    }

    @After
    public void tearDown() {
        m_activity.leaveRoom();
    }

    /** Long-presses the participant's tile and types the text into the editor that opens. */
    private View openEditor(String text) {
        View tile = findByTag(m_activity, 0);
        tile.performLongClick();
        idle();
        assertEquals(MainActivity.SCREEN_MESSAGE, m_activity.getPopupId());
        View popup = m_activity.findViewById(R.id.popup_screen);
        findByClass(popup, EditText.class).setText(text);
        // The send view is returned unclicked, so a test can change the room between opening the
        // editor and pressing send.
        return popup.findViewWithTag(2);
    }

    private List<Conference.Sent> messagesSent() {
        return m_activity.getConference().getSent().stream().filter(sent -> sent.kind.equals("sendMessage"))
                .collect(Collectors.toList());
    }

    @Test
    public void messageGoesToPresentParticipantAndIsRefusedAfterTheyLeft() {
        openEditor("Hello\nthere").performClick();
        idle();
        assertEquals(1, messagesSent().size());
        // Header lines end in "\r\n" and a blank line ends the message, while the "\n" typed
        // inside the text is passed through unchanged.
        assertEquals("Type: MESSAGE\r\nUserID: user2\r\nSrceUserName: User 1\r\nMessage: Hello\nthere\r\n\r\n",
                messagesSent().get(0).args.get(0));
        // A popup id of 0 shows the editor closed after the successful send.
        assertEquals(0, m_activity.getPopupId());

        View send = openEditor("Are you there?");
        // The editor is already open with user2 present; the leave arrives before the click.
        m_activity.onClientLeave("user2");
        idle();
        send.performClick();
        idle();
        // Still one message: the second send never reached the conference, and the editor stays
        // open with a toast.
        assertEquals(1, messagesSent().size());
        assertEquals(m_activity.getString(R.string.message_err_not_found_user), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.SCREEN_MESSAGE, m_activity.getPopupId());
    }
}
