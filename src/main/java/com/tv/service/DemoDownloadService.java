package com.tv.service;

import android.app.Notification;
import android.os.Build;

import com.appsource.bukedde.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.tv.util.DemoApplication;

import java.util.List;

/**
 * Download notifications are built only for completed or failed downloads; the foreground
 * notification shows the progress of the list of downloads.
 */
public class DemoDownloadService extends DownloadService {

    private DownloadNotificationHelper notificationHelper;

    public DemoDownloadService() {
        super(1, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, "download_channel", R.string.exo_download_notification_channel_name);
    }

    @Override
    public void onCreate() {
        notificationHelper = new DownloadNotificationHelper(this, "download_channel");
        super.onCreate();
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return ((DemoApplication) getApplication()).getDownloadManager();
    }

    @Override
    protected com.google.android.exoplayer2.scheduler.Scheduler getScheduler() {
        return this.createScheduler();
    }

    protected PlatformScheduler createScheduler() {
        // A PlatformScheduler is created only when Util.SDK_INT is at least 21; otherwise
        // getScheduler() returns null.
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, 1)
                : null;
    }

    @Override
    protected void onDownloadChanged(Download download) {
        // No per-download notification is posted while the download is being removed.
        if (download.state == Download.STATE_REMOVING) {
            return;
        }
        int state = download.state;
        Notification notification;
        if (state == Download.STATE_COMPLETED) {
            notification = notificationHelper.buildDownloadCompletedNotification(this,
                    R.drawable.exo_controls_play,
                    null,
                    Util.fromUtf8Bytes(download.request.data));
        } else if (download.state == Download.STATE_FAILED) {
            notification = notificationHelper.buildDownloadFailedNotification(this,
                    R.drawable.exo_controls_play,
                    null,
                    Util.fromUtf8Bytes(download.request.data));
        } else {
            notification = null;
        }
        // The ID is taken from the download's id plus 2; any state other than completed or failed
        // passes a null notification, which removes the download's earlier one.
        NotificationUtil.setNotification(this, download.request.id.hashCode() + 2, notification);
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        return notificationHelper.buildProgressNotification(this, R.drawable.exo_controls_play,
                null,
                null, downloads);
    }
}
