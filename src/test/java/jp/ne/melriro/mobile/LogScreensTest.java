/*
 * Drives the detail-settings popup and its two log popups by tapping the running activity, then
 * checks what is shown and which log files are on disk. Each test first prepares the log folder
 * under the app's files directory with makeLogFiles or loseLogFolder. startAt then walks from
 * screen 101 through popup 114 to the popup under test. The helpers find views by tag inside the
 * popup container and run the main looper after each action with idle. They also read back the
 * latest dialog, the list rows and the shown text. Rows list the files newest first, so with two
 * files row 0 is 20240102.
 */
package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.ne.melriro.presentation.fragment.DetailSetFrag;
import jp.ne.melriro.presentation.fragment.LogListFrag;
import jp.ne.melriro.presentation.fragment.LogSettingFrag;

/**
 * The detail settings (114), log settings (115) and log list (116) popups, reached from the
 * connection-settings screen (101), and the log files behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class LogScreensTest {
    /**
     * Set by startAt; every helper below reads views and popup state from it, so startAt must run
     * before them.
     */
    private MainActivity m_activity;
    /**
     * The app's files/log folder; makeLogFiles creates it, and the tests compare its contents with
     * what the screens do.
     */
    private File m_logDir;

    @Before
    public void setUp() {
        // Committed before any activity starts, so start() in startAt already reads it.
        prefs("URL").edit().putString("UseService", "2").commit();
        m_logDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log");
        // FileProvider keeps the folders of its first use; every test has new ones.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * Opens popup 114, 115 or 116 from a fresh start; any popupId other than 114 and 115 goes on
     * to the log list. Each step asserts the screen or popup it expects, so a broken step fails
     * here and not later in the test.
     */
    private void startAt(int popupId) {
        m_activity = start();
        assertEquals(101, m_activity.getScreenId());
        findByTag(m_activity, "set").performClick();
        idle();
        assertEquals(114, m_activity.getPopupId());
        if (popupId != 114) {
            click(popupId == 115 ? "log_set" : "log_list");
            assertEquals(popupId, m_activity.getPopupId());
        }
    }

    /**
     * Searches only the popup container's views; a tag not found there gives null, and the caller
     * then throws.
     */
    private View popupView(Object tag) {
        return m_activity.findViewById(R.id.popup_screen).findViewWithTag(tag);
    }

    /**
     * The looper runs after the click, so any work the click queues on the main thread is done
     * before the next assertion.
     */
    private void click(Object tag) {
        popupView(tag).performClick();
        idle();
    }

    /**
     * The fragment now held by the popup container, or null once the popup is closed.
     */
    private Fragment popup() {
        return m_activity.getSupportFragmentManager().findFragmentById(R.id.popup_screen);
    }

    /** Writes log files named by date, oldest first, each holding its own name as text. */
    private void makeLogFiles(String... dates) throws Exception {
        // mkdirs also makes the files directory when it is missing; with no dates only the empty
        // folder is made.
        m_logDir.mkdirs();
        for (String date : dates) {
            // Each file holds "text of " plus its date, which is 16 bytes for an eight-digit date;
            // the share test checks this as the size.
            Files.write(new File(m_logDir, date + ".log").toPath(), ("text of " + date).getBytes(StandardCharsets.UTF_8));
        }
    }

    private ArrayList<String> logFileNames() {
        // list() gives null when the folder is missing or is a plain file, as after loseLogFolder,
        // and that case becomes an empty list.
        String[] names = m_logDir.list();
        ArrayList<String> list = new ArrayList<>(names == null ? Arrays.asList() : Arrays.asList(names));
        // Sorted ascending, so assertions can list names oldest first whatever order the file
        // system returns.
        list.sort(null);
        return list;
    }

    private ListView list() {
        return (ListView) popupView(LogListFrag.TAG_LIST);
    }

    /** A tap on a row, a second after the last one (quicker taps count as repeated ones). */
    private void tapRow(int position, boolean isLong) {
        // Advances the looper's clock by one second, not real time, before every tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = list();
        // getChildAt counts only rows on screen, so the adapter position is shifted by the first
        // visible one; with all rows showing, position 2 is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (isLong) {
            // The long tap calls the list's long-click listener directly with the row, passing the
            // position as the id too.
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        } else {
            list.performItemClick(row, position, position);
        }
        idle();
    }

    /**
     * Opens the menu by its button and checks that the item is shown. It then invokes the menu's
     * click listener with that item, as a tap on it would.
     */
    private void menuItem(int id) {
        click(LogListFrag.TAG_MENU);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(id).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        idle();
    }

    private void confirm() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads the latest dialog's title view by appcompat's alertTitle id; the error and no-app
     * messages checked here appear as titles.
     */
    private String alertTitle() {
        TextView title = latestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    /**
     * The text view that shows a tapped file's contents.
     */
    private String shownText() {
        return ((TextView) popupView(LogListFrag.TAG_DATA)).getText().toString();
    }

    @Test
    public void detailSettingsLeadToLogScreensAndBack() {
        startAt(114);
        assertTrue(popup() instanceof DetailSetFrag);
        click("log_set");
        assertEquals(115, m_activity.getPopupId());
        assertTrue(popup() instanceof LogSettingFrag);
        // "back" on 115 goes up one level to 114, not out of the popups.
        click("back");
        assertEquals(114, m_activity.getPopupId());
        click("log_list");
        assertEquals(116, m_activity.getPopupId());
        assertTrue(popup() instanceof LogListFrag);
        click("back");
        assertEquals(114, m_activity.getPopupId());
        // Back from 114 closes the popups: the id is 0, the container holds no fragment and is
        // hidden, and screen 101 is still underneath.
        click("back");
        assertEquals(0, m_activity.getPopupId());
        assertNull(popup());
        assertEquals(View.GONE, m_activity.findViewById(R.id.popup_screen).getVisibility());
        assertEquals(101, m_activity.getScreenId());
    }

    @Test
    public void loggingOffWritesNoLine() throws Exception {
        startAt(115);
        // A voice-command error from the HMD is a line the app logs.
        Intent hmdError = new Intent(HMDDefine.VOICE_ACTION_INDICATION)
                .putExtra(HMDDefine.VOICE_COMMAND, (short) HMDDefine.VOICE_CONTROL_START_ERROR);
        // Logging is on after start, so this one broadcast creates the only file in the folder.
        m_activity.sendBroadcast(hmdError);
        idle();
        assertEquals(1, logFileNames().size());
        File file = new File(m_logDir, logFileNames().get(0));
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The whole content must be one line: a timestamp such as "2024/01/05 09:30:00.123", the
        // level letter E, the message and a newline, so a second line would fail the match. The
        // written text is the failure message.
        assertTrue(written, written.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} E "
                + m_activity.getString(R.string.log_hmd_voice_cmd_err_failed_start) + "\n"));

        // The log switch on popup 115 turns logging off; the same broadcast must then leave the
        // file exactly as it was.
        popupView(LogSettingFrag.TAG_LOG).performClick();
        idle();
        m_activity.sendBroadcast(hmdError);
        idle();
        assertEquals(written, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void lowerMaxCountDeletesOldestFiles() throws Exception {
        makeLogFiles("20240101", "20240102", "20240103", "20240104", "20240105");
        startAt(115);
        TextView count = (TextView) popupView(LogSettingFrag.TAG_LOG_NUM);
        // The label reads the number of files present over the maximum kept.
        assertEquals("5 / 7", count.getText().toString());

        click(LogSettingFrag.TAG_LOG_SAVE_COUNT);
        ListView choices = ((AlertDialog) latestDialog()).getListView();
        // Item 1 of the choices reads "3". Choosing it deletes the two oldest files, 20240101 and
        // 20240102, and the label becomes three over a maximum of three.
        assertEquals("3", choices.getAdapter().getItem(1));
        choices.performItemClick(null, 1, 1);
        idle();
        assertEquals(Arrays.asList("20240103.log", "20240104.log", "20240105.log"), logFileNames());
        assertEquals("3 / 3", count.getText().toString());
    }

    @Test
    public void tappedFileIsShownAndBackReturnsToList() throws Exception {
        makeLogFiles("20240101", "20240102");
        startAt(116);
        assertEquals(2, list().getCount());
        // Row 0 is the newer file, 20240102, so its text is shown and the list is hidden while it
        // is.
        tapRow(0, false);
        assertEquals("text of 20240102", shownText());
        assertEquals(View.GONE, list().getVisibility());

        // Back from the file view shows the list again and stays on popup 116.
        click(LogListFrag.TAG_BACK);
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(116, m_activity.getPopupId());
    }

    @Test
    public void twoSelectedFilesAreDeletedAfterConfirming() throws Exception {
        makeLogFiles("20240101", "20240102", "20240103");
        startAt(116);
        // A long tap on row 0 (20240103) starts a selection, and the plain tap on row 2 (20240101)
        // adds to it, so only 20240102 is left after the delete.
        tapRow(0, true);
        tapRow(2, false);
        // Delete asks first; nothing is removed until confirm() presses the dialog's positive
        // button.
        click(LogListFrag.TAG_DELETE);
        confirm();
        assertEquals(Arrays.asList("20240102.log"), logFileNames());
        assertEquals(1, list().getCount());
    }

    @Test
    public void swipedRowIsDeletedAfterConfirming() throws Exception {
        makeLogFiles("20240101", "20240102");
        startAt(116);
        // Row 1 of two is the older file, 20240101.
        swipeRow(1);
        confirm();
        assertEquals(Arrays.asList("20240102.log"), logFileNames());
        assertEquals(1, list().getCount());
    }

    /**
     * Drags across a row at its vertical centre, from 5 px in from the left edge to 5 px short of
     * the right, with down, move and up 20 ms apart. The position is passed to getChildAt
     * unshifted, so it matches the row only while the list is scrolled to the top.
     */
    private void swipeRow(int position) {
        ListView list = list();
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        idle();
    }

    /** Puts a plain file in the place of the listed log folder, so nothing in it can be read. */
    private void loseLogFolder() throws Exception {
        // listFiles must not return null here, so this runs only after makeLogFiles has filled the
        // folder.
        for (File file : m_logDir.listFiles()) {
            file.delete();
        }
        // delete only removes an empty folder, which the loop above makes it.
        m_logDir.delete();
        // An empty regular file now sits at the folder's path.
        Files.write(m_logDir.toPath(), new byte[0]);
    }

    @Test
    public void lostFolderIsReportedWhenARowIsDeleted() throws Exception {
        makeLogFiles("20240101", "20240102");
        startAt(116);
        // The list was loaded while the folder was still there; the failure shows only on the
        // later delete.
        loseLogFolder();
        swipeRow(1);
        confirm();
        assertEquals(m_activity.getString(R.string.log_list_error_delete), alertTitle());
        // After the error the list is emptied and the menu button is hidden.
        assertEquals(0, list().getCount());
        assertEquals(View.GONE, popupView(LogListFrag.TAG_MENU).getVisibility());
    }

    @Test
    public void lostFolderIsReportedWhenARowIsTapped() throws Exception {
        makeLogFiles("20240101", "20240102");
        startAt(116);
        loseLogFolder();
        tapRow(0, false);
        assertEquals(m_activity.getString(R.string.log_list_error_get_file), alertTitle());
        assertEquals(0, list().getCount());
        assertEquals(View.GONE, popupView(LogListFrag.TAG_MENU).getVisibility());
    }

    @Test
    public void selectedFilesAreSharedWithAnAppThatTakesThem() throws Exception {
        // With activity checking on, starting an activity that nothing resolves fails, so the
        // share can only succeed through the activity registered below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName mailer = new ComponentName("com.example.mail", "com.example.mail.Send");
        // An activity that takes several plain-text items, the only receiver for the share intent.
        packages.addActivityIfNotPresent(mailer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(mailer, filter);
        makeLogFiles("20240101", "20240102");
        startAt(116);
        // Select mode, then select all rows, then share both files.
        menuItem(R.id.select);
        click(LogListFrag.TAG_SELECT_ALL);
        click(LogListFrag.TAG_SHARE);

        Intent sent = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The app that takes them finds the files through the content URIs, newest first.
        for (int i = 0; i < 2; i++) {
            // With a null projection FileProvider returns the display name and size columns, read
            // here as columns 0 and 1.
            try (Cursor file = m_activity.getContentResolver().query(uris.get(i), null, null, null, null)) {
                assertTrue(file.moveToFirst());
                assertEquals(i == 0 ? "20240102.log" : "20240101.log", file.getString(0));
                // Every file holds 16 bytes: "text of " plus eight digits.
                assertEquals("text of 2024010x".length(), file.getLong(1));
            }
        }
        // No dialog came up, so the no-app message of the next test was not shown.
        assertNull(latestDialog());
    }

    @Test
    public void sharingWithoutAnAppSaysSo() throws Exception {
        // No activity is registered, so the share intent has no receiver.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        makeLogFiles("20240101");
        startAt(116);
        tapRow(0, false);
        menuItem(R.id.share);
        assertEquals(m_activity.getString(R.string.log_list_no_share_app_msg), alertTitle());
    }

    @Test
    public void shownFileIsCopied() throws Exception {
        makeLogFiles("20240101");
        startAt(116);
        tapRow(0, false);
        menuItem(R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy puts the shown file's text on the clipboard as the first item of the primary
        // clip.
        assertEquals("text of 20240101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void unreadableFolderIsReported() throws Exception {
        // Makes the files directory, then puts an empty file named log where the folder would be,
        // all before the app starts.
        m_logDir.getParentFile().mkdirs();
        Files.write(m_logDir.toPath(), new byte[0]);
        // Opening the log list reads the folder at once, so the error dialog is already up.
        startAt(116);
        assertEquals(m_activity.getString(R.string.log_list_error_get_list), alertTitle());
        assertEquals(View.GONE, popupView(LogListFrag.TAG_MENU).getVisibility());
    }

    @Test
    public void missingFileIsReportedAndDroppedFromList() throws Exception {
        makeLogFiles("20240101", "20240102");
        startAt(116);
        // The list still shows the file after it is deleted.
        new File(m_logDir, "20240102.log").delete();
        // Row 0 is the deleted file. The error drops only that row, so one row is left and the
        // list stays visible.
        tapRow(0, false);
        assertEquals(m_activity.getString(R.string.log_list_error_get_file), alertTitle());
        assertEquals(1, list().getCount());
        assertEquals(View.VISIBLE, list().getVisibility());
    }
}
