package jp.ne.melriro.USBCamera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * USBビデオ機器の接続・切断・使用許可を監視するクラス.
 * Listener calls run on the monitor's own thread, never on the main thread.
 */
public class USBMonitor {

    private static final String ACTION_USB_PERMISSION = "jp.ne.melriro.USBCamera.USB_PERMISSION";

    /** コールバック用インタフェース定義. */
    public interface OnDeviceConnectListener {
        /** A video device was plugged in, or was already plugged in at register. */
        void onAttachUsbDevice(UsbDevice device);
        /** A video device was unplugged. */
        void onDetachUsbDevice(UsbDevice device);
        /** The user refused the permission. */
        void onCancelUsbDevice(UsbDevice device);
        /** Permission granted and the device opened; the block's connection is null when opening failed. */
        void onConnectUsbDevice(UsbDevice device, UsbControlBlock ctrlBlock);
        /** A device reported by onConnectUsbDevice was unplugged. */
        void onDisconnectUsbDevice(UsbDevice device);
    }

    /**
     * The connection of an opened device.
     */
    public static class UsbControlBlock {
        private UsbDeviceConnection m_connection;

        UsbControlBlock(UsbDeviceConnection connection) {
            m_connection = connection;
        }

        /** Null once closed, or when the device could not be opened. */
        synchronized UsbDeviceConnection getConnection() {
            return m_connection;
        }

        synchronized void close() {
            if (null != m_connection) {
                m_connection.close();
                m_connection = null;
            }
        }
    }

    private final Context m_context;
    private final UsbManager m_usbManager;
    private final PendingIntent m_permissionIntent;
    /** Blocks handed out by onConnectUsbDevice, by device name. */
    private final Map<String, UsbControlBlock> m_ctrlBlocks = new HashMap<>();
    private final HandlerThread m_thread;
    private final Handler m_handler;
    private OnDeviceConnectListener m_listener = null;
    private boolean m_isRegistered = false;

    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if ((null == device) || (null == intent.getAction())) {
                return;
            }

            switch (intent.getAction()) {
                case ACTION_USB_PERMISSION:
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        m_handler.post(() -> connect(device));
                    } else {
                        m_handler.post(() -> {
                            if (null != m_listener) {
                                m_listener.onCancelUsbDevice(device);
                            }
                        });
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    if (isVideoDevice(device)) {
                        m_handler.post(() -> {
                            if (null != m_listener) {
                                m_listener.onAttachUsbDevice(device);
                            }
                        });
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    if (isVideoDevice(device)) {
                        m_handler.post(() -> detach(device));
                    }
                    break;
            }
        }
    };

    public USBMonitor(Context context) {
        m_context = context;
        m_usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Mutable, since UsbManager adds the device and the grant to the intent. The intent names
        // this package, as Android 14 requires for a mutable PendingIntent.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        m_permissionIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        m_thread = new HandlerThread("USBMonitor");
        m_thread.start();
        m_handler = new Handler(m_thread.getLooper());
    }

    public void setOnDeviceConnectListener(OnDeviceConnectListener listener) {
        m_listener = listener;
    }

    /**
     * Starts listening. Video devices already plugged in are reported through onAttachUsbDevice,
     * since no attach broadcast will come for them.
     */
    public synchronized void register() {
        if (m_isRegistered) {
            return;
        }

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            m_context.registerReceiver(m_receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(m_receiver, filter);
        }
        m_isRegistered = true;

        for (UsbDevice device : getDeviceList()) {
            m_handler.post(() -> {
                if (null != m_listener) {
                    m_listener.onAttachUsbDevice(device);
                }
            });
        }
    }

    public synchronized void unregister() {
        if (m_isRegistered) {
            m_context.unregisterReceiver(m_receiver);
            m_isRegistered = false;
        }
    }

    /**
     * The attached devices that have a video interface.
     */
    public List<UsbDevice> getDeviceList() {
        List<UsbDevice> deviceList = new ArrayList<>();
        for (UsbDevice device : m_usbManager.getDeviceList().values()) {
            if (isVideoDevice(device)) {
                deviceList.add(device);
            }
        }
        return deviceList;
    }

    public boolean hasPermission(UsbDevice device) {
        return m_usbManager.hasPermission(device);
    }

    /**
     * A device already permitted is opened at once; otherwise the user is asked and the answer
     * comes back as a broadcast.
     */
    public void requestPermission(UsbDevice device) {
        if (m_usbManager.hasPermission(device)) {
            m_handler.post(() -> connect(device));
        } else {
            m_usbManager.requestPermission(device, m_permissionIntent);
        }
    }

    /**
     * Stops listening, closes every open device and ends the monitor's thread.
     */
    public void destroy() {
        unregister();
        m_listener = null;
        synchronized (m_ctrlBlocks) {
            for (UsbControlBlock block : m_ctrlBlocks.values()) {
                block.close();
            }
            m_ctrlBlocks.clear();
        }
        m_thread.quitSafely();
    }

    private void connect(UsbDevice device) {
        UsbControlBlock block = new UsbControlBlock(m_usbManager.openDevice(device));
        UsbControlBlock old;
        synchronized (m_ctrlBlocks) {
            old = m_ctrlBlocks.put(device.getDeviceName(), block);
        }
        if (null != old) {
            old.close();
        }
        if (null != m_listener) {
            m_listener.onConnectUsbDevice(device, block);
        }
    }

    private void detach(UsbDevice device) {
        UsbControlBlock block;
        synchronized (m_ctrlBlocks) {
            block = m_ctrlBlocks.remove(device.getDeviceName());
        }
        if (null != block) {
            block.close();
            if (null != m_listener) {
                m_listener.onDisconnectUsbDevice(device);
            }
        }
        if (null != m_listener) {
            m_listener.onDetachUsbDevice(device);
        }
    }

    /**
     * True for a device of the video class or with a video interface (a UVC camera usually
     * reports the miscellaneous class 239 with its video interfaces below it).
     */
    private static boolean isVideoDevice(UsbDevice device) {
        if (UsbConstants.USB_CLASS_VIDEO == device.getDeviceClass()) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (UsbConstants.USB_CLASS_VIDEO == device.getInterface(i).getInterfaceClass()) {
                return true;
            }
        }
        return false;
    }
}
