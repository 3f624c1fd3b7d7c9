/*
 * Plays radio channels, recordings and program streams with ExoPlayer in a service, keeping
 * clients, a media session and a foreground notification in step with the player. Start actions
 * and skips fill one NowPlaying object, then setNewPlayerSource picks its stream URL by type and
 * prepares a DASH, SmoothStreaming, HLS or progressive source. Clients register through the
 * Messenger, send numbered commands to ServiceHandler and get replies through sendToClients. For a
 * channel, fetchEpg and fetchTimeshiftStream store program times that seekToPercent and the
 * once-a-second progress reports use. onCreate must run first, since it builds the views, player,
 * session and NowPlaying the rest reads.
 */
package com.tv.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.LocalBroadcastManager;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.appsource.bukedde.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tv.model.EpgEvent;
import com.tv.model.PlaybackState;
import com.tv.model.RadioChannel;
import com.tv.notification.NotificationHelper;
import com.tv.util.DemoApplication;
import com.tv.util.TvUtils;

import java.lang.reflect.Constructor;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the PlaybackPreparer that initializePlayer hands to playerView, so a prepare request
 * from the view goes to preparePlayback and rebuilds the source from the current NowPlaying. The
 * visibility callback from the listener interface does nothing.
 */
public class RadioService extends Service implements com.google.android.exoplayer2.ui.PlayerControlView.VisibilityListener, PlaybackPreparer {
    /**
     * Binder handed out by onBind to every client. Incoming messages go to ServiceHandler, which
     * is created with the service instance and so runs on the main thread where Android constructs
     * services, the same thread that owns the player and the client list.
     */
    private final Messenger messenger = new Messenger(new ServiceHandler());
    /**
     * Reply Messengers registered with message 1 and dropped with message 2 or when a send fails
     * with RemoteException. Duplicates are allowed: registering the same Messenger twice gives two
     * entries, each receiving every outgoing message, and one message 2 removes only one of them.
     */
    private final ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Lets the seekbar thread run its ticks on the main thread instead of touching the player and
     * the clients from a background thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private com.android.volley.RequestQueue requestQueue;
    /**
     * Static so that the static MediaReceiver, which has no service reference, can hand media
     * button intents to it. initMediaSession in onCreate assigns it and onDestroy releases it.
     */
    private static MediaSessionCompat mediaSession = null;
    private com.tv.util.AudioFocusHelper audioFocusHelper;
    private NotificationManager notificationManager;
    /**
     * Holds the action set given in initMediaSession; onPlayerStateChanged changes only the state
     * on it, and each notification is built from whatever state it holds at that moment.
     */
    private static PlaybackStateCompat.Builder mStateBuilder;
    private PlayerView playerView;
    /**
     * Value last received as arg1 of message 3; it is echoed back to every client in a message 3
     * of its own.
     */
    private int clientState = 0;
    private static final String TAG = "RadioService";
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    private SimpleExoPlayer player;
    private FrameworkMediaDrm mediaDrm;
    /**
     * True after focus was granted or regained. The READY branch of onPlayerStateChanged asks for
     * focus only while this is false, so focus is not requested again on every READY while it is
     * held.
     */
    private boolean audiofocusGranted = false;
    private DataSource.Factory dataSourceFactory;
    private MediaSource mediaSource;
    /**
     * Static, so the player and the chunk-loading data source factory share one bandwidth
     * estimate.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Carries track choices across player re-creation: built with defaults in onCreate, copied
     * from the selector by saveTrackSelection and applied by initializePlayer.
     */
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * Groups last checked in onTracksChanged, compared by identity to decide whether a new set has
     * arrived.
     */
    private TrackGroupArray lastTrackGroups;
    /**
     * Created lazily by wrapWithAdsLoader and kept across playbacks until releaseAdsLoader clears
     * it.
     */
    private com.google.android.exoplayer2.source.ads.AdsLoader adsLoader;
    private Uri adTagUri;
    private ViewGroup adOverlayContainer;
    private String currentStreamUrl = "";
    /**
     * Applied to each new player by initializePlayer and set back to true by resetPlayerState;
     * savePlayerState copies the player's value here before a release.
     */
    private boolean playWhenReady = true;
    /**
     * Window to seek to when a source is prepared. -1 means no start position; the field is 0
     * until resetPlayerState in onCreate sets -1, and savePlayerState later copies the player's
     * window here.
     */
    private int windowIndex;
    /**
     * Position within windowIndex, used only when windowIndex is not -1; savePlayerState clamps it
     * to zero or more.
     */
    private long seekPositionMs;
    private AppCompatSeekBar seekBar;
    private DefaultTimeBar timeBar;
    private TextView progressLabel;
    private TextView programLabel;
    private TextView startLabel;
    private TextView endLabel;
    /**
     * Program length in milliseconds, from end minus start for a live event or from the
     * recording's seconds times 1000. seekToPercent scales a percentage by it and
     * updateSeekbarProgress divides by it, skipping the report when it is below 1.
     */
    private long totalProgramDurationMilli = 0;
    /**
     * Program end; for recordings it is start plus duration and is also formatted into
     * programEndTime.
     */
    private long programEndMillis = 0;
    /**
     * Program start as produced by TvUtils.parseDateTime. For a channel, updateSeekbarProgress
     * measures progress as the current clock time minus this value, and seekToPercent compares
     * seek targets against it.
     */
    private long programStartMillis = 0;
    /**
     * Volatile because stopSeekbarUpdates writes it on the main thread while runSeekbarLoop reads
     * it on its own thread; without it the loop might never see the change.
     */
    private volatile boolean isCountingThreadStillNeeded = true;
    /**
     * The one mutable description of what is playing, created in onCreate. Its type decides which
     * fields getLatestStreamUrl, the notification and the client replies read, so the setters must
     * run before setNewPlayerSource.
     */
    private NowPlaying currentlyPlayingChannelOrProgram;

    /**
     * Installed as the process-wide CookieHandler in onCreate, so HTTP connections that use the
     * default handler share its cookies. ACCEPT_ORIGINAL_SERVER keeps a cookie only when its
     * domain matches the host that set it.
     */
    private static final CookieManager cookieManager;

