/*
 * Checks the in-meeting settings and the remote requests under Robolectric. setUp gives the device
 * a flash, a proximity sensor, a front camera "1" with one 640x480 output and a stored cameraSide,
 * then starts the app and enters a room. A callback fills in the back camera's characteristics
 * when it is added. Tests work the settings through openTab, choose and voice, then check the
 * controller's state. They also check the conference's recorded calls through assertSent and
 * reply. Free message 10041 asks for information and 10042 answers it, while 10043 asks for
 * changes and 10044 answers it.
 */
package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.util.Rational;
import android.util.Size;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;
import java.util.List;

import jp.ne.melriro.core.Conference;
import jp.ne.melriro.presentation.controller.ActivityController;

/**
 * The in-meeting settings (popup 117) and remote-setting requests, in a room entered from the
 * login page with a back camera "0" (light, white balance, exposure) and a front camera "1".
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final Portal m_portal = new Portal(true);
    private MainActivity m_activity;
    private ActivityController m_controller;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Both the flash feature and the proximity sensor are set before start(), so they are in
        // place when the activity first looks at the device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // enterRoom adds the back camera "0"; it gets what the camera cells need as it comes.
        cameras.registerAvailabilityCallback(new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(String cameraId) {
                try {
                    // Runs for each camera reported available once this callback is registered,
                    // and sets the flash, white-balance modes and exposure step on it.
                    ShadowCameraCharacteristics camera = shadowOf(cameras.getCameraCharacteristics(cameraId));
                    camera.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
                    camera.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {
                            CameraCharacteristics.CONTROL_AWB_MODE_AUTO, CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT});
                    camera.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 2));
                } catch (CameraAccessException e) {
                    // The callback cannot throw the checked exception, so it is wrapped and the
                    // test fails instead of going on with a camera that lacks these values.
                    throw new AssertionError(e);
                }
            }
        }, null);
        // The front camera is built whole and added directly, so it does not depend on the
        // availability callback above.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadowOf(cameras).addCamera("1", front);
        // Written before start() so the value is already stored when the activity starts.
        prefs("Pref").edit().putString("cameraSide", "0").commit();

        m_activity = start();
        // The controller is taken before enterRoom, and every later check on camera, mic and light
        // state reads it.
        m_controller = m_activity.getController();
        enterRoom(m_activity);
    }

    @Test
    public void opensFromMenuAndByVoiceAndMovesBetweenTabs() {
        shadowOf(m_activity).clickMenuItem(R.id.settings);
        idle();
        assertEquals(MainActivity.SCREEN_SETTINGS, m_activity.getPopupId());
        TabLayout tabs = findByClass(m_activity.getOpenSettings().getView(), TabLayout.class);
        // Six tabs; the tab at index 2 holds the switch tagged "mic".
        assertEquals(6, tabs.getTabCount());
        tabs.getTabAt(2).select();
        idle();
        assertEquals(2, pager().getCurrentItem());
        assertNotNull(findByTag(m_activity, "mic"));

        // Back closes the settings popup, so getOpenSettings() is null before the voice commands
        // run.
        m_activity.onBackPressed();
        idle();
        assertNull(m_activity.getOpenSettings());
        voice(HMDDefine.HMDVoiceCommand.SETTINGS);
        // After SETTINGS has opened the popup, ROOM_INFO moves the pager to page 4.
        voice(HMDDefine.HMDVoiceCommand.ROOM_INFO);
        assertEquals(MainActivity.SCREEN_SETTINGS, m_activity.getPopupId());
        assertEquals(4, pager().getCurrentItem());
    }

    @Test
    public void cameraCellsReachControllerAndConference() {
        openTab(1);
        ((View) findByTag(m_activity, "light")).performClick();
        idle();
        assertTrue(m_controller.isLightOn());
        // Turning the light on is reported to the conference as setting 3003 with true.
        assertSent("settingNotify", 3003, true);

        // The label is looked up in the controller's white-balance map for camera "0", so the test
        // does not rely on label wording.
        choose("whiteBalance", m_controller.getSettingInfo().getWhiteBalanceModeMap("0")
                .get(CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT));
        assertEquals(CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT, (int) m_controller.getWhiteBalance());
        assertSent("onChangeWhiteBalance", CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT);

        choose("exposure", "+1.0");
        assertEquals(6, m_controller.getExposure());
        assertSent("onChangeExposure", 6);

        choose("frame_rate", "15");
        assertEquals(15, m_controller.getFrameRate());
        assertSent("onChangeFrameRate", 15);

        choose("video_size", "640x480");
        assertEquals(640, m_controller.getVideoSizeWidth());
        assertSent("onChangeVideoSizes", 640, 480);

        // The first entry of the device list is camera "1". The switch is reported as 1, and the
        // light is off once the new camera has opened.
        choose("cam_type", m_activity.getCameraDeviceList().get(0));
        assertEquals("1", m_controller.getCameraId());
        assertSent("onChangeCameraType", 1);
        waitFor(() -> m_controller.isCameraOpen());
        assertFalse(m_controller.isLightOn());
    }

    @Test
    public void switchesAndAudioOutputReachControllerAndConference() {
        // The remote views' default (on) is stored as it is held.
        assertEquals("true", prefs("Pref").getString("video", null));
        openTab(0);
        ((View) findByTag(m_activity, "local")).performClick();
        idle();
        assertFalse(m_controller.getSettingInfo().isSelfViewOn());
        assertSent("settingNotify", 3001, false);

        openTab(2);
        // The mic switch starts checked, matching the mic being on after entering the room.
        assertTrue(((android.widget.CompoundButton) findByTag(m_activity, "mic")).isChecked());
        ((View) findByTag(m_activity, "mic")).performClick();
        idle();
        assertFalse(m_controller.isMicOn());
        // The switch state is stored as the string "false", not as a boolean.
        assertEquals("false", prefs("Pref").getString("mic", null));
        assertSent("settingNotify", 3200, false);

        ((View) m_activity.getOpenSettings().getView().findViewById(1)).performClick();
        idle();
        AudioManager audio = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(audio.isSpeakerphoneOn());
        assertSent("onChangeAudioOutput", false);
        assertTrue(m_activity.getOpenSettings().getView().findViewById(0).isClickable());
    }

    @Test
    public void informationRequestIsAnswered() {
        m_activity.onReceiveFreeMessage(10041, "user2", "User 2", "#TYPE=1\n");
        idle();
        String reply = reply(10042, "user2");
        // Each field of the reply sits between "\n " separators. For a frame rate of 15 the reply
        // holds "\n #FPS=15\n ".
        assertTrue(reply, reply.startsWith("#TYPE=0\n "));
        assertTrue(reply, reply.contains("\n #FPS=" + m_controller.getFrameRate() + "\n "));
        assertTrue(reply, reply.contains("\n #RESO=" + m_controller.getVideoSizeWidth() + "*"
                + m_controller.getVideoSizeHeight() + "\n "));
        assertTrue(reply, reply.contains("\n #EXPOSURE=0\n "));

        m_activity.onReceiveFreeMessage(10041, "user2", "User 2", "#TYPE=6\n");
        idle();
        // Type 6 lists the eight offered frame rates. ACTIVE is the 1-based position of the
        // current rate, so a rate of 15 (index 4) gives ACTIVE=5.
        assertTrue(reply(10042, "user2").contains("#FPSNUM=8\n #ACTIVE=" + (Arrays.asList(1, 3, 5, 10, 15, 20, 24, 30)
                .indexOf(m_controller.getFrameRate()) + 1) + "\n #DATA=1\n3\n5\n10\n15\n20\n24\n30\n \n"));
    }

    @Test
    public void micOffIsReportedInInformationReply() {
        openTab(2);
        ((View) findByTag(m_activity, "mic")).performClick();
        m_activity.onReceiveFreeMessage(10041, "user2", "User 2", "#TYPE=1\n");
        idle();
        String reply = reply(10042, "user2");
        assertTrue(reply, reply.contains("\n #MICONOFF=0\n #SPKVOL*R*=100\n #SPKONOFF=1\n"));
        assertTrue(reply, reply.contains("\n #CAMONOFF=1\n"));
    }

    @Test
    public void audioNoticesReachOnlyABuiltAudioPage() {
        openTab(0);
        // Only tab 0 is built, so the audio page and its "speaker" view do not exist yet.
        assertNull(findByTag(m_activity, "speaker"));
        m_controller.onBluetoothStateChange(true);
        idle();
        Settings settings = m_activity.getOpenSettings();
        // These notices reach a Settings whose audio page is not built, and they must not fail
        // there.
        settings.onChangeMicOn(false);
        settings.onChangeSpeakerOn(false);
        settings.onChangeBluetoothMode(true);
        idle();
        openTab(2);
        m_controller.onBluetoothStateChange(true);
        idle();
        // Once tab 2 is built, a Bluetooth state change shows the Bluetooth message on it.
        assertEquals(View.VISIBLE, m_activity.getOpenSettings().getView()
                .findViewById(R.string.setting_bluetooth_msg).getVisibility());
    }

    @Test
    public void chosenConnectionMethodGoesWithEnteringAndReconnecting() {
        Conference.Sent entering = m_activity.getConference().getSent().get(0);
        // The first recorded call is the room entry, and its last argument is the connection
        // method, 0 by default.
        assertEquals(0, entering.args.get(entering.args.size() - 1));
        openTab(3);
        choose("con", m_activity.getString(R.string.direct_connect_tunneling));
        m_activity.checkNetworkChanged("WIFI");
        // After tunneling is chosen, a network change re-enters with "WIFI" and method 1.
        assertSent("reEntry", "WIFI", 1);
    }

    @Test
    public void changeRequestIsAskedThenRefusedOrCarriedOut() {
        // user2 must be present before a change request from them is put to the user.
        m_activity.onClientJoin("user2", "User 2");
        String request = "#MICONOFF=0\n#FPS=10\n#SPKDEV=none\n";
        m_activity.onReceiveFreeMessage(10043, "user2", "User 2", request);
        idle();
        AlertDialog alert = (AlertDialog) latestDialog();
        // The question starts with the requester's display name.
        assertTrue(dialogMessage(), dialogMessage().startsWith("User 2 "));
        // A second request while the first is put to the user is refused.
        m_activity.onReceiveFreeMessage(10043, "user3", "User 3", "#MICONOFF=0\n");
        idle();
        assertSame(alert, latestDialog());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(m_controller.isMicOn());
        // Refusing leaves the mic on and sends no 10044 reply at all.
        assertNull(reply(10044, "user2"));

        m_activity.onReceiveFreeMessage(10043, "user2", "User 2", request);
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(m_controller.isMicOn());
        assertEquals(10, m_controller.getFrameRate());
        assertSent("settingNotify", 3200, false);
        // The reply lists only the applied keys, MICONOFF and FPS; SPKDEV=none is left out.
        assertEquals("#TYPE=0\n #MICONOFF=0\n #FPS=10\n \n", reply(10044, "user2"));
    }

    @Test
    public void requestWithValueOutOfRangeIsIgnored() {
        int frameRate = m_controller.getFrameRate();
        m_activity.onReceiveFreeMessage(10043, "user2", "User 2", "#FPS=99\n#ZOOM=4\n#EXPOSURE=+3.0\n");
        idle();
        // With every value rejected, no dialog opens, the frame rate stays as it was and nothing
        // is answered.
        assertNull(latestDialog());
        assertEquals(frameRate, m_controller.getFrameRate());
        assertNull(reply(10044, "user2"));
    }

    private ViewPager pager() {
        return findByClass(m_activity.getOpenSettings().getView(), ViewPager.class);
    }

    private void openTab(int position) {
        // The settings popup is opened from the menu only when it is not already open, so openTab
        // can be called repeatedly.
        if (m_activity.getOpenSettings() == null) {
            shadowOf(m_activity).clickMenuItem(R.id.settings);
        }
        // Passing false as the second argument jumps straight to the page, and the idle() after it
        // lets the page be built before a view is searched.
        pager().setCurrentItem(position, false);
        idle();
    }

    private void voice(int command) {
        m_activity.sendBroadcast(new Intent(HMDDefine.VOICE_ACTION_INDICATION)
                .putExtra(HMDDefine.VOICE_COMMAND, (short) command));
        idle();
    }

    /**
     * Taps the info button tagged tag and picks item in the list it opens.
     */
    private void choose(String tag, String item) {
        ((View) findByTag(m_activity, tag)).performClick();
        ListView list = ((AlertDialog) latestDialog()).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched on toString(), so the text must equal the label shown in the list.
            if (item.equals(adapter.getItem(i).toString())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                // Waits until the list dialog is gone, so the choice has been applied before the
                // caller checks it.
                waitFor(() -> latestDialog() == null);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    private void assertSent(String kind, Object... args) {
        for (Conference.Sent sent : m_activity.getConference().getSent()) {
            // The arguments are compared as lists with equals, so boxed types must match; an
            // Integer 3003 is not equal to a Long 3003.
            if (sent.kind.equals(kind) && sent.args.equals(Arrays.asList(args))) {
                return;
            }
        }
        throw new AssertionError(kind + Arrays.toString(args) + " not sent");
    }

    /**
     * The text of the last free message id sent to user, or null.
     */
    private String reply(int id, String user) {
        String text = null;
        for (Conference.Sent sent : m_activity.getConference().getSent()) {
            List<Object> args = sent.args;
            // Only three-argument "sendFreeMessage" calls with this id and user count. A later
            // match replaces an earlier one, so the last one wins.
            if (sent.kind.equals("sendFreeMessage") && args.size() == 3 && args.get(0).equals(id)
                    && args.get(1).equals(user)) {
                text = (String) args.get(2);
            }
        }
        return text;
    }
}
