/*
 * Runs a real ExoPlayer download of one programme stream from the stub server, end to end. The
 * helper is asked to download the URI, the test starts the download service from the intent the
 * helper sent, and then waits until the manager has no current downloads and the helper reports
 * the URI downloaded. It then checks the stored download's state and byte count and that a
 * notification carried the programme's name. The network is marked validated first, and the
 * service is destroyed in finally whether or not the checks pass.
 */
package com.tv.service;

import static com.tv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.tv.StubServer;
import com.tv.util.DemoApplication;
import com.tv.util.DownloadHelper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class DemoDownloadServiceTest {

    @ClassRule
    public static final StubServer server = new StubServer();

    @Test
    public void aProgrammesStreamDownloadsAndIsThenReportedDownloaded() throws Exception {
        DemoApplication app = (DemoApplication) RuntimeEnvironment.getApplication();
        // The download manager waits for a validated network, which Robolectric's default one is not.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Gives the active network the validated capability, so the download is not held back
        // waiting for one.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        DownloadHelper downloadHelper = app.getDownloadHelper();
        DownloadManager downloadManager = app.getDownloadManager();
        // Today's 10:00 programme of Radio One, as event-timeshift hands it out.
        Uri uri = Uri.parse(server.url("/media/event/RadioOne-"
                + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "1000.wav"));
        // Checked before downloading, so the final check shows a change and not a leftover state.
        assertFalse(downloadHelper.isDownloaded(uri));

        // The helper's download call takes an activity, so a bare one is set up for it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        downloadHelper.download(activity, "Request Hour", uri, null);
        // Robolectric only records the started service, so the test builds the service itself from
        // that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        // Destroyed at the end: ExoPlayer's static helper for the class takes one service at a time.
        ServiceController<DemoDownloadService> service =
                Robolectric.buildService(DemoDownloadService.class, started).create().startCommand(0, 1);
        try {
            // The download runs on ExoPlayer's threads, so both conditions are polled until they
            // hold together.
            waitFor(() -> downloadManager.getCurrentDownloads().isEmpty() && downloadHelper.isDownloaded(uri));

            // The index is looked up by the URI string, the id the download is expected to carry.
            Download download = downloadManager.getDownloadIndex().getDownload(uri.toString());
            assertEquals(Download.STATE_COMPLETED, download.state);
            assertTrue(download.getBytesDownloaded() > 0);
            assertTrue(downloadHelper.isDownloaded(uri));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean completedShown = false;
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                // Scans every posted notification's big text for the title; the |= keeps a match
                // once found.
                completedShown |= "Request Hour".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
            }
            assertTrue(completedShown);
        } finally {
            service.destroy();
        }
    }
}
