/*
 * Turns a reminder broadcast into a system notification, working on a background thread. onReceive
 * starts a thread that runs showReminder, which reads the event extras and picks a tap target by
 * the channel type extra. For "radio" it opens MainActivity asking it to play the scheduled
 * program; for "tv" it opens WatchDetailActivity on the live program. Both branches post through
 * NotificationHelper under the same id, so a newer reminder replaces the one still shown. Any
 * other action or channel type posts nothing.
 */
package com.tv.broadcast_receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.appsource.bukedde.R;
import com.tv.activity.MainActivity;
import com.tv.activity.WatchDetailActivity;
import com.tv.notification.NotificationHelper;
import com.tv.util.TvUtils;

public class ReminderBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ReminderBroadcastReceiver";

    private static void showReminder(Intent intent, Context context) {
        // Broadcasts with any other action are ignored.
        if ("ACTION_REMINDER".equals(intent.getAction())) {
            String eventId = intent.getStringExtra("EXTRA_EVENT_ID");
            String eventTitle = intent.getStringExtra("EXTRA_EVENT_TTILE");
            String eventPoster = intent.getStringExtra("EXTRA_EVENT_POSTER");
            String eventChannelName = intent.getStringExtra("EXTRA_CHANNEL_NAME");
            String eventDuration = intent.getStringExtra("EXTRA_EVENT_DURATION");
            String channelType = intent.getStringExtra("EXTRA_CHANNEL_TYPE");
            String channelId = intent.getStringExtra("EXTRA_CHANNEL_ID");

            Log.wtf(TAG, " - ");
            Log.wtf(TAG, " channelType: " + channelType);
            Log.wtf(TAG, " - ");

            if (intent.getStringExtra("EXTRA_CHANNEL_TYPE").equals("radio")) {
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.putExtra("EXTRA_PLAY_SCHEDULED_RECORDED_PROGRAM", true);
                notificationIntent.putExtra("EXTRA_EVENT_ID", eventId);
                // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent already
                // held by the system gets these extras, so tapping opens the newest event.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Bitmap notificationTitleBackground = TvUtils.loadBitmapResource(context, R.drawable.logo_transparent_smaller);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                // getSystemService may return null; in that case no notification is shown.
                if (mNotificationManager == null)
                    return;

                mNotificationManager.notify(1011, NotificationHelper.buildReminderNotification(context, eventChannelName, eventTitle, eventPoster, eventDuration, notificationTitleBackground, contentIntent, channelType));
            } else if (intent.getStringExtra("EXTRA_CHANNEL_TYPE").equals("tv")) {
                Intent notificationIntent = new Intent(context, WatchDetailActivity.class);
                // Sets the action WatchDetailActivity reads to start live playback of the given
                // event and channel.
                notificationIntent.setAction("ACTION_WATCH_LIVE_TV_PROGRAM");
                notificationIntent.putExtra("EXTRA_EVENT_ID", eventId);
                notificationIntent.putExtra("EXTRA_CHANNEL_ID", channelId);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Bitmap notificationTitleBackground = TvUtils.loadBitmapResource(context, R.drawable.logo_transparent_smaller);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (mNotificationManager == null)
                    return;

                mNotificationManager.notify(1011, NotificationHelper.buildReminderNotification(context, eventChannelName, eventTitle, eventPoster, eventDuration, notificationTitleBackground, contentIntent, channelType));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread, so the bitmap load and notification building run on a
        // new thread instead.
        new Thread(() -> showReminder(intent, context)).start();
    }
}
