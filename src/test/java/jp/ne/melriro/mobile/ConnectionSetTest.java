package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The connection-settings screen (101) against the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSetTest {
    /**
     * With false, the server runs but its URL is not saved, so nothing leads the app past 101 at
     * start.
     */
    @Rule
    public final Portal m_portal = new Portal(false);
    private MainActivity m_activity;

    @Before
    public void setUp() {
        // UseService "2" selects the intranet service, and with no URL under "0" the start stays
        // on 101, as the assertion below checks.
        prefs("URL").edit().putString("UseService", "2").commit();
        m_activity = start();
        assertEquals(101, m_activity.getScreenId());
        click("cell_intra");
    }

    private void click(String tag) {
        findByTag(m_activity, tag).performClick();
        // Idling runs the posted work of the click, such as dialogs and screen switches, before
        // the caller asserts.
        idle();
    }

    private void enter(String url) {
        EditText edit = findByTag(m_activity, "url");
        edit.setText(url);
        click("ok");
    }

    @Test
    public void emptyAndInvalidUrlsAreRefused() {
        enter("");
        assertEquals(m_activity.getString(R.string.not_entered_url), dialogMessage());
        // The first dialog is dismissed so that the second becomes the latest one that
        // dialogMessage reads.
        latestDialog().dismiss();
        enter("bad<url>");
        assertEquals(m_activity.getString(R.string.connect_invalid_url), dialogMessage());
        assertEquals(101, m_activity.getScreenId());
        assertNull(prefs("URL").getString("0", null));
    }

    @Test
    public void failedCheckAfterLeavingTheScreenIsDropped() throws Exception {
        // The server takes the check and hangs up only after the screen is left, so it fails then.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A backlog of 1 on loopback is enough for the single check. The 60-second timeout
            // bounds accept if the app never connects.
            server.setSoTimeout(60000);
            enter("http://127.0.0.1:" + server.getLocalPort() + "/");
            // Screen 197 leaves 101 while the check is still waiting on the open connection.
            m_activity.switchScreen(197);
            idle();
            // Closing the accepted socket makes the check fail only now, after the screen has been
            // left.
            server.accept().close();
        }
        long end = System.currentTimeMillis() + 10000;
        // The loop waits up to 10 s for the background failure to post work to the main looper. If
        // nothing is posted, it gives up and asserts anyway.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        idle();
        assertNull(latestDialog());
    }

    @Test
    public void portalErrorReplyIsShown() {
        // The reply "error:room closed" is shown as the login-connection error followed by the
        // text after "error:" in parentheses.
        m_portal.setReply("error:room closed");
        enter(m_portal.url());
        waitFor(() -> dialogMessage() != null);
        assertEquals(m_activity.getString(R.string.web_err_failed_connect_login) + "\n(room closed)", dialogMessage());
        assertEquals(101, m_activity.getScreenId());
    }

    @Test
    public void refusedMarkerIsAnError() throws Exception {
        // The marker is the one ConnectionSetModel looks for; it is read from there.
        String source = new String(Files.readAllBytes(Paths.get(
                "src/main/java/jp/ne/melriro/domain/model/ConnectionSetModel.java")));
        // The regex captures the uppercase-and-digit literal inside !sRes.contains("..."), and the
        // first match is used.
        Matcher marker = Pattern.compile("!sRes\\.contains\\(\"([A-Z0-9]+)\"\\)").matcher(source);
        assertTrue(marker.find());
        m_portal.setReply("<html>" + marker.group(1) + "</html>");
        enter(m_portal.url());
        waitFor(() -> dialogMessage() != null);
        // This reply gives the bare connection error, without a parenthesised detail.
        assertEquals(m_activity.getString(R.string.web_err_failed_connect_login), dialogMessage());
        assertEquals(101, m_activity.getScreenId());
    }

    @Test
    public void successSavesUrlAndShowsLoginPage() {
        enter(m_portal.url());
        // The login page loads after the screen switch, so the test waits for both the screen and
        // the portal's answer.
        waitFor(() -> m_activity.getScreenId() == 102 && loginPageAnswered(m_activity));
        assertNull(latestDialog());
        assertEquals("2", prefs("URL").getString("UseService", null));
        assertEquals("0", prefs("URL").getString("UrlIndex", null));
        assertEquals(m_portal.url(), prefs("URL").getString("0", null));
    }

    @Test
    public void historyKeepsFiveAndDeletesAnEntry() {
        // Seeds keys "0" to "4" with old0 to old4.
        for (int i = 0; i < 5; i++) {
            prefs("URL").edit().putString(String.valueOf(i), m_portal.url() + "old" + i).commit();
        }
        // A new screen reads the saved history.
        m_activity.switchScreen(101);
        idle();
        click("cell_intra");
        // The new URL goes to "0" and the older entries shift down one key: old3 lands on "4",
        // old4 falls off, and "5" stays empty.
        enter(m_portal.url());
        waitFor(() -> m_activity.getScreenId() == 102);
        assertEquals(m_portal.url(), prefs("URL").getString("0", null));
        assertEquals(m_portal.url() + "old3", prefs("URL").getString("4", null));
        assertNull(prefs("URL").getString("5", null));

        m_activity.switchScreen(101);
        idle();
        click("list");
        AlertDialog list = (AlertDialog) latestDialog();
        ListView rows = list.getListView();
        assertEquals(5, rows.getAdapter().getCount());
        // Row 1 holds old0 after the shift. Deleting it moves old1 from "2" up to "1" and leaves
        // "4" empty, so 4 rows remain.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        idle();
        Dialog confirm = latestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals(m_portal.url() + "old1", prefs("URL").getString("1", null));
        assertNull(prefs("URL").getString("4", null));
    }
}