    static {
        CookieManager defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Shows the start and end labels and the time bar. This group and the seek bar group are
     * switched as alternatives; fetchTimeshiftStream hides one and shows the other.
     */
    private void showTimeControls() {
        startLabel.setVisibility(View.VISIBLE);
        endLabel.setVisibility(View.VISIBLE);
        timeBar.setVisibility(View.VISIBLE);
    }

    private void hideTimeControls() {
        startLabel.setVisibility(View.GONE);
        endLabel.setVisibility(View.GONE);
        timeBar.setVisibility(View.GONE);
    }

    /**
     * Hides the seek bar group; isSeekBarVisible then reports false, which makes seekToPercent
     * seek without the live clamp.
     */
    private void hideSeekBarViews() {
        progressLabel.setVisibility(View.GONE);
        programLabel.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
    }

    private void showSeekBarViews() {
        progressLabel.setVisibility(View.VISIBLE);
        programLabel.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
    }

    /**
     * seekToPercent treats a visible seek bar as live playback and clamps seeks to behind the live
     * edge.
     */
    private boolean isSeekBarVisible(){
        return seekBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Body of the thread started by startSeekbarUpdates. It sleeps before each check, so a stop
     * request is noticed up to a second late. Each tick runs on the main thread, which owns the
     * player and the client list. It reports nothing while playing is false.
     */
    private void runSeekbarLoop() {
        Log.d(TAG, "1231212: isCountingThreadStillNeeded: " + isCountingThreadStillNeeded);
        // The flag is checked only after a post, so once it turns false one more tick may still be
        // posted to the main thread.
        while (isCountingThreadStillNeeded) {
            TvUtils.sleep(1000L); // sleep for a second no matter what
            mainHandler.post(() -> {
                try {
                    if (playing) {
                        // Progress exists for a channel only after fetchTimeshiftStream has stored
                        // an event id, and for a recording from the start. Any other case, such as
                        // a channel whose EPG has not arrived yet, sends message 12 with
                        // SEEKBAR_PROGRESS_IS_VAILABLE false to tell clients no progress is
                        // available.
                        if ((currentlyPlayingChannelOrProgram.getType() == 2 && currentlyPlayingChannelOrProgram.hasEventId()) || currentlyPlayingChannelOrProgram.getType() == 3) {
                            updateSeekbarProgress();
                        } else {
                            Log.i(TAG, "updateSeekbarProgress();  not called coz there ain't any current program for current channel");
                            final Intent intent = new Intent();
                            intent.putExtra("SEEKBAR_PROGRESS_IS_VAILABLE", false);
                            sendToClients(android.os.Message.obtain(null, 12, intent));
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Log.e(TAG, "NullPointerException in updating time: " + e.toString());
                }
            });
        }
        Log.i(TAG, "isCountingThreadStillNeeded -- : " + isCountingThreadStillNeeded);
    }

    /**
     * Walks the list backwards so that removing a client whose process has gone does not skip the
     * next entry. Returns how many clients got the message; MediaSessionCallback.onStop uses a result
     * of zero to stop the service itself.
     */
    private int sendToClients(Message message) {
        int successfullySentMessages = 0;
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                clients.get(i).send(message);
                successfullySentMessages++;
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }
        return successfullySentMessages;
    }

    /**
     * Passes a null extension, so the content type comes from the URI alone.
     */
    private MediaSource createMediaSource(Uri uri) {
        return createMediaSourceForType(uri, null);
    }

    /**
     * A type other than 0 to 2 or 4 (RTSP is 3) throws IllegalStateException. dataSourceFactory must already exist,
     * which onCreate ensures.
     */
    private MediaSource createMediaSourceForType(Uri uri, String extension) {
        // ExoPlayer infers the type from the extension override or, when that is null, from the
        // URI path; for example a path ending in .m3u8 gives TYPE_HLS and one ending in .mpd gives
        // TYPE_DASH.
        int type = Util.inferContentType(uri, extension);
        switch (type) {
            // DASH and SmoothStreaming load chunks through dataSourceFactory, which reports to the
            // shared bandwidth meter, and load the manifest through a second factory without a
            // meter. The stream keys come from the application's download helper for this URI.
            case C.TYPE_DASH:
                return new com.google.android.exoplayer2.source.dash.DashMediaSource.Factory(new com.google.android.exoplayer2.source.dash.DefaultDashChunkSource.Factory(dataSourceFactory), createDataSourceFactory(false))
                        .createMediaSource(new MediaItem.Builder().setUri(uri)
                                .setStreamKeys(getAvailableTracks(uri)).build());
            case C.TYPE_SS:
                return new com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource.Factory(new com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.Factory(dataSourceFactory), createDataSourceFactory(false))
                        .createMediaSource(new MediaItem.Builder().setUri(uri).setStreamKeys(getAvailableTracks(uri)).build());
            // HLS uses one factory for playlists and segments, with the same stream keys.
            case C.TYPE_HLS:
                return new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(new MediaItem.Builder().setUri(uri).setStreamKeys(getAvailableTracks(uri)).build());
            // Progressive media is built from the bare URI with no stream keys.
            case C.TYPE_OTHER:
                return new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Wraps the content in an AdsMediaSource driven by the IMA extension, found by reflection. It
     * returns null when that class is missing, which setNewPlayerSource answers with a toast and
     * plain playback; any other reflection failure is rethrown unchecked. The loader is built from
     * the ad tag of the first call after a release, so setNewPlayerSource releases it first
     * whenever the tag changes.
     */
    private MediaSource wrapWithAdsLoader(MediaSource mediaSource, Uri uri) {
        try {
            Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");
            if (adsLoader == null) {
                // Load the extension source using reflection so the app doesn't have to depend on it.
                // The ads loader is reused for multiple playbacks, so that ad playback can resume.
                Constructor<? extends com.google.android.exoplayer2.source.ads.AdsLoader> loaderConstructor = loaderClass.asSubclass(com.google.android.exoplayer2.source.ads.AdsLoader.class)
                        .getConstructor(Context.class, Uri.class);
                adsLoader = loaderConstructor.newInstance(this, uri);
                adOverlayContainer = new FrameLayout(this);
            }
            // Ads of every content type are played through the default factory.
            com.google.android.exoplayer2.source.MediaSourceFactory adsMediaSourceFactory =
                    new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(dataSourceFactory);
            // The ad tag URI serves both as the DataSpec the loader reads and as the ads
            // identifier, and the overlay supplier returns the container made together with the
            // loader.
            return new com.google.android.exoplayer2.source.ads.AdsMediaSource(mediaSource, new com.google.android.exoplayer2.upstream.DataSpec(uri), uri, adsMediaSourceFactory, adsLoader, () -> adOverlayContainer);
        } catch (ClassNotFoundException e) {
            // IMA extension not loaded.
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * true hands the shared static BANDWIDTH_METER to the application's factory, the same meter
     * initializePlayer gives the player, so segment loads feed the adaptive track selection; false
     * passes null and those loads are not measured.
     */
    private DataSource.Factory createDataSourceFactory(boolean useBandwidthMeter) {
        return ((DemoApplication) getApplication()).buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * Error listener for timeshift requests. It sends ACTION_LOADING_EPG_FAILED as a normal
     * broadcast, the same one sent when the reply says there is no timeshift or cannot be parsed.
     */
    private void onEpgRequestError(VolleyError volleyError) {
        volleyError.printStackTrace();
        Intent intent = new Intent();
        intent.setAction("ACTION_LOADING_EPG_FAILED");
        sendBroadcast(intent);
        Log.e(TAG, "onErrorResponse(VolleyError error) (onEPGItemClicked): + "
                + volleyError.toString());
    }

    /**
     * Expects an object whose channels member maps each channel id to an array of event objects.
     * eventId, title, startTime, endTime and duration are required, while rule, availability,
     * genres, score, poster and backdrop default to an empty string when missing. A missing
     * required field ends the parse through the outer catch, which only logs, so no later channel
     * is handled.
     */
    private void parseEpgResponse(String response, String channelId) {
        if (TvUtils.isMainThread()) {
            Log.wtf(TAG, "Run this on wORKER THREAD");
        }
        List<EpgEvent> programsForThisChannel = null;
        String channels;

        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(response);
            // channels is read as text and parsed again, so it works whether the server sends it
            // as a nested object or as a JSON string holding one.
            channels = jsonobject.getString("channels");
            Log.d(TAG, "channels::: " + channels);
            JSONObject channelsMap = new JSONObject(channels);
            Iterator<String> keys = channelsMap.keys();
            while (keys.hasNext()) {
                String channelID = keys.next();
                Log.d(TAG, " channelID: " + channelID);
                // This first pass strips the first and last characters of each value's text and
                // tries to parse the rest as an object; a failure is caught per key and only
                // logged, so the second pass below runs regardless.
                try {
                    Object value = channelsMap.get(channelID);
                    Log.d(TAG, " value: " + value);
                    String stripped = value.toString().substring(1, value.toString().length() - 1);
                    Log.d(TAG, "Stripped: " + stripped);
                    new JSONObject(stripped);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
            Iterator<String> keys2 = channelsMap.keys();
            while (keys2.hasNext()) {
                String channelID = keys2.next();
                Log.d(TAG, " channelID: " + channelID);
                // getJSONArray throws when the value is not an array, which ends the whole parse
                // through the outer catch.
                JSONArray channelsArray = channelsMap.getJSONArray(channelID);
                if (channelsArray == null) {
                    Log.e(TAG, "Cannot find EPG for " + channelID + ". channelsArray == null");
                } else if (channelsArray.length() == 0) {
                    Log.e(TAG, "Cannot find EPG for " + channelID + ". channelsArray.length() == 0");
                } else {
                    // Several events are only logged here; every one is still parsed into the
                    // list.
                    if (channelsArray.length() != 1) {
                        Log.e(TAG, "-");
                        Log.e(TAG, "How can you get such??: " + channelsArray.length());
                        Log.e(TAG, "-");
                    }
                    Log.d(TAG, "xxx: " + channelsArray.getJSONObject(0));
                    EpgEvent program = null;
                    programsForThisChannel = new ArrayList<>();
                    Log.d(TAG, "Getting programs for: " + channelID);
                    // For each event, optional fields fall back to an empty string through their
                    // own catch blocks, while a missing required field throws to the outer catch.
                    for (int j = 0; j < channelsArray.length(); j++) {
                        JSONObject programsObject = channelsArray.getJSONObject(j);
                        String id = programsObject.getString("eventId");
                        String programTitle = programsObject.getString("title");
                        String startTime = programsObject.getString("startTime");
                        String endTime = programsObject.getString("endTime");
                        String duration = programsObject.getString("duration");
                        String rule = "";
                        try {
                            rule = programsObject.getString("rule");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String availability = "";
                        try {
                            availability = programsObject.getString("availability");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String genres = "";
                        try {
                            genres = programsObject.getString("genres");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String score = "";
                        try {
                            score = programsObject.getString("score");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String posterUrl = "";
                        try {
                            posterUrl = programsObject.getString("poster");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String backdrop = "";
                        try {
                            backdrop = programsObject.getString("backdrop");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Start and end are turned into numbers by TvUtils.parseDateTime before
                        // the event is built.
                        program = new EpgEvent(id,
                                programTitle, TvUtils.parseDateTime(startTime),
                                TvUtils.parseDateTime(endTime),
                                duration,
                                rule, availability, "",
                                genres, score, posterUrl, backdrop);
                        programsForThisChannel.add(program);
                        Log.d(TAG, "Got a program called: " + program.getTitle());
                    }

                    // program holds the last event parsed. A timeshift fetch follows only when
                    // exactly one event came back, in live mode, with that event's id and the id
                    // of the channel now playing rather than the JSON key. For example, one event
                    // with id E1 leads to fetchTimeshiftStream("E1", current channel id, true).
                    if (program != null) {
                        if (programsForThisChannel.size() == 1) {
                            fetchTimeshiftStream(program.getId(), currentlyPlayingChannelOrProgram.getChannelId(), true);
                        } else {
                            Log.wtf(TAG, "programsForThisChannel cannot have size of: " + programsForThisChannel.size());
                        }
                    } else {
                        Log.wtf(TAG, "Program == null");
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Got json error & fetchOnLineContentAfterwards is false so showing error");
            Log.wtf(TAG, "-");
            Log.wtf(TAG, "Error: " + e.toString());
            Log.wtf(TAG, "Response: " + response);
            Log.wtf(TAG, "-");
        }
    }

    /**
     * Asks the server for the playable stream of one event and stores the result on NowPlaying.
     * With live true, as used for the current program of a channel, it also records the program's
     * start, end and length that progress and seeking depend on. A parse failure or a no-timeshift
     * reply broadcasts ACTION_LOADING_EPG_FAILED and leaves NowPlaying unchanged.
     */
    private void fetchTimeshiftStream(String eventId, String channelId, boolean live) {
        Log.d(TAG, "channelIdchannelId: " + channelId);
        getString(live ? R.string.establishing_bw_spectrum : R.string.loading_passed_program);

        // The query asks for an adaptive m3u8 stream and appends the stored PHPSESSID, or an empty
        // value when none is saved yet.
        String url = TvUtils.serverUrl(getBaseContext(), "https://epg-service.example/api/event-timeshift")
                + "?eventId=" + eventId + "&format=m3u8&capabilities=adaptive"
                + "&PHPSESSID=" + TvUtils.getSettingOrDefault(getBaseContext(), "PHPSESSID", "");
        // The marker was appended just above, so indexOf always finds it and the logged URL ends
        // before the session id.
        Log.d(TAG, "URL_DEVICE_PAIRING: " + url.substring(0, url.indexOf("&PHPSESSID=")));
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.GET, url,
                string -> {
                    Log.d(TAG, "Response in onEPGItemClicked onResponse: " + Html.fromHtml(string));
                    // The reply is checked as plain text first: any body containing no timeshift
                    // triggers the failure broadcast plus a local NO_TIMESHIFT_FOR_EPG broadcast,
                    // without any parsing.
                    if (string.contains("no timeshift")) {
                        Intent failedIntent = new Intent();
                        failedIntent.setAction("ACTION_LOADING_EPG_FAILED");
                        sendBroadcast(failedIntent);
                        Intent intent = new Intent("NO_TIMESHIFT_FOR_EPG");
                        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                        Log.d(TAG, "Showing alert dialog");
                    } else {
                        try {
                            // The body must hold url, startTime, duration and an event whose text
                            // parses as an object with all the fields read below. Every field is
                            // read before any state changes, so a missing one reaches the catch
                            // with NowPlaying and the program times untouched.
                            JSONObject j = new JSONObject(string);
                            String urlx = j.getString("url");
                            Log.d(TAG, "onEPGItemClicked-urlX: " + urlx);
                            String startTime = j.getString("startTime");
                            String duration = j.getString("duration");
                            String eventFULL = j.getString("event");
                            JSONObject event = new JSONObject(eventFULL);
                            String idX = event.getString("eventId");
                            String titleX = event.getString("title");
                            String startT = event.getString("startTime");
                            String endT = event.getString("endTime");
                            String durationX = event.getString("duration");
                            String channelX = event.getString("channel");
                            String descriptionX = event.getString("description");
                            String posterUrlX = event.getString("poster");
                            String channelNameX = event.getString("channelName");
                            String availabilityX = event.getString("availability");

                            if (live) {
                                // If endT is laid out as YYYY-MM-DD HH:MM, the text from index 11
                                // is HH:MM and the label becomes HH:MM:00.
                                programEndTime = endT.substring(11) + ":00";
                                Log.e(TAG, "programDurationprogramDuration: " + programEndTime);
                                programEndMillis = TvUtils.parseDateTime(endT);
                                programStartMillis = TvUtils.parseDateTime(startT);
                                // Example: an event from 20:00 to 21:30 gives a length of
                                // 5,400,000 ms, which updateSeekbarProgress later divides by.
                                totalProgramDurationMilli = programEndMillis - programStartMillis;
                            } else {
                                hideSeekBarViews();
                                showTimeControls();
                                stopSeekbarUpdates();
                            }

                            // Setting the event id makes hasEventId true, which is what lets
                            // runSeekbarLoop start calling updateSeekbarProgress for a channel.
                            // The type is left as it was, so getLatestStreamUrl keeps returning
                            // the channel URL for a type 2 entry while the event URL waits in
                            // eventStreamUrl.
                            currentlyPlayingChannelOrProgram.setEventId(idX);
                            currentlyPlayingChannelOrProgram.setProgramTitle(titleX);
                            currentlyPlayingChannelOrProgram.setEventStreamUrl(urlx);
                            currentlyPlayingChannelOrProgram.setPosterUrl(posterUrlX);
                            currentlyPlayingChannelOrProgram.setDescription(descriptionX);
                            hideTimeControls();
                            showSeekBarViews();
                            Log.e(TAG, "currentlyPlayingChannelOrProgram.setProgramName(title) with: " + titleX);
                        } catch (JSONException e) {
                            Log.e(TAG, "Errro in event stream func: " + e.toString());
                            e.printStackTrace();
                            Intent intent = new Intent();
                            intent.setAction("ACTION_LOADING_EPG_FAILED");
                            sendBroadcast(intent);
                        }
                    }
                }, this::onEpgRequestError) {
            // Volley reads getParams only for POST and PUT bodies, so for this GET the empty map
            // changes nothing; every parameter is already in the URL.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };
        // Volley delivers the response and error callbacks on the main thread, where the views and
        // NowPlaying are touched.
        getRequestQueue().add(request);
    }

    /**
     * Stream keys for the URI as reported by the application's download helper; the DASH,
     * SmoothStreaming and HLS factories pass them on with the media item.
     */
    private List<StreamKey> getAvailableTracks(Uri uri) {
        return ((DemoApplication) getApplication()).getDownloadHelper().getOfflineStreamKeys(uri);
    }

    private void showToastRes(int res) {
        showToast(getString(res));
    }

    /**
     * String.valueOf turns a null message into the text null, so logging an error without a
     * message does not throw.
     */
    private static void logVolleyError(VolleyError error) {
        Log.e(TAG, String.valueOf(error.getMessage()));
    }

    /**
     * Shows a long toast through the application context; the callers here run on the main thread.
     */
    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Detects a lapsed session by looking for not logged in the first 32 characters; a body of 32
     * characters or fewer is never checked and goes straight to the parser. For example, a
     * 40-character body starting with error: not logged in is sent to loginAndRetry, which runs on
     * a new thread so the login call stays off the main thread.
     */
    private void handleEpgResponse(String channelId, String response) {
        if (response.length() >= 33 && response.substring(0, 32).contains("not logged")) {
            Log.e(TAG, "User is NOT logged In. Silently logging user in!");
            new Thread(() -> loginAndRetry(channelId))
                    .start();
        } else {
            parseEpgResponse(response, channelId);
        }
    }

    /**
     * True when the source error, or any exception in its cause chain, is a
     * BehindLiveWindowException, meaning playback fell behind the start of the live window. Errors
     * of any other type return false at once.
     */
    private static boolean isBehindLiveWindowError(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            Log.d(TAG, "Error os pf type: TYPE_SOURCE: " + e.getMessage());
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * trackSelectorParameters and playerView must be set before this runs.
     */
    private void initializePlayer() {
        // Initialize the player.
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
        // The application decides whether extension decoders are preferred;
        // EXTENSION_RENDERER_MODE_ON uses them when present, OFF never loads them.
        boolean preferExtensionDecoders = ((DemoApplication) getApplication()).useExtensionRenderers();
        int extensionRendererMode = preferExtensionDecoders ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setExtensionRendererMode(extensionRendererMode);
        trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(this, videoTrackSelectionFactory);
        // Restores the parameters kept by saveTrackSelection, or the defaults built in onCreate,
        // so a new player keeps earlier track choices.
        trackSelector.setParameters(trackSelectorParameters);
        // Cleared so the first onTracksChanged of the new player always checks for unsupported
        // tracks.
        lastTrackGroups = null;
        player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector)
                .setBandwidthMeter(BANDWIDTH_METER).build();
        player.addListener(new PlayerEventListener());
        // Applies the saved playWhenReady, which is true on first creation because of the field's
        // initial value.
        player.setPlayWhenReady(playWhenReady);
        playerView.setPlayer(player);
        playerView.setPlaybackPreparer(this);
    }

    /**
     * percent arrives as arg1 of message 19. The target is that share of the program length, e.g.
     * 50 of 3,600,000 ms is 1,800,000 ms. In live mode the target may not be later than four
     * minutes before now: for a program that began 30 minutes ago, 90 percent of 60 minutes is 54
     * minutes, past the 26-minute limit, so the seek goes to 1,560,000 ms. Playback is resumed
     * afterwards in every case.
     */
    private void seekToPercent(int percent) {
        final int seekPositionMilli = (int) (percent * totalProgramDurationMilli / 100L);
        if (isSeekBarVisible()) {
            Log.d(TAG, "seek12321 on live TV. Seek adjust may be needed");
            long minTimeShiftAmountMilli = 4 * 60 * 1000;
            if (programStartMillis + seekPositionMilli > System.currentTimeMillis() - minTimeShiftAmountMilli) {
                Log.d(TAG, "seek12321 Seeked ahead of time, returning to now");
                TvUtils.formatDuration(System.currentTimeMillis() - programStartMillis - minTimeShiftAmountMilli);
                player.seekTo(System.currentTimeMillis() - programStartMillis - minTimeShiftAmountMilli);
            } else {
                Log.d(TAG, "seek12321 Not Seeked ahead of time, seeking to then. i.e " + seekPositionMilli);
                player.seekTo(seekPositionMilli);
            }
        } else {
            Log.d(TAG, "seek12321 Not on live TV. No need for seek adjuct");
            player.seekTo(seekPositionMilli);
        }
        resumePlayback();
    }

    /**
     * Called by playerView's prepare action; rebuilds and prepares the source for the current
     * NowPlaying, using a saved start position when windowIndex is set.
     */
    @Override
    public void preparePlayback() {
        setNewPlayerSource();
    }

    @Override
    public void onVisibilityChange(int visibility) {
    }

    private void loginAndRetry(String channelId) {
        // When isLoggedIn() is true, the value of getSessionId() is stored as PHPSESSID and the EPG
        // request is sent again. A failed login is only logged and not retried.
        PlaybackState loginResult = TvUtils.loginUser(getBaseContext(), TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_LOGIN_EMAIL", "user@mail.example"), TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_LOGIN_PASSWORD", "YOUR_PASSWORD"));
        if (loginResult.isLoggedIn()) {
            TvUtils.saveSetting(getBaseContext(), "PHPSESSID", loginResult.getSessionId());
            fetchEpg(channelId);
        } else if (getBaseContext() != null) {
            Log.e(TAG, getBaseContext().getString(R.string.failed_auth_with_server));
        }
    }

    /**
     * Only a full AUDIOFOCUS_GAIN resumes playback; the transient gains just mark focus as held.
     * All three kinds of loss pause and clear the flag, so a later READY state asks for focus
     * again. Values not listed leave everything unchanged, and resume or pause errors are logged
     * rather than thrown.
     */
    private void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audiofocusGranted = true;
                Log.i(TAG, "AUDIOFOCUS_GAINin");
                try {
                    resumePlayback();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                audiofocusGranted = false;
                Log.e(TAG, "AUDIOFOCUS_REQUEST_FAILED");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                audiofocusGranted = true;
                Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                audiofocusGranted = true;
                Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                audiofocusGranted = false;
                Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                try {
                    pausePlayback();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                audiofocusGranted = false;
                Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                try {
                    pausePlayback();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                audiofocusGranted = false;
                Log.e(TAG, "just AUDIOFOCUS_LOSS 'est");
                try {
                    pausePlayback();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Builds the session used by the notification and by media buttons, and keeps the state
     * builder so onPlayerStateChanged can reuse the action set given here. The callback is
     * attached before the session is activated, so the first command already reaches
     * MediaSessionCallback.
     */
    private void initMediaSession() {
        // Create a MediaSessionCompat.
        mediaSession = new MediaSessionCompat(this, RadioService.this.getClass().getSimpleName());
        mediaSession.setFlags(3);
        mediaSession.setMediaButtonReceiver(null);
        mStateBuilder = new PlaybackStateCompat.Builder().setActions(567L);
        mediaSession.setPlaybackState(mStateBuilder.build());
        mediaSession.setCallback(new MediaSessionCallback());
        mediaSession.setActive(true);
    }

    /**
     * The lambda stays registered with the helper, so later focus changes reach
     * onAudioFocusChange; the immediate result only sets the flag.
     */
    private void requestAudioFocus() {
        boolean success = audioFocusHelper.requestFocus(focusChange -> RadioService.this.onAudioFocusChange(focusChange));
        if (success) {
            audiofocusGranted = true;
        } else {
            audiofocusGranted = false;
            Log.e(TAG, " Failed to get AUDIOFOCUS...");
        }
    }

    /**
     * Any exception, such as the one from a player that is already null, is logged and swallowed;
     * if release throws, player is not set to null.
     */
    private void releasePlayer() {
        try {
            player.release();
            player.stop();
            player = null;
        } catch (Exception e) {
            Log.e(TAG, "Something is null: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Used by audio focus gain and seeking; a null player after release is tolerated because the
     * exception is caught.
     */
    private void resumePlayback() {
        try {
            player.setPlayWhenReady(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of resumePlayback with the same error handling, used on each kind of audio focus
     * loss.
     */
    private void pausePlayback() {
        try {
            player.setPlayWhenReady(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves track parameters and position before releasing, so a later initializePlayer and
     * setNewPlayerSource can resume from them, then drops the player, source and selector. The
     * media DRM is released even when there is no player.
     */
    private void stopPlayerAndSave() {
        if (player != null) {
            saveTrackSelection();
            savePlayerState();
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
        releaseMediaDrm();
    }

    /** The service's one request queue, made on first use. */
    private com.android.volley.RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getBaseContext());
        }
        return requestQueue;
    }

    private void releaseMediaDrm() {
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }

    /**
     * Clearing adTagUri makes the next ad tag compare unequal in setNewPlayerSource; the overlay
     * views of the released loader are removed from playerView.
     */
    private void releaseAdsLoader() {
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
            adTagUri = null;
            playerView.getOverlayFrameLayout().removeAllViews();
        }
    }

    private void saveTrackSelection() {
        if (trackSelector != null) {
            // Kept in trackSelectorParameters, which initializePlayer hands to the next track
            // selector.
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    /**
     * Negative content positions are stored as zero, so a later seek never gets a negative
     * position.
     */
    private void savePlayerState() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            windowIndex = player.getCurrentWindowIndex();
            seekPositionMs = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * Added to each new player in initializePlayer; ExoPlayer calls it on the thread that built
     * the player, here the main thread, so it can use the client list and views directly.
     */
    private class PlayerEventListener implements com.google.android.exoplayer2.Player.EventListener {

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.wtf(TAG, "onPlayerError: " + e.toString());
            // For this kind of error the saved position is dropped. resetPlayerState sets
            // windowIndex to -1 before setNewPlayerSource runs, so the stream is prepared again
            // without a seek. Any other error keeps the position through savePlayerState.
            if (isBehindLiveWindowError(e)) {
                // Start again from the default position.
                resetPlayerState();
                setNewPlayerSource();
            } else {
                // Update the seek position.
                savePlayerState();
                checkPlayerReady();
            }
        }

        /**
         * Track groups are compared by identity, so the unsupported-track toasts appear once per
         * new set of groups rather than on every call.
         */
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
            checkPlayerReady();
            if (trackGroups != RadioService.this.lastTrackGroups) {
                com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToastRes(R.string.error_unsupported_video);
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToastRes(R.string.error_unsupported_audio);
                    }
                }
                RadioService.this.lastTrackGroups = trackGroups;
            }
        }

        /**
         * Maps player states to client messages and the session: BUFFERING sends message 4, READY
         * sends message 7 with EXTRA_IS_PLAYING, and ENDED gives up audio focus and sends message
         * 3. Only READY with play requested sets playing to true, which is what lets the seekbar
         * ticks report. The session state becomes PLAYING or PAUSED only in READY; in other states
         * the builder keeps its last state and is published again.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            checkPlayerReady();
            switch (playbackState) {
                case Player.STATE_IDLE: {
                    Log.d(TAG, "playbackState == Player.STATE_IDLE");
                    if (player == null) {
                        Log.d(TAG, "playbackState == Player.STATE_IDLE but player == null. So not doing anything. Maybe service is trminating");
                    } else {
                        if (player.getPlayWhenReady()) {
                            Log.d(TAG, "Player state: simpleExoPlayerView.getPlayer().getPlayWhenReady() true");
                            // While play is still requested, an idle player gets a fresh source
                            // when player.getCurrentPosition() is above zero.
                            if (player.getCurrentPosition() > 0) {
                                setNewPlayerSource();
                            }
                        } else {
                            Log.d(TAG, "Player state: simpleExoPlayerView.getPlayer().getPlayWhenReady() false");
                        }
                    }
                    playing = false;
                    break;
                }
                case Player.STATE_BUFFERING: {
                    Log.d(TAG, "playbackState == Player.STATE_BUFFERING");
                    final Message pendingMessage = Message.obtain(null, 4, null);
                    RadioService.this.sendToClients(pendingMessage);
                    playing = false;
                    break;
                }
                case Player.STATE_READY: {
                    Log.d(TAG, "playbackState == Player.STATE_READY");
                    try {
                        final Intent intent = new Intent();
                        // Focus is asked for only when play is requested and not already held, so
                        // a paused READY does not take focus.
                        if (player.getPlayWhenReady()) {
                            intent.putExtra("EXTRA_IS_PLAYING", true);
                            if (!audiofocusGranted) {
                                requestAudioFocus();
                            }
                        } else {
                            intent.putExtra("EXTRA_IS_PLAYING", false);
                        }
                        final Message intentMsg = Message.obtain(null, 7, intent);
                        RadioService.this.sendToClients(intentMsg);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    playing = player.getPlayWhenReady();
                    break;
                }
                case Player.STATE_ENDED: {
                    Log.d(TAG, "playbackState == Player.STATE_ENDED");
                    // Focus is given up when the stream ends, so the READY branch asks again on
                    // the next play.
                    audioFocusHelper.abandonFocus();
                    final Message pendingMessage = Message.obtain(null, 3, null);
                    RadioService.this.sendToClients(pendingMessage);
                    playing = false;
                    break;
                }
                default:
                    break;
            }
            checkPlayerReady();
            // playWhenReady here is the callback parameter, which shadows the field of the same
            // name.
            if (playbackState == Player.STATE_READY && playWhenReady) {
                mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, player.getCurrentPosition(), 1f);
                Log.d(TAG, "mStateBuilder.setState = playing");
            } else if (playbackState == Player.STATE_READY) {
                mStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, player.getCurrentPosition(), 1f);
                Log.d(TAG, "mStateBuilder.setState = Paused");
            } else {
                Log.wtf(TAG, "mStateBuilder.setState = Unknown: " + playbackState);
            }
            try {
                mediaSession.setPlaybackState(mStateBuilder.build());
            } catch (Exception e) {
                Log.wtf(TAG, "cannot set mMediaSession state: " + e.toString());
                e.printStackTrace();
            }
            // getLatestStreamUrl is null before anything has been chosen, as for type 0, so no
            // notification is built then.
            if (getLatestStreamUrl() != null) {
                Log.e(TAG, " updateNotif(); called");
                updateNotification();
            } else {
                Log.i(TAG, "getLatestStreamUrl() has no URl now. Its we're just startn to play first radio, its okay");
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Saves the position only while the player holds an error, so a later prepare can
            // resume from it.
            if (player.getPlayerError() != null) {
                savePlayerState();
            }
        }
    }

    /**
     * Set on playerView in onCreate. Only renderer errors from failed decoder setup get a specific
     * text; every other error gets error_generic. The first value of the pair is always 0.
     */
    private class PlaybackErrorMessageProvider implements com.google.android.exoplayer2.util.ErrorMessageProvider<ExoPlaybackException> {

        @Override
        @SuppressLint("StringFormatInvalid")
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) {
                    com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codecInfo means no decoder could be picked: a failed decoder query, a
                    // missing secure decoder and a missing decoder for the MIME type each get
                    // their own text. Otherwise the named decoder was found but failed to start.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString =
                                    getString(
                                            R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString =
                                    getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder,
                                        decoderInitializationException.codecInfo.name);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }

    /**
     * Requests the EPG for one channel with duration 0 and the description, poster and backdrop
     * details, passing the stored session id. The reply goes to handleEpgResponse; a network error
     * is only logged, with no failure broadcast, unlike the timeshift request. Called when a
     * channel starts and again by loginAndRetry after a fresh login.
     */
    public void fetchEpg(String channelId) {
        if (getBaseContext() != null) {
            String url = TvUtils.serverUrl(getBaseContext(), "https://epg-service.example/api/epg")
                    + "?duration=0&detail=description,poster,backdrop&channels=" + channelId
                    + "&PHPSESSID=" + TvUtils.getSettingOrDefault(getBaseContext(), "PHPSESSID", "");
            com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.GET, url, s -> handleEpgResponse(channelId, s), RadioService::logVolleyError) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    return params;
                }
            };
            getRequestQueue().add(request);
        }
    }

    /**
     * Tells clients about the new channel with message 1; the extra keys match those of message 9
     * that ServiceHandler sends for request 14.
     */
    void sendRadioInfo(RadioChannel channel) {
        final Intent intent = new Intent();
        intent.putExtra("EXTRA_RADIO_NAME", channel.getName());
        intent.putExtra("EXTRA_RADIO_SLOGAN", channel.getSlogan());
        intent.putExtra("EXTRA_LOGO_URL", channel.getLogoUrl());
        intent.putExtra("EXTRA_RADIO_ID", channel.getId());
        sendToClients(Message.obtain(null, 1, intent));
    }

    /**
     * core methods of playback
     */

    void skipToPrevious() {
        // Mirrors skipToNext in the other direction, with getLastRadioChannel as the fallback.
        Log.d(TAG, "NotifXYZ: start of skipToPrevious()");
        RadioChannel availableNextChannel = null;
        if (currentlyPlayingChannelOrProgram.getType() == 2) {
            String currentRowId = TvUtils.getChannelRowId(getBaseContext(), currentlyPlayingChannelOrProgram.getChannelId());
            availableNextChannel = TvUtils.getPreviousRadioChannel(getBaseContext(), currentRowId);
            if (availableNextChannel == null) {
                availableNextChannel = TvUtils.getLastRadioChannel(getBaseContext());
            }
        } else {
            availableNextChannel = TvUtils.getLastRadioChannel(getBaseContext());
        }
        if (availableNextChannel != null) {
            currentlyPlayingChannelOrProgram.setType(2);
            currentlyPlayingChannelOrProgram.setTitle(availableNextChannel.getName());
            currentlyPlayingChannelOrProgram.setChannelStreamUrl(availableNextChannel.getUrl());
            currentlyPlayingChannelOrProgram.setLogoUrl(availableNextChannel.getLogoUrl());
            currentlyPlayingChannelOrProgram.setSlogan(availableNextChannel.getSlogan());
            currentlyPlayingChannelOrProgram.setChannelId(availableNextChannel.getId());
            setNewPlayerSource();
            sendRadioInfo(availableNextChannel);
        }
    }

    /**
     * Moves to the channel after the current one and falls back to the first channel when none is
     * found. From any other type it starts at the first channel. The type becomes 2, and the
     * fields are set before setNewPlayerSource because it reads the stream URL from them.
     */
    void skipToNext() {
        RadioChannel availableNextChannel = null;
        if (currentlyPlayingChannelOrProgram.getType() == 2) {
            String currentRowId = TvUtils.getChannelRowId(getBaseContext(), currentlyPlayingChannelOrProgram.getChannelId());
            availableNextChannel = TvUtils.getNextRadioChannel(getBaseContext(), currentRowId);
            if (availableNextChannel == null) {
                availableNextChannel = TvUtils.getFirstRadioChannel(getBaseContext());
            }
        } else {
            availableNextChannel = TvUtils.getFirstRadioChannel(getBaseContext());
        }
        if (availableNextChannel != null) {
            currentlyPlayingChannelOrProgram.setType(2);
            currentlyPlayingChannelOrProgram.setTitle(availableNextChannel.getName());
            currentlyPlayingChannelOrProgram.setChannelStreamUrl(availableNextChannel.getUrl());
            currentlyPlayingChannelOrProgram.setLogoUrl(availableNextChannel.getLogoUrl());
            currentlyPlayingChannelOrProgram.setSlogan(availableNextChannel.getSlogan());
            currentlyPlayingChannelOrProgram.setChannelId(availableNextChannel.getId());
            setNewPlayerSource();
            sendRadioInfo(availableNextChannel);
        }
    }

    /**
     * Builds and prepares a source for whatever NowPlaying currently points at. getLatestStreamUrl
     * must return a URL here; a null one, as for type 0, makes Uri.parse throw. With a start
     * position set the player first seeks to it and keeps it; otherwise the new source starts at
     * its default position.
     */
    void setNewPlayerSource() {
        String streamURl = getLatestStreamUrl();
        Log.d(TAG, "streamURl in setNewPlayerSource() " + streamURl);
        boolean haveStartPosition;
        // Obtain streaming source from the intent.
        final Uri uri = Uri.parse(streamURl);
        final Intent fakeIntent = new Intent();
        // A new Intent has no extras, so extension and the ad tag below are null: the type is
        // inferred from the URI and the ads branch releases any loader.
        final String extension = fakeIntent.getStringExtra("extension");
        Uri[] uris = new Uri[1];
        String[] extensions = new String[1];
        uris[0] = uri;
        extensions[0] = extension;
        MediaSource[] mediaSources = new MediaSource[uris.length];
        for (int i = 0; i < uris.length; i++) {
            mediaSources[i] = createMediaSourceForType(uris[i], extensions[i]);
        }
        // With one URI the single source is used directly; the concatenating source would only be
        // built for more than one.
        mediaSource =
                mediaSources.length == 1 ? mediaSources[0] : new com.google.android.exoplayer2.source.ConcatenatingMediaSource(mediaSources);
        String adTagUriString = fakeIntent.getStringExtra("ad_tag_uri");
        if (adTagUriString != null) {
            Uri adTagUri = Uri.parse(adTagUriString);
            if (!adTagUri.equals(this.adTagUri)) {
                releaseAdsLoader();
                this.adTagUri = adTagUri;
            }
            MediaSource adsMediaSource = wrapWithAdsLoader(mediaSource, Uri.parse(adTagUriString));
            if (adsMediaSource != null) {
                mediaSource = adsMediaSource;
            } else {
                showToastRes(R.string.ima_not_loaded);
            }
        } else {
            releaseAdsLoader();
        }
        // -1 marks an unset window index
        haveStartPosition = windowIndex != -1;
        // seekTo comes before setMediaSource, and resetPosition is false in that case so the seek
        // survives; after resetPlayerState the flag is true and the source starts at its default
        // position, as after a behind-live-window error.
        if (haveStartPosition) {
            player.seekTo(windowIndex, seekPositionMs);
        }
        player.setMediaSource(mediaSource, !haveStartPosition);
        player.prepare();
        checkPlayerReady();
    }

    String getLatestStreamUrl() {
        String streamUrl = null;
        if (currentlyPlayingChannelOrProgram.getType() == 2) {
            streamUrl = currentlyPlayingChannelOrProgram.getChannelStreamUrl();
        } else if (currentlyPlayingChannelOrProgram.getType() == 3) {
            streamUrl = currentlyPlayingChannelOrProgram.getRecordingUrl();
        } else if (currentlyPlayingChannelOrProgram.getType() == 1 || currentlyPlayingChannelOrProgram.getType() == 4) {
            streamUrl = currentlyPlayingChannelOrProgram.getEventStreamUrl();
        }
        return streamUrl;
    }

    /**
     * core methods of playback ends
     */

    @SuppressLint("HandlerLeak")
    class ServiceHandler extends Handler {
        /**
         * Dispatches client commands by what: 1 and 2 add and remove a reply Messenger, 3 stores
         * and echoes arg1, 12 passes a media button intent to the session, 13 and 14 reply with
         * now-playing details as messages 8 and 9, 15 and 16 play and pause, 17 and 18 skip
         * channels, 19 seeks to a percentage and 11 is ignored. Every exception, including one
         * from a command that arrives with no player, is printed and dropped, so one bad message
         * does not stop the handler.
         */
        @Override
        public void handleMessage(Message msg) {
            String streamUrl;
            Intent intent = null;
            Message message;
            try {
                switch (msg.what) {
                    case 1:
                        clients.add(msg.replyTo);
                        break;
                    case 2:
                        clients.remove(msg.replyTo);
                        break;
                    case 3:
                        clientState = msg.arg1;
                        for (int i = clients.size() - 1; i >= 0; i--) {
                            try {
                                // Sent per client in reverse order so a client that has died can
                                // be removed by index without skipping the next one; the new
                                // clientState travels in arg1.
                                clients.get(i).send(Message.obtain(null, 3, clientState, 0));
                            } catch (RemoteException e) {
                                clients.remove(i);
                            }
                        }
                        break;
                    case 12:
                        // The intent carried in obj is handed to the media session as a media
                        // button event.
                        intent = (Intent) msg.obj;
                        androidx.media.session.MediaButtonReceiver.handleIntent(mediaSession,
                                intent);
                        break;
                    case 13: {
                        if (currentlyPlayingChannelOrProgram != null) {
                            int currentPlayingAudioSessionId;
                            intent = new Intent();
                            intent.putExtra("EXTRA_TYPE", currentlyPlayingChannelOrProgram.getType());
                            // The audio session id of the player, or -1000010 when there is no
                            // player.
                            currentPlayingAudioSessionId = player != null ? player.getAudioSessionId() : -1000010;
                            intent.putExtra("EXTRA_AUDIO_SESSION_ID", currentPlayingAudioSessionId);
                            // The extras depend on the type: channels send title, slogan, logo and
                            // channel id; types 1 and 4 send program title, description, poster
                            // and event id; recordings send name, channel name, image and
                            // recording id. Type 0 sends only the type and audio session id.
                            if (currentlyPlayingChannelOrProgram.getType() == 2) {
                                intent.putExtra("EXTRA_NAME",
                                        currentlyPlayingChannelOrProgram.getTitle());
                                intent.putExtra("EXTRA_DETAIL",
                                        currentlyPlayingChannelOrProgram.getSlogan());
                                intent.putExtra("EXTRA_LOGO_URL",
                                        currentlyPlayingChannelOrProgram.getLogoUrl());
                                intent.putExtra("EXTRA_ID",
                                        currentlyPlayingChannelOrProgram.getChannelId());
                                streamUrl = currentlyPlayingChannelOrProgram.getChannelStreamUrl();
                                intent.putExtra("EXTRA_STREAM_URL",
                                        streamUrl);
                            } else if (currentlyPlayingChannelOrProgram.getType() == 1 || currentlyPlayingChannelOrProgram.getType() == 4) {
                                intent.putExtra("EXTRA_NAME",
                                        currentlyPlayingChannelOrProgram.getProgramTitle());
                                intent.putExtra("EXTRA_DETAIL",
                                        currentlyPlayingChannelOrProgram.getDescription());
                                intent.putExtra("EXTRA_LOGO_URL",
                                        currentlyPlayingChannelOrProgram.getPosterUrl());
                                intent.putExtra("EXTRA_ID",
                                        currentlyPlayingChannelOrProgram.getEventId());
                                streamUrl = currentlyPlayingChannelOrProgram.getEventStreamUrl();
                                intent.putExtra("EXTRA_STREAM_URL",
                                        streamUrl);
                            } else if (currentlyPlayingChannelOrProgram.getType() == 3) {
                                intent.putExtra("EXTRA_NAME",
                                        currentlyPlayingChannelOrProgram.getRecordingName());
                                intent.putExtra("EXTRA_DETAIL",
                                        currentlyPlayingChannelOrProgram.getChannelName());
                                intent.putExtra("EXTRA_LOGO_URL",
                                        currentlyPlayingChannelOrProgram.getRecordingImageUrl());
                                intent.putExtra("EXTRA_ID",
                                        currentlyPlayingChannelOrProgram.getRecordingId());
                                streamUrl = currentlyPlayingChannelOrProgram.getRecordingUrl();
                                intent.putExtra("EXTRA_STREAM_URL",
                                        streamUrl);
                            }

                            message = Message.obtain(null, 8, intent);
                            sendToClients(message);
                        }
                    }
                    break;
                    case 14: {
                        // Replies with message 9 carrying the channel fields under the same keys
                        // as sendRadioInfo, whatever the current type.
                        if (currentlyPlayingChannelOrProgram != null) {
                            intent = new Intent();
                            intent.putExtra("EXTRA_RADIO_NAME",
                                    currentlyPlayingChannelOrProgram.getTitle());
                            intent.putExtra("EXTRA_RADIO_SLOGAN",
                                    currentlyPlayingChannelOrProgram.getSlogan());
                            intent.putExtra("EXTRA_LOGO_URL",
                                    currentlyPlayingChannelOrProgram.getLogoUrl());
                            intent.putExtra("EXTRA_RADIO_ID",
                                    currentlyPlayingChannelOrProgram.getChannelId());
                            message = Message.obtain(null, 9, intent);
                            sendToClients(message);
                        }
                    }
                    break;
                    case 15:
                        // Play and pause go straight to the player; a null player throws into the
                        // outer catch.
                        player.setPlayWhenReady(true);
                        break;
                    case 16:
                        player.setPlayWhenReady(false);
                        break;
                    case 17:
                        skipToNext();
                        break;
                    case 18:
                        skipToPrevious();
                        break;
                    case 19: {
                        Log.d(TAG, "Swervice received MSG_SEEK_TO_NEW_POSITION");
                        // arg1 is read as a percentage of the program length.
                        seekToPercent(msg.arg1);
                    }
                    break;
                    case 11:
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the flag before starting the thread, so the new loop does not see a false value and
     * exit at once. Each call starts another thread.
     */
    private void startSeekbarUpdates() {
        Log.d(TAG, "1231212: at start of starManualProgressBarOveride()");
        isCountingThreadStillNeeded = true;
        new Thread(this::runSeekbarLoop).start();
    }

    private void stopSeekbarUpdates() {
        // the counting thread ends once this flag is false
        isCountingThreadStillNeeded = false;
    }

    private void checkPlayerReady() {
        if (player == null) {
        }
    }

    /**
     * While windowIndex is -1, setNewPlayerSource skips the seek, so seekPositionMs
     * (Long.MIN_VALUE + 1 here) is never used as a position.
     */
    private void resetPlayerState() {
        playWhenReady = true;
        windowIndex = -1;
        seekPositionMs = C.TIME_UNSET;
    }

    /**
     * Turns playback progress into a percentage of the program and reports it with message 12.
     * Recordings use the player position; channels use the clock, now minus the program start.
     * Example: start 20:00, now 20:45, length 60 minutes gives 2,700,000 ms and 75 percent, sent
     * with the time 20:45:00 and the end label. Nothing is sent below 1 or above 101 percent, so
     * the first 36 seconds of a 60-minute program report nothing.
     */
    private void updateSeekbarProgress() {
        try {
            long playerProgress = 0;
            if (currentlyPlayingChannelOrProgram.getType() == 4) {
                playerProgress = player.getCurrentPosition();
                throw new RuntimeException("Now phazing this out!!!!!");
            } else if (currentlyPlayingChannelOrProgram.getType() == 3) {
                playerProgress = player.getCurrentPosition();
                Log.e(TAG, "playerProgress of recording: " + playerProgress);
            } else if (currentlyPlayingChannelOrProgram.getType() == 2) {
                playerProgress = System.currentTimeMillis() - programStartMillis;
            } else {
                throw new RuntimeException("unfollowed up: " + currentlyPlayingChannelOrProgram.getType());
            }
            // A length below 1, such as 0 before any EPG event or recording has set it, would
            // divide by zero, so the report is skipped.
            if (totalProgramDurationMilli >= 1) {
                int progressAsInt = (int) (100L * playerProgress / totalProgramDurationMilli);
                if (progressAsInt >= 1 && progressAsInt <= 101) {
                    // The displayed time is start plus progress, which for a channel equals the
                    // current clock time.
                    String timeNow = TvUtils.formatTimestamp(programStartMillis + playerProgress, "HH:mm:ss");
                    Log.e(TAG, "currentPositioncurrentPosition: " + timeNow);
                    Intent intent = new Intent();
                    intent.putExtra("SEEKBAR_PROGRESS_IS_VAILABLE", true);
                    intent.putExtra("SEEKBAR_PROGRESS", progressAsInt);
                    intent.putExtra("SEEKBAR_CURRENT_POSITION", timeNow);
                    intent.putExtra("SEEKBAR_PROGRAM_DURATION", programEndTime);
                    sendToClients(Message.obtain(null, 12, intent));
                }
            } else {
                Log.e(TAG, "totalProgramDurationMilli is == : " + totalProgramDurationMilli);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e(TAG, "NullPointerException in updating seekbar position: " + e.toString());
        }
    }

    /**
     * End label sent with each progress report; set by fetchTimeshiftStream for live events and by
     * the recording start action, which formats it as HH:mm:ss.
     */
    String programEndTime = "";

    /**
     * Loads the image asynchronously with Glide and only then posts the notification, so it shows
     * the session state of the moment the image arrives. Success and failure both call
     * startForeground with NOTIFICATION_ID, so every update replaces the same notification; a
     * failed load uses the bundled logo instead.
     */
    void updateNotification() {
        String[] notifData = getNotificationData();
        final String title = notifData[0];
        if (title != null) {
            final String subtitle = notifData[1];
            final String posterUrl = notifData[2];
            Glide.with(this)
                    .load(posterUrl)
                    .into(new SimpleTarget<Drawable>() {

                        @Override
                        public void onResourceReady(final Drawable resource,
                                      com.bumptech.glide.request.transition.Transition<? super Drawable> glideAnimation) {
                            Log.e(TAG, "onResourceReady fired bulungi");
                            Notification notification =
                                    NotificationHelper.buildNotification(RadioService.this.getBaseContext(), mStateBuilder.build(),
                                            mediaSession, title,
                                            subtitle,
                                            TvUtils.drawableToBitmap(resource)
                                    );
                            RadioService.this.startForeground(NOTIFICATION_ID, notification);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            Log.e(TAG, "onLoadFailed: " + errorDrawable);
                            Notification notification =
                                    NotificationHelper.buildNotification(RadioService.this.getBaseContext(), mStateBuilder.build(),
                                            mediaSession, title,
                                            subtitle,
                                            TvUtils.loadBitmapResource(RadioService.this.getBaseContext(), R.drawable.logo_transparent_smaller)
                                    );
                            RadioService.this.startForeground(NOTIFICATION_ID, notification);
                        }
                    });
        } else {
            Log.wtf(TAG, "notificationTitle is null so not sgowing/updating notif");
        }
    }

    /**
     * Returns title, detail and image URL by type: channels use title, slogan and logo; types 1
     * and 4 use the channel title, program title and poster; recordings use recording name,
     * channel name and recording image. A null title, or any type outside 1 to 4, throws
     * RuntimeException instead of returning.
     */
    String[] getNotificationData() {
        String notificationTitle = null, notificationDetail = null, notificationImageUrl = null;
        if (currentlyPlayingChannelOrProgram.getType() == 2) {
            notificationTitle = currentlyPlayingChannelOrProgram.getTitle();
            if (notificationTitle != null) {
                notificationDetail = currentlyPlayingChannelOrProgram.getSlogan();
                notificationImageUrl = currentlyPlayingChannelOrProgram.getLogoUrl();
            } else {
                throw new RuntimeException("Cannot be allowed");
            }
        } else if (currentlyPlayingChannelOrProgram.getType() == 1 || currentlyPlayingChannelOrProgram.getType() == 4) {
            notificationTitle = currentlyPlayingChannelOrProgram.getTitle();
            if (notificationTitle != null) {
                notificationDetail = currentlyPlayingChannelOrProgram.getProgramTitle();
                notificationImageUrl = currentlyPlayingChannelOrProgram.getPosterUrl();
            } else {
                throw new RuntimeException("Cannot be allowed");
            }
        } else if (currentlyPlayingChannelOrProgram.getType() == 3) {
            notificationTitle = currentlyPlayingChannelOrProgram.getRecordingName();
            if (notificationTitle != null) {
                notificationDetail = currentlyPlayingChannelOrProgram.getChannelName();
                notificationImageUrl = currentlyPlayingChannelOrProgram.getRecordingImageUrl();
            } else {
                throw new RuntimeException("Cannot be allowed");
            }
        }
        if (notificationTitle != null) {
            return new String[]{notificationTitle, notificationDetail, notificationImageUrl};
        } else {
            throw new RuntimeException("Cannot be allowed");
        }
    }

    private static final int NOTIFICATION_ID = 1;

    /**
     * Every bind gets the same Messenger, so all clients talk to the one ServiceHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Order matters here. The views must exist before any show or hide call, and dataSourceFactory
     * before any media source. trackSelectorParameters and the media session must come before
     * initializePlayer, whose listener publishes to the session. resetPlayerState must run before
     * the first source is prepared, so that source is prepared without a seek.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        seekBar = new AppCompatSeekBar(getBaseContext());
        timeBar = new DefaultTimeBar(getBaseContext(), null);
        progressLabel = new TextView(getBaseContext());
        programLabel = new TextView(getBaseContext());
        startLabel = new TextView(getBaseContext());
        endLabel = new TextView(getBaseContext());
        audioFocusHelper = new com.tv.util.AudioFocusHelper(getBaseContext());
        dataSourceFactory = createDataSourceFactory(true);
        // The static cookieManager becomes the process-wide default once; later onCreate calls
        // find it in place and leave it.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        playerView = new PlayerView(getBaseContext());
        playerView.setErrorMessageProvider(new PlaybackErrorMessageProvider());
        trackSelectorParameters = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector.ParametersBuilder(getBaseContext()).build();
        currentlyPlayingChannelOrProgram = new NowPlaying();
        initMediaSession();
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        initializePlayer();
        resetPlayerState();
        // Started last, after NowPlaying and the player exist, because each tick reads both.
        startSeekbarUpdates();
    }

    /**
     * Stops the progress thread, stops and releases the player, gives up focus and tells clients
     * with message 2 before the session is released. A channel id is saved under
     * LAST_PLAYED_RADIO_CHANNEL_ID; after a recording this is the last channel played before it,
     * because starting a recording does not clear it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSeekbarUpdates();
        // Stop the sounds
        try {
            player.stop();
            player.release();
        } catch (Exception e) {
            Log.e(TAG, "Some issue in OnDestroy: " + e.toString());
            e.printStackTrace();
        }
        try {
            audioFocusHelper.abandonFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Inform the clients that the service has stopped.
        sendToClients(Message.obtain(null, 2, null));
        mediaSession.setActive(false);
        mediaSession.release();
        try {
            notificationManager.cancel(R.string.remote_service_started);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (currentlyPlayingChannelOrProgram.getChannelId() != null) {
            TvUtils.saveSetting(getBaseContext(), "LAST_PLAYED_RADIO_CHANNEL_ID", currentlyPlayingChannelOrProgram.getChannelId());
        } else {
            Log.w(TAG, "Cannot store last played channel id coz currentlyPlayingChannelOrProgram.getChannelId() != null");
        }
    }

    /**
     * Receives the transport commands of the session built in initMediaSession.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPrepare() {
            super.onPrepare();
        }

        /**
         * Play and pause keys are only logged, for the first press down; every event, repeats and
         * releases included, is passed to the base class, which turns media keys into the onPlay,
         * onPause and skip callbacks below.
         */
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                final KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ke == null) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                final int keyCode = ke.getKeyCode();
                final int keyAction = ke.getAction();
                final int keyRepeat = ke.getRepeatCount();
                if (keyRepeat == 0) {
                    if (keyAction == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                Log.d("MPS", "KEYCODE_MEDIA_PLAY");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                Log.d("MPS", "KEYCODE_MEDIA_PAUSE");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                Log.d("MPS", "KEYCODE_MEDIA_PLAY_PAUSE");
                                break;
                            default:
                                Log.e("MPS", "KEYCODE unknown....");
                        }
                    }
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        /**
         * Session play and pause only flip playWhenReady; the resulting state change is then
         * reported by PlayerEventListener.
         */
        @Override
        public void onPlay() {
            if (player != null) {
                player.setPlayWhenReady(true);
            }
        }

        @Override
        public void onPause() {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
        }

        /**
         * Session skips move between radio channels the same way messages 17 and 18 do.
         */
        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.d(TAG, "NotifXYZ: in onSkipToNext(). calling skipToNext();");
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            skipToPrevious();
        }

        /**
         * Asks connected clients to stop the service by sending message 10 with an
         * ACTION_STOP_SELF intent. When no client receives it, the service releases the player,
         * leaves the foreground and stops itself. On API levels above 23 it also saves state and
         * releases; after releasePlayer has cleared the player, that step only releases the DRM.
         */
        @Override
        public void onStop() {
            Intent serviceIntent = new Intent(RadioService.this.getBaseContext(),
                    RadioService.class);
            serviceIntent
                    .setAction("ACTION_STOP_SELF");

            Message intentMsg = Message.obtain(null, 10,
                    serviceIntent);
            int numberOfClientsSentTo = sendToClients(intentMsg);
            Log.d(TAG, "numberOfClientsSentTo: " + numberOfClientsSentTo);
            if (numberOfClientsSentTo >= 1) {
                Log.d(TAG, "we've successfully asked the client (Activity) to kill the service");
            } else {
                Log.d(TAG, "No client is connected. So we're killing our selves....");
                try {
                    releasePlayer();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                stopForeground(true);
                stopSelf();
            }
            if (Util.SDK_INT > Build.VERSION_CODES.M) {
                stopPlayerAndSave();
            }
        }
    }

    /**
     * A null intent or an intent without action, as after a sticky restart, does nothing and keeps
     * the service sticky. ACTION_STOP_SELF is the only path that returns START_NOT_STICKY; an
     * unknown action stops the service but still returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            final String intentAction = intent.getAction();
            switch (intentAction) {
                case "ACTION_PLAY_SELECTED_CHANNEL": {
                    // The channel fields are set before setNewPlayerSource, which reads the stream
                    // URL from them, and fetchEpg comes last so its reply finds the new channel id
                    // in NowPlaying.
                    final RadioChannel selectedChennel = TvUtils
                            .getRadioChannelByKey(getBaseContext(), intent.getStringExtra("EXTRA_RADIO_ID"));
                    currentlyPlayingChannelOrProgram.setType(2);
                    currentlyPlayingChannelOrProgram.setTitle(selectedChennel.getName());
                    Log.d(TAG, "setting channel name initially to: " + selectedChennel.getName() + " Or: " + currentlyPlayingChannelOrProgram.getTitle());
                    currentlyPlayingChannelOrProgram.setChannelStreamUrl(selectedChennel.getUrl());
                    currentlyPlayingChannelOrProgram.setLogoUrl(selectedChennel.getLogoUrl());
                    currentlyPlayingChannelOrProgram.setSlogan(selectedChennel.getSlogan());
                    currentlyPlayingChannelOrProgram.setChannelId(selectedChennel.getId());
                    setNewPlayerSource();
                    // Clearing the event fields makes hasEventId false, so runSeekbarLoop reports
                    // no progress for the new channel until fetchTimeshiftStream stores the
                    // current event.
                    currentlyPlayingChannelOrProgram.clearEventFields();
                    fetchEpg(selectedChennel.getId());
                }
                break;
                case "ACTION_PLAY_LIVE_PROGRAM": {
                    throw new RuntimeException("Phased Out");
                }
                case "ACTION_PLAY_RECORDING": {
                    currentlyPlayingChannelOrProgram.setType(3);
                    currentlyPlayingChannelOrProgram.setRecordingName(intent.getStringExtra("EXTRA_RECORDING_NAME"));
                    currentlyPlayingChannelOrProgram.setRecordingUrl(intent.getStringExtra("EXTRA_RECORDING_URL"));
                    currentlyPlayingChannelOrProgram.setRecordingImageUrl(intent.getStringExtra("EXTRA_RECORDING_IMG_URL"));
                    currentlyPlayingChannelOrProgram.setChannelName(intent.getStringExtra("EXTRA_RECORDING_CHANNEL_NAME"));
                    // The start comes from the intent as text and is parsed by
                    // TvUtils.parseDateTime.
                    programStartMillis = TvUtils.parseDateTime(intent.getStringExtra("EXTRA_RECORDING_START_TIME"));
                    // The duration must be a decimal integer string; a null or non-numeric extra
                    // throws NumberFormatException. Example: 3600 seconds gives 3,600,000 ms, so
                    // the end is start plus one hour. The product is computed in int, so durations
                    // above 2,147,483 seconds overflow before widening.
                    int durationInSeconds = Integer.parseInt(intent.getStringExtra("EXTRA_RECORDING_DURATION_IN_SECONDS"));
                    totalProgramDurationMilli = (durationInSeconds * 1000);
                    programEndMillis = programStartMillis + totalProgramDurationMilli;
                    programEndTime = TvUtils.formatTimestamp(programEndMillis, "HH:mm:ss");
                    Log.e(TAG, "programDurationprogramDuration: " + "programEndTimeDuration: " + programEndTime);
                    setNewPlayerSource();
                    currentlyPlayingChannelOrProgram.clearEventFields();
                }
                break;
                case "ACTION_STOP_SELF":
                    Log.d(TAG, "ACTION_STOP_SELF");
                    try {
                        RadioService.this.
                                releasePlayer();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    stopForeground(true);
                    stopSelf();
                    return START_NOT_STICKY;
                default:
                    Log.wtf(TAG, "STOP_XX:  Empty Action for starting activity");
                    stopForeground(true);
                    stopSelf();
            }
        }
        Log.d(TAG, "Calling START_STICKY");
        return START_STICKY;
    }

    /**
     * type starts at 0, which has no stream URL. 2 reads channelStreamUrl, 3 reads recordingUrl,
     * and 1 and 4 read eventStreamUrl in getLatestStreamUrl.
     */
    public static class NowPlaying {
        /**
         * programTitle, posterUrl, eventId, eventStreamUrl and description describe the event of a
         * channel and are the fields clearEventFields resets; channel and recording fields survive
         * it.
         */
        private String programTitle;
        private String recordingImageUrl;
        private String recordingName;
        private String posterUrl;
        private String title;
        private String slogan;
        private String logoUrl;
        private String eventId;
        private String channelId;
        private String eventStreamUrl;
        private String channelStreamUrl;
        private String recordingId;
        private String recordingUrl;
        private String channelName;
        private String description;
        private int type = 0;

        public String getChannelName() {
            return channelName;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setChannelName(String name) {
            this.channelName = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getSlogan() {
            return slogan;
        }

        public void setSlogan(String logoUrl) {
            this.slogan = logoUrl;
        }

        public int getType() {
            return type;
        }

        public void setEventStreamUrl(String s) {
            this.eventStreamUrl = s;
        }

        public String getEventStreamUrl() {
            return eventStreamUrl;
        }

        public void setChannelStreamUrl(String s) {
            this.channelStreamUrl = s;
        }

        public String getChannelStreamUrl() {
            return channelStreamUrl;
        }

        public void setRecordingUrl(String s) {
            this.recordingUrl = s;
        }

        public String getRecordingUrl() {
            return recordingUrl;
        }

        public void setLogoUrl(String logoUrl) {
            this.logoUrl = logoUrl;
        }

        public String getLogoUrl() {
            return this.logoUrl;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }

        public void setPosterUrl(String posterUrl) {
            this.posterUrl = posterUrl;
        }

        public String getPosterUrl() {
            return this.posterUrl;
        }

        public void setProgramTitle(String programTitle) {
            this.programTitle = programTitle;
        }

        public String getProgramTitle() {
            return this.programTitle;
        }

        public void setRecordingImageUrl(String recordingImageUrl) {
            this.recordingImageUrl = recordingImageUrl;
        }

        public String getRecordingImageUrl() {
            return recordingImageUrl;
        }

        public void setRecordingName(String recordingName) {
            this.recordingName = recordingName;
        }

        public String getRecordingName() {
            return recordingName;
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public String getEventId() {
            return eventId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getRecordingId() {
            return recordingId;
        }

        void clearEventFields() {
            setEventId(null);
            setDescription(null);
            setPosterUrl(null);
            setProgramTitle(null);
            setEventStreamUrl(null);
        }

        /**
         * True once fetchTimeshiftStream has stored an event id, until clearEventFields runs
         * again.
         */
        boolean hasEventId() {
            return getEventId() != null;
        }
    }

    /**
     * Written by the player listener and read only inside ticks posted to mainHandler, so both
     * sides run on the main thread.
     */
    private boolean playing = false;

    /**
     * Reaches the session through the static field, so it can forward media button intents only
     * after a service instance has run initMediaSession.
     */
    public static class MediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            androidx.media.session.MediaButtonReceiver.handleIntent(
                    RadioService.mediaSession, intent);
        }
    }
}
