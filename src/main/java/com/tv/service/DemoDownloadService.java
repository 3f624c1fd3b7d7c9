package com.tv.service;

import android.app.Notification;

import com.appsource.bukedde.R;
import com.google.android.exoplayer2.h.e;
import com.google.android.exoplayer2.h.f;
import com.google.android.exoplayer2.m.ae;
import com.google.android.exoplayer2.m.p;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.tv.util.DemoApplication;

/**
 * Download notifications are built only for items in state 2 or 4; the summary notification covers
 * the list of downloads.
 */
public class DemoDownloadService extends f {

    public DemoDownloadService() {
        super(1, 1000L, "download_channel", R.string.exo_download_notification_channel_name);
    }

    @Override
    protected e a() {
        return ((DemoApplication) getApplication()).b();
    }

    @Override
    protected com.google.android.exoplayer2.scheduler.c b() {
        return this.createScheduler();
    }

    protected PlatformScheduler createScheduler() {
        // A PlatformScheduler is created only when ae.a is at least 21; otherwise b() returns
        // null.
        return ae.a >= 21 ? new PlatformScheduler(this, 1)
                : null;
    }

    @Override
    protected void a(e.c download) {
        // No per-download notification is posted when download.b.d is set.
        if (download.b.d) {
            return;
        }
        int state = download.c;
        Notification notification;
        if (state == 2) {
            notification = com.google.android.exoplayer2.ui.c.a(this,
                    R.drawable.exo_controls_play, "download_channel",
                    null,
                    ae.a(download.b.e));
        } else if (download.c == 4) {
            notification = com.google.android.exoplayer2.ui.c.b(this,
                    R.drawable.exo_controls_play, "download_channel",
                    null,
                    ae.a(download.b.e));
        } else {
            notification = null;
        }
        // The ID is download.a plus 2; any state other than 2 or 4 passes a null notification.
        p.a(this, download.a + 2, notification);
    }

    @Override
    protected Notification a(e.c[] downloads) {
        return com.google.android.exoplayer2.ui.c.a(this, R.drawable.exo_controls_play, "download_channel",
                null,
                null, downloads);
    }
}
