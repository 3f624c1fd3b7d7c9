/*
 * Mirrors the download manager's downloads in a map keyed by stream URI: the constructor loads the
 * stored download index, and the manager's listener callbacks keep the map current as downloads
 * change or are removed. Screens ask it whether a URI is downloaded and for its stream keys and
 * start downloads through DemoDownloadService; completion is also written to DownloadsDatabase.
 */
package com.tv.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.util.Util;
import com.tv.database.DownloadsDatabase;
import com.tv.service.DemoDownloadService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Tracks the programme downloads of the download manager by stream URI, and starts new ones in
 * DemoDownloadService. A completed download is marked complete in DownloadsDatabase.
 */
public class DownloadHelper implements DownloadManager.Listener {

    private static final String TAG = "DownloadHelper";

    private final Context context;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadHelper(Context context, DownloadManager downloadManager) {
        // The application context is kept because the helper lives as long as the application and
        // its callbacks open the database later.
        this.context = context.getApplicationContext();
        // The listener is added before the index is read, so changes made from this point on also
        // reach the map.
        downloadManager.addListener(this);
        // try-with-resources closes the cursor; on a read failure the map starts empty and fills
        // only from later callbacks.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to query downloads", e);
        }
    }

    /**
     * True once a download of uri has been added, unless it failed.
     */
    public boolean isDownloaded(Uri uri) {
        Download download = downloads.get(uri);
        return download != null && download.state != Download.STATE_FAILED;
    }

    public List<StreamKey> getOfflineStreamKeys(Uri uri) {
        // Downloads started by download() carry no stream keys, so the list is empty for them,
        // standing for the whole stream; it is also empty when the URI isn't downloaded.
        return isDownloaded(uri) ? downloads.get(uri).request.streamKeys : Collections.emptyList();
    }

    /**
     * Downloads the whole stream at uri; title is what the download notifications show.
     */
    public void download(Activity activity, String title, Uri uri, String extension) {
        // The URI string is the download id, so asking again for the same URI addresses the same
        // download instead of adding a second one. The title travels as UTF-8 bytes in the
        // request's data.
        DownloadRequest request = new DownloadRequest.Builder(uri.toString(), uri)
                .setData(Util.getUtf8Bytes(title))
                .build();
        // false: the service is not started in the foreground for this request.
        DownloadService.sendAddDownload(activity, DemoDownloadService.class, request, false);
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        downloads.put(download.request.uri, download);
        if (download.state == Download.STATE_COMPLETED) {
            // When the database can't be opened the completion is not recorded; the map still
            // shows the download as completed.
            DownloadsDatabase database = new DownloadsDatabase(context);
            if (database.open() == 0) {
                database.markDownloadComplete(download.request.uri.toString());
                database.close();
            }
        }
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        downloads.remove(download.request.uri);
    }
}
