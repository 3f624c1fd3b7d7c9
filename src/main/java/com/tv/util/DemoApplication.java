/*
 * Application-wide owner of the download state: one database provider, one download cache on disk
 * and a DownloadManager with its DownloadHelper, all created lazily on first use under the
 * instance lock. Players get data source factories that look in that cache first and fall back to
 * HTTP or local sources, without writing what they play into the cache.
 */
package com.tv.util;

import android.app.Application;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * The app's Application. It holds the download manager, the cache it downloads programmes into and
 * the DownloadHelper that tracks them, and builds the data source factories the players use, which
 * read a downloaded programme from that cache before going to the network.
 */
public class DemoApplication extends Application {

    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    /**
     * Built on demand by the synchronized getters below; read them only through those getters.
     */
    private DatabaseProvider databaseProvider;
    private Cache downloadCache;
    private DownloadManager downloadManager;
    private DownloadHelper downloadHelper;

    /**
     * listener (a bandwidth meter) may be null.
     */
    public DataSource.Factory buildDataSourceFactory(TransferListener listener) {
        DefaultDataSourceFactory upstreamFactory =
                new DefaultDataSourceFactory(this, listener, buildHttpDataSourceFactory());
        // A null write sink makes the cache read-only for playback, so only the download manager
        // fills it; FLAG_IGNORE_CACHE_ON_ERROR sends reads to the upstream source when the cache
        // fails.
        return new CacheDataSource.Factory()
                .setCache(getDownloadCache())
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /**
     * The app bundles no extension decoders.
     */
    public boolean useExtensionRenderers() {
        return false;
    }

    public DownloadManager getDownloadManager() {
        // Both getters initialise manager and helper together, so the helper listens to the
        // manager before any caller can start a download.
        initDownloadManager();
        return downloadManager;
    }

    public DownloadHelper getDownloadHelper() {
        initDownloadManager();
        return downloadHelper;
    }

    private DefaultHttpDataSource.Factory buildHttpDataSourceFactory() {
        return new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, getString(com.appsource.bukedde.R.string.app_name)));
    }

    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            // Downloads run on a pool of two threads and share the database provider and the cache
            // with playback.
            downloadManager = new DownloadManager(this, getDatabaseProvider(), getDownloadCache(),
                    buildHttpDataSourceFactory(), Executors.newFixedThreadPool(2));
            downloadHelper = new DownloadHelper(this, downloadManager);
        }
    }

    private synchronized DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(this);
        }
        return databaseProvider;
    }

    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            // getExternalFilesDir returns null when external storage isn't available; internal
            // storage is used instead, which puts the downloads in a different folder.
            File directory = getExternalFilesDir(null);
            if (directory == null) {
                directory = getFilesDir();
            }
            // SimpleCache allows only one instance per folder, which is why the cache is built
            // once and kept. NoOpCacheEvictor never deletes, so downloads stay until they are
            // removed.
            downloadCache = new SimpleCache(new File(directory, DOWNLOAD_CONTENT_DIRECTORY),
                    new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }
}
