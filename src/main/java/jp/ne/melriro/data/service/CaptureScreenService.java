/*
 * Runs a foreground service that, on each start command, posts a low-importance notification,
 * registers a receiver for screen-off broadcasts and notifies a static listener. The listener is
 * set through setCallBack before the service starts, and the receiver forwards screen-off events
 * to it. onDestroy unregisters the receiver and clears the listener. Binding is not supported.
 */
package jp.ne.melriro.data.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

import jp.ne.melriro.core.LiveOn;
import jp.ne.melriro.mobile.Logger;
import jp.ne.melriro.mobile.MainActivity;
import jp.ne.melriro.mobile.R;

public class CaptureScreenService extends Service {

    /**
     * Static so a caller can set it before the system creates the service instance; onDestroy
     * clears it, so it has to be set again before the next start.
     */
    private static CaptureScreenServiceListener m_callBack;
    private BroadcastReceiver m_receiver;

    public interface CaptureScreenServiceListener {
        void onStartCaptureScreenService();

        void onScreenOff();
    }

    public CaptureScreenService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundWithNotification();
        // A receiver of an earlier start command is replaced, not kept.
        if (m_receiver != null) {
            unregisterReceiver(m_receiver);
        }
        // m_callBack is read when each broadcast arrives, not when the receiver is built, so a
        // listener set later still gets screen-off events.
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (m_callBack != null) {
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        m_callBack.onScreenOff();
                    }
                }
            }
        };
        IntentFilter filterScreenOff = new IntentFilter();
        filterScreenOff.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(m_receiver, filterScreenOff);
        // Runs on every start command, not only the first.
        if (m_callBack != null) {
            m_callBack.onStartCaptureScreenService();
        }

        // If the process is killed, the system does not recreate the service; a new start command
        // is needed.
        return START_NOT_STICKY;
    }

    public static void setCallBack(CaptureScreenServiceListener callBack) {
        m_callBack = callBack;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(m_receiver);
        m_receiver = null;
        m_callBack = null;
    }

    private void startForegroundWithNotification() {
        String CHANNEL_ID = "APShare";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notify_icon)
                .setContentTitle(getString(R.string.menu_btn_ap_share))
                .setContentText(getString(R.string.ap_sharing))
                .setWhen(System.currentTimeMillis());
        // The large icon is scaled to this dimension without filtering on both decode paths.
        int sizeM = (int) getResources().getDimension(R.dimen.icon_size_m);
        // On P and later the launcher icon is decoded with ImageDecoder; a decode failure is only
        // logged, and the notification is posted without a large icon.
        if (LiveOn.isSupportSdk(Build.VERSION_CODES.P)) {
            try {
                ImageDecoder.Source source = ImageDecoder.createSource(getResources(), R.drawable.android_launcher_icon);
                Bitmap iconBitmap = ImageDecoder.decodeBitmap(source);
                iconBitmap = Bitmap.createScaledBitmap(iconBitmap, sizeM, sizeM, false);
                builder.setLargeIcon(iconBitmap);
            } catch (IOException e) {
                Logger.e(CaptureScreenService.class.getSimpleName(), e.getMessage());
            }
        } else {
            Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_launcher_icon);
            iconBitmap = Bitmap.createScaledBitmap(iconBitmap, sizeM, sizeM, false);
            builder.setLargeIcon(iconBitmap);
        }
        // From O on, a notification needs a channel; creating a channel whose id already exists
        // does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.menu_btn_ap_share);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            manager.createNotificationChannel(channel);
        }
        // The notification id 2 identifies this notification, so a later start replaces it rather
        // than adding another.
        startForeground(2, builder.build());
    }
}
