/*
 * Runs as a started service that moves itself to the foreground with an ongoing, low-importance
 * notification; tapping the notification opens XanatooActivity. onBind returns null, so the
 * service cannot be bound.
 */
package org.selvivio.xanatoo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** Foreground service that shows the media playback notification. */
public class MediaPlaybackService extends Service {
    private static final String CHANNEL = "playback";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Channels exist only from Android 8.0; creating an existing channel again does not add a
        // new one, so this is safe to repeat on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Media playback",
                            NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else builder = new Notification.Builder(this);

        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, XanatooActivity.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("xanatoo")
                .setContentText("Media playback")
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        // The notification id 2 identifies this notification; START_NOT_STICKY means the system
        // does not restart the service after killing it.
        startForeground(2, notification);
        return START_NOT_STICKY;
    }
}
