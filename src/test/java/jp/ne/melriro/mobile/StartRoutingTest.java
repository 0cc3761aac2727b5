/*
 * Checks where the app lands on start, given the preferences stored and the network state. The
 * landing screen is told by its id: 101 is connection settings with ConnectionSetFrag, 102 is the
 * login web view and 197 is the network error with NWErrFrag. Each test writes preferences or the
 * network state before start(), then reads the screen id, the main fragment or the last URL the
 * web view loaded. The tests also cover the auth key and token handoff in the login page, retry
 * and swipe on the error screen, and rewriting old "URL" and "Pref" values.
 */
package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.ne.melriro.presentation.fragment.ConnectionSetFrag;
import jp.ne.melriro.presentation.fragment.NWErrFrag;

/**
 * The start's routing (ActivityController.processStartup through MainActivity), the network-error
 * screen and the migration of old preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {
    @Rule
    public final Portal m_portal = new Portal(false);

    private static Object mainFragment(MainActivity activity) {
        // The fragment shown in the main screen container decides which start route was taken.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_screen);
    }

    private static WebView loginView(MainActivity activity) {
        return findByClass(activity.getWindow().getDecorView(), WebView.class);
    }

    /** True once the login page loads the portal's URL (ActivityModel.parseUrl drops the last "/"). */
    private boolean loaded(MainActivity activity) {
        String url = shadowOf(loginView(activity)).getLastLoadedUrl();
        // False until a URL has loaded. A portal URL ending in "/" loads without it, so the loaded
        // URL is a prefix of the portal's URL.
        return url != null && m_portal.url().startsWith(url);
    }

    @Test
    public void intranetWithoutSavedUrlShowsConnectionSettings() {
        // Intranet service is chosen, but no URL is saved, so the start stops at connection
        // settings.
        prefs("URL").edit().putString("UseService", "2").commit();
        MainActivity activity = start();
        assertEquals(101, activity.getScreenId());
        assertTrue(mainFragment(activity) instanceof ConnectionSetFrag);
    }

    @Test
    public void firstStartAsksForMissingPermissions() {
        prefs("URL").edit().putString("UseService", "2").commit();
        // Builds the activity directly rather than through start(), then reads the permissions it
        // asked for: camera, audio, then phone state, in that order.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE), Arrays.asList(asked));
    }

    @Test
    public void savedUrlWithNetworkLoadsLoginPage() {
        // A saved URL with a file name, so the test can check what the login page loads from it.
        saveIntraUrl(m_portal.url() + "login/index.html");
        MainActivity activity = start();
        assertEquals(102, activity.getScreenId());
        // The file name is dropped, the port kept.
        waitFor(() -> (m_portal.url() + "login").equals(shadowOf(loginView(activity)).getLastLoadedUrl()));
    }

    @Test
    public void storedKeyAndTokenGoOnlyToThePortalsPages() {
        saveIntraUrl(m_portal.url());
        MainActivity activity = start();
        waitFor(() -> loaded(activity));
        WebView web = loginView(activity);
        String portalPage = web.getUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "js://setAuthKeyAndToken?authkey=K1&authtoken=T1");
        // Here a javascript: load counts as a page of its own, so the portal's page is put back.
        web.loadUrl(portalPage);
        // On the portal's page the stored pair is handed back through a javascript: call.
        client.shouldOverrideUrlLoading(web, "js://getAuthKeyAndToken");
        assertEquals("javascript:retrieveAuthKeyAndTokenFromKeychain('K1','T1');", shadowOf(web).getLastLoadedUrl());

        // From a page off the portal, the same request is answered with "does not exist" instead
        // of the pair.
        web.loadUrl("http://localhost:1/elsewhere.html");
        client.shouldOverrideUrlLoading(web, "js://getAuthKeyAndToken");
        assertEquals("javascript:authKeyAndTokenDoesNotExist();", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void noNetworkShowsErrorScreenAndRetryWaitsForIt() {
        saveIntraUrl(m_portal.url());
        // The network is off before start, so the saved URL leads to screen 197 rather than the
        // login page.
        setNetwork(false);
        MainActivity activity = start();
        assertEquals(197, activity.getScreenId());
        assertTrue(mainFragment(activity) instanceof NWErrFrag);

        View retry = findByClass(activity.getWindow().getDecorView(), android.widget.Button.class);
        retry.performClick();
        idle();
        // A retry while still offline stays on the error screen.
        assertEquals(197, activity.getScreenId());

        setNetwork(true);
        retry.performClick();
        idle();
        // With the network back, the same retry goes on to the login page and loads the portal.
        assertEquals(102, activity.getScreenId());
        waitFor(() -> loaded(activity));
    }

    @Test
    public void leftEdgeSwipeOnErrorScreenGoesToSettings() {
        setNetwork(false);
        saveIntraUrl(m_portal.url());
        MainActivity activity = start();
        View base = activity.findViewById(R.id.frag_base_linear);
        int width = base.getWidth();
        // The swipe starts at x=1 by the left edge and moves to 60% of the width at the same
        // height, which opens connection settings.
        base.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 100, 0));
        base.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, width * 0.6f, 100, 0));
        idle();
        assertEquals(101, activity.getScreenId());
    }

    @Test
    public void oldUrlListIsMigratedAndItsSelectedUrlLoaded() {
        // A version before UseService existed: URLs oldest first, UrlIndex naming the key in use.
        prefs("URL").edit().putString("0", "http://old.invalid/").putString("1", m_portal.url())
                .putString("UrlIndex", "1").commit();
        // A versionCode of "1" marks the old preferences. The stored list is rewritten with the
        // selected URL at "0" and the other at "1", UrlIndex set to "0" and UseService set to
        // "false".
        prefs("Pref").edit().putString("versionCode", "1").commit();
        MainActivity activity = start();
        assertEquals("false", prefs("URL").getString("UseService", null));
        assertEquals(m_portal.url(), prefs("URL").getString("0", null));
        assertEquals("http://old.invalid/", prefs("URL").getString("1", null));
        assertEquals("0", prefs("URL").getString("UrlIndex", null));
        assertEquals(102, activity.getScreenId());
        waitFor(() -> loaded(activity));
    }

    @Test
    public void preferencesWithoutVersionCodeAreConverted() {
        // Without any versionCode, UseService "false" becomes "2" and cameraSide "true" becomes
        // "1", and a versionCode is written.
        prefs("URL").edit().putString("UseService", "false").putString("UrlIndex", "0").putString("0", m_portal.url())
                .commit();
        prefs("Pref").edit().putString("cameraSide", "true").commit();
        MainActivity activity = start();
        assertEquals("2", prefs("URL").getString("UseService", null));
        assertEquals("1", prefs("Pref").getString("cameraSide", null));
        assertTrue(prefs("Pref").getString("versionCode", null) != null);
        assertEquals(102, activity.getScreenId());
    }
}
