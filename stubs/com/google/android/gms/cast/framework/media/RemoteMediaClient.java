// Stand-in for the Google Cast framework's RemoteMediaClient, a service that is not rebuilt: no
// cast device is ever found, so no session ever hands one out.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;

public class RemoteMediaClient {

    private RemoteMediaClient() {
    }

    public void addListener(Listener listener) {
    }

    public void removeListener(Listener listener) {
    }

    /**
     * Returns void in this stub, whereas the Cast framework's load returns a PendingResult.
     */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
    }

    public void seek(long position) {
    }

    public interface Listener {

        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }
}
