/*
 * Builds two kinds of notification, each on its own channel that is created on use: the media
 * notification for the radio service, whose buttons go back to the media session as media button
 * intents, and programme reminders, which try to fetch a poster and fall back to a plain
 * notification. Both methods only return the Notification; posting it is left to the caller.
 */
package com.tv.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.appsource.bukedde.R;
import com.bumptech.glide.Glide;

import java.util.concurrent.ExecutionException;

/**
 * Builds the radio service's media notification and the programme reminders.
 */
public final class NotificationHelper {
    /**
     * Channel ids identify the channels to the system; changing one creates a new channel on API
     * 26 and later, and the old one keeps its user settings.
     */
    private static final String TAG = NotificationHelper.class.getSimpleName();
    private static final String RADIO_CHANNEL = "radio_playback";
    private static final String REMINDER_CHANNEL = "reminders";

    private NotificationHelper() {
    }

    /** Notification channels exist from API 26 on; creating one again changes nothing. */
    private static void createChannel(Context context, String id, int nameRes, int importance) {
        // Below API 26 there are no channels, and NotificationCompat ignores the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(id, context.getString(nameRes), importance));
            }
        }
    }

    /**
     * The media notification of the playing radio: title, subtitle and art, with previous,
     * play or pause (by the state) and next sent to the session as media buttons.
     */
    public static Notification buildNotification(Context context, PlaybackStateCompat state,
                                                 MediaSessionCompat session, String title,
                                                 String subtitle, Bitmap art) {
        // Low importance keeps the playback notification silent; the channel has to exist before a
        // notification on it is posted on API 26 and later.
        createChannel(context, RADIO_CHANNEL, R.string.notification_radio_channel, NotificationManager.IMPORTANCE_LOW);
        // A null state counts as not playing, so the middle button then offers play.
        boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        // Tapping opens the session's activity; swiping the notification away sends ACTION_STOP to
        // the session through MediaButtonReceiver. Updates alert only the first time, and public
        // visibility shows the full content on the lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RADIO_CHANNEL)
                .setSmallIcon(R.drawable.logo_transparent_smaller)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setLargeIcon(art)
                .setContentIntent(session.getController().getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_previous, context.getString(R.string.notification_previous),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        context.getString(playing ? R.string.notification_pause : R.string.notification_play),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE))
                .addAction(android.R.drawable.ic_media_next, context.getString(R.string.notification_next),
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                .setStyle(new MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        // The compact view indices 0, 1, 2 name the actions by the order they were added
        // (previous, play or pause, next), so adding or reordering actions means updating them.
        return builder.build();
    }

    /**
     * A reminder that a programme starts: its title, channel and length, the poster when it can be
     * fetched (callers run this off the main thread), opening contentIntent when tapped.
     */
    public static Notification buildReminderNotification(Context context, String channelName, String title,
                                                         String poster, String duration, Bitmap icon,
                                                         PendingIntent contentIntent, String channelType) {
        // Default importance, so a reminder may make a sound, unlike the playback channel.
        createChannel(context, REMINDER_CHANNEL, R.string.notification_reminder_channel, NotificationManager.IMPORTANCE_DEFAULT);
        // Any channelType other than "radio", null included, gets the tv wording.
        String text = context.getString("radio".equals(channelType) ? R.string.reminder_text_radio : R.string.reminder_text_tv,
                channelName, duration);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, REMINDER_CHANNEL)
                .setSmallIcon(R.drawable.logo_transparent_smaller)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // get() blocks until the poster arrives; on the main thread Glide throws
        // IllegalArgumentException, and a null or unreachable poster ends in ExecutionException,
        // so in each case the reminder is built without the big picture.
        try {
            Bitmap picture = Glide.with(context).asBitmap().load(poster).submit().get();
            // The summary repeats the reminder text under the picture in the expanded view.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(text));
        } catch (ExecutionException | InterruptedException | IllegalArgumentException e) {
            Log.w(TAG, "reminder without poster: " + e);
        }
        return builder.build();
    }
}
