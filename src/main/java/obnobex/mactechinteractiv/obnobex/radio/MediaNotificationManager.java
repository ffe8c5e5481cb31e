/*
 * Builds the playback notification that keeps RadioService in the foreground and links it to the
 * service's media session. The constructor registers a low-importance channel. Each startNotify
 * rebuilds the notification and passes it to startForeground under one fixed ID, so an update
 * replaces the notification instead of adding another. cancelNotify leaves the foreground state
 * and removes that same notification.
 */
package obnobex.mactechinteractiv.obnobex.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.media.app.NotificationCompat;

import com.inmystream.radiox.R;

import obnobex.mactechinteractiv.obnobex.MainActivity;

public class MediaNotificationManager {
    static final String CHANNEL_ID = "com.inmystream.radioxx.NOTIFICATION_CHANNEL";
    /**
     * One ID shared by startNotify and cancelNotify, so both act on the same notification.
     */
    private static final int NOTIFICATION_ID = 412;

    private final RadioService service;
    private final NotificationManager notificationManager;

    public MediaNotificationManager(RadioService service) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        createNotificationChannel();
    }

    private void createNotificationChannel() {
        // app notification channel
        CharSequence name = "Radio Playback";
        String description = "Playback controls";

        // Low importance posts without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);

        notificationManager.createNotificationChannel(channel);
    }

    public void startNotify(String playbackStatus, String songName, Bitmap radioIcon) {
        Intent resultIntent = new Intent(service, MainActivity.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher action and category plus these flags make a tap bring an existing
        // MainActivity to the front instead of stacking a new copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent resultPendingIntent =
                PendingIntent.getActivity(service, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new androidx.core.app.NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getResources().getString(R.string.app_name))
                .setContentText(songName)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(radioIcon)
                .setContentIntent(resultPendingIntent)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(playbackStatus.equals("PlaybackStatus_PLAYING"))
                .setStyle(new NotificationCompat.MediaStyle()
                        .setMediaSession(service.getMediaSession().getSessionToken()))
                .build();

        // Calling startForeground again with the same ID updates the notification already shown.
        service.startForeground(NOTIFICATION_ID, notification);
    }

    public void cancelNotify() {
        // Passing true also removes the notification when the service leaves the foreground.
        service.stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
