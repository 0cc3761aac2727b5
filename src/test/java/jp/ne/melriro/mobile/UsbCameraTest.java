/*
 * Drives the USB camera through attach, permission, connect and detach under Robolectric. A
 * video-class UsbDevice is registered with the shadow UsbManager, and attach, permission and
 * detach notices are sent as broadcasts. The controller's camera mode, its open state and the
 * latest toast are then polled with waitFor. One test refuses permission and expects mode 0 with
 * the camera shut. The other grants permission, enters a room, counts the onVideoInput items the
 * Conference recorded, takes the activity through stop and restart, and then detaches.
 */
package jp.ne.melriro.mobile;

import static jp.ne.melriro.mobile.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The USB camera (USBMonitor, ActivityController's listener, the UVCCamera stand-in): attach,
 * permission, connect, its frames in a meeting, and detach.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    @Rule
    public final Portal m_portal = new Portal(true);
    /**
     * A device whose class is USB_CLASS_VIDEO with no configurations; its serial reader answers
     * "1" for any package.
     */
    private final UsbDevice m_device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825,
            UsbConstants.USB_CLASS_VIDEO, 0, 0, "Maker", "Camera", "1.0", new UsbConfiguration[0], null,
            false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "1";
                }
            });

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The answer the system broadcasts once the user has answered the permission dialog. */
    private void answerPermission(boolean granted) {
        // Sent only to this package, with the device and the granted flag as the extras UsbManager
        // defines for a permission result.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("jp.ne.melriro.USBCamera.USB_PERMISSION")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, m_device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    private static void waitForToast(String text) {
        // Calling equals on the expected text gives false, not an exception, while no toast has
        // been shown yet.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static long videoInputs(MainActivity activity) {
        // getSent returns a copy taken under the Conference's lock, so counting does not clash
        // with items being added while frames arrive.
        return activity.getConference().getSent().stream().filter(s -> s.kind.equals("onVideoInput")).count();
    }

    @Test
    public void refusedPermissionBeforeEnteringFallsBackToTheBuiltInCamera() {
        // The device is registered before the activity starts, so it is already present at launch,
        // and it has no permission yet.
        shadowOf(usbManager()).addOrUpdateUsbDevice(m_device, false);
        MainActivity activity = start();
        // The device plugged in at the start is reported as attached and permission is asked.
        waitFor(() -> activity.getController().getCameraMode() == 10);

        answerPermission(false);
        waitForToast(activity.getString(R.string.usb_connect_cancel));
        // After the refusal the mode returns from 10 to 0.
        assertEquals(0, activity.getController().getCameraMode());
        assertFalse(activity.getController().isCameraOpen());
    }

    @Test
    public void connectedCameraSendsFramesInTheMeetingUntilDetached() {
        ActivityController<MainActivity> lifecycle = startLifecycle();
        MainActivity activity = lifecycle.get();
        // Here the device appears only after the lifecycle has started, so the app learns of it
        // from the attach broadcast.
        shadowOf(usbManager()).addOrUpdateUsbDevice(m_device, false);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .setPackage(activity.getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, m_device));
        waitFor(() -> activity.getController().getCameraMode() == 10);
        // Permission is switched on in the shadow before the granted answer is broadcast, so the
        // manager and the broadcast agree.
        shadowOf(usbManager()).addOrUpdateUsbDevice(m_device, true);
        answerPermission(true);
        waitForToast(activity.getString(R.string.usb_camera_connect));
        assertTrue(activity.getController().isCameraOpen());

        enterRoom(activity);
        // Frames reach the Conference only once a room has been entered; this waits for the first
        // one.
        waitFor(() -> videoInputs(activity) > 0);
        assertEquals(10, activity.getController().getCameraMode());

        // Back from the background the USB camera opens again, and the built-in one stays shut.
        lifecycle.pause().stop();
        // The count is taken after stop, so waiting for a higher count shows that frames flow
        // again after restart.
        long frames = videoInputs(activity);
        lifecycle.restart().resume();
        waitFor(() -> videoInputs(activity) > frames);
        assertEquals(10, activity.getController().getCameraMode());
        // Returning from the background must not leave a dialog open.
        assertNull(latestDialog());

        // The device is removed from the shadow before the detach broadcast, so the manager no
        // longer lists it when the app handles the notice.
        shadowOf(usbManager()).removeUsbDevice(m_device);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .setPackage(activity.getPackageName()).putExtra(UsbManager.EXTRA_DEVICE, m_device));
        waitForToast(activity.getString(R.string.usb_camera_disconnect));
        assertFalse(activity.isCameraOn());
        assertFalse(activity.getController().isCameraOpen());
    }
}
