/*
 * Plays live TV channels, past programs picked from the guide, and recordings in an ExoPlayer
 * view, with a date-tabbed guide pager below it, and can hand playback to a Cast receiver. The
 * launching intent's action picks a kind of PlaybackState. Live and guide items first ask the
 * server for a stream URL through Volley, and the reply stores that URL in the shared
 * PlaybackState before setNewPlayerSource builds a media source from it. Player state callbacks
 * drive the loading overlay, audio focus and the picture-in-picture buttons, and at the end of a
 * live program they trigger a guide lookup that requests the next program's stream. A background
 * thread ticks once a second to move the live clock and seek bar, and a Cast session listener
 * switches between local and remote playback while the activity is resumed.
 */
package com.tv.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.appsource.bukedde.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.tv.adapter.DatePagerAdapter;
import com.tv.epg.EpgListFragment;
import com.tv.model.EpgEvent;
import com.tv.util.AudioFocusHelper;
import com.tv.util.DemoApplication;
import com.tv.util.TvUtils;

import es.dmoral.toasty.Toasty;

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
 The main Video Player frame */
public class WatchDetailActivity extends AppCompatActivity
        implements PlayerControlView.VisibilityListener, PlaybackPreparer, EpgListFragment.OnEpgItemListener {

    private static final String TAG = "WatchDetailActivity";
    private final String defaultId = "0";
    /**
     * Created with the activity on the main thread, so tasks posted here, such as
     * ControlsVisibilityTask, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set by onPictureInPictureModeChanged. While it is true, onPause keeps playing and
     * onVisibilityChange hides the controller again as soon as it appears.
     */
    boolean inPictureInPicture = false;
    private ImageView closeButton;
    private RelativeLayout epgEmbedLayout;
    private RequestQueue requestQueue;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private RelativeLayout topControlsLayout;
    private CastContext castContext;
    private CastSession castSession;
    private SessionManagerListener<CastSession> castSessionListener;
    private AudioFocusHelper audioFocusHelper;
    private MenuItem showQueueMenuItem;
    // Fields used for section pager
    TabLayout tabLayout;
    ViewPager viewPager;
    DatePagerAdapter pagerAdapter;
    int adGroupIndex;
    int playbackType = 1;
    ImageButton playButton;
    private ImageView fullscreenButton;
    private ImageView exitFullscreenButton;
    // Variables used for the playback timer
    private boolean isTimeUpdateRunning = true;
    private TextView totalDurationView;
    private TextView positionTextView;
    /**
     * Wall-clock bounds of the program now playing, in epoch milliseconds. The live clock shows
     * programStartMillis plus the player position, and the seek bar maps 0 to 100 onto
     * programDurationMillis.
     */
    private long programStartMillis = 0;
    private long programEndMillis = 0;
    /**
     * Zero until a program's times are known; updateSeekBarProgress refuses to divide by it then.
     */
    private long programDurationMillis = 0;
    private AppCompatSeekBar progressSeekBar;
    private MediaSource mediaSource;
    /**
     * Set only through setPlaybackMode. Every launch action onCreate accepts reaches setupCast,
     * which sets it before playback starts.
     */
    private PlaybackMode playbackMode;
    private RelativeLayout controlsContainer;
    private TextView loadingDescriptionView;
    private Button errorRetryButton;
    private RelativeLayout loadingContainer;
    /**
     * True while picture-in-picture or the on-screen keyboard owns the screen; onVisibilityChange
     * then posts no ControlsVisibilityTask.
     */
    private boolean overlayHidden = false;
    /**
     * Visibility of playerControls, saved when the keyboard opens and restored when it closes.
     */
    private int savedVisibility = 0;
    private boolean keyboardShown = false;
    /**
     * Mirrors whether audio focus is held, so STATE_READY asks for focus only when it is not
     * already held.
     */
    private boolean hasAudioFocus = false;
    /**
     * True between onResume and onPause; an AUDIOFOCUS_GAIN starts playback only while it is true.
     */
    private boolean isInForeground = false;
    /**
     * Saved playback position: whether to play when ready, the window index, and the content
     * position in milliseconds. C.INDEX_UNSET in resumeWindowIndex means the next source starts at
     * its default position.
     */
    private boolean autoPlay;
    private int resumeWindowIndex;
    private long resumePosition;

    // Whether the player is currently playing, used by the time update loop
    private boolean isPlaying = false;
    private DefaultTimeBar timeBar;
    private TextView exoDurationView;
    private TextView exoPositionView;
    private String playActionTitle;
    private String pauseActionTitle;
    private BroadcastReceiver mediaControlReceiver;
    private BroadcastReceiver timeshiftReceiver;

    private DefaultTrackSelector trackSelector;
    /**
     * Track groups last checked for unsupported types. They are compared by reference, so each new
     * set of tracks raises the unsupported-track toasts once.
     */
    private TrackGroupArray lastTrackGroups;
    private AdsLoader adsLoader;
    private FrameworkMediaDrm mediaDrm;

    /**
     * Shows ExoPlayer's own position, duration and time bar, used where the player's timeline is
     * the program itself, such as recordings and past programs. The custom live clock views are
     * toggled separately by showTimeBar and hideTimeBar.
     */
    private void showTimeViews() {
        exoDurationView.setVisibility(View.VISIBLE);
        exoPositionView.setVisibility(View.VISIBLE);
        timeBar.setVisibility(View.VISIBLE);
    }

    private void hideTimeViews() {
        exoDurationView.setVisibility(View.GONE);
        exoPositionView.setVisibility(View.GONE);
        timeBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing while the player is released, for example after casting took over, or after
     * onStop on API levels above 23.
     */
    private void playPlayer() {
        if (player == null) return;
        player.setPlayWhenReady(true);
    }

    /**
     * Applies a seek where playback happens. Locally it also resumes playback, because the seek
     * bar pauses the player when a drag starts; remotely it asks the Cast receiver to seek to the
     * same millisecond offset.
     */
    private void syncSeekPosition(long position) {
        switch (playbackMode) {
            case LOCAL:
                if (player != null) {
                    player.seekTo(position);
                    player.setPlayWhenReady(true);
                }
                break;
            case REMOTE:
                castSession
                        .getRemoteMediaClient()
                        .seek(position);
                break;
            default:
                break;
        }
    }

    private void pausePlayer() {
        if (player == null) return;
        player.setPlayWhenReady(false);
    }

    /**
     * PlayerView calls this as the PlaybackPreparer registered in initializePlayer when the user
     * retries after an error, and the play button calls it while the player is idle. It rebuilds
     * the source from the current URL.
     */
    @Override
    public void preparePlayback() {
        setNewPlayerSource();
    }

    /**
     * PlayerView calls this whenever its controller shows or hides. In picture-in-picture the
     * controller is hidden again at once, together with the floating menu. Unless an overlay owns
     * the screen, the same visibility is copied to the top controls 300 ms later by
     * ControlsVisibilityTask, so the top bar follows the controller after a short delay.
     */
    @Override
    public void onVisibilityChange(final int visibility) {
        if (visibility == View.VISIBLE && inPictureInPicture) {
            playerView.hideController();
            downMenu.setVisibility(View.INVISIBLE);
        }

        if (!overlayHidden) {
            handler.postDelayed(new ControlsVisibilityTask(visibility), 300L);
        }
    }

    /**
     * Handles the local broadcasts registered in onCreate. Of the registered actions only
     * NO_TIMESHIFT_FOR_EPG gets a response, a closable dialog; every other action reaches the
     * default branch and is logged as an error.
     */
    public class TimeshiftErrorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                Log.d(TAG, "Received broadcast: " + intent.getAction());
                switch (intent.getAction()) {
                    case "NO_TIMESHIFT_FOR_EPG":
                        Log.d(TAG, "received broadcast: NO_TIMESHIFT_FOR_EPG");
                        new MaterialDialog.Builder(WatchDetailActivity.this)
                                .title(WatchDetailActivity.this.getString(R.string.ops))
                                .content(R.string.no_timeshift)
                                .positiveText(R.string.close)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog,
                                            DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .cancelable(true)
                                .show();
                        break;
                    default:
                        Log.e(TAG, "Uncatered for broacast received with action: " + intent.getAction());
                }
            }
        }
    }

    /**
     * Replaces the picture-in-picture window's action list with two entries. The first is a play
     * or pause button that broadcasts media_control with control_type set to myIntentResultCode;
     * the receiver from onPictureInPictureModeChanged maps 1 to play and 2 to pause. The second is
     * an info button that opens the info_uri string resource. PendingIntent matching ignores
     * extras, so callers pass request code 1 for play and 2 for pause to keep the two broadcasts
     * apart. Below Android O nothing happens.
     */
    void addPipAction(int drawableResId, String title, int myIntentResultCode, int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final List<RemoteAction> actions = new ArrayList<>();

            int flags = 0;

            Intent intent = new Intent("media_control").putExtra("control_type", myIntentResultCode);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, flags);

            Icon icon = Icon.createWithResource(this, drawableResId);
            RemoteAction action = new RemoteAction(icon, title, title, pendingIntent);
            actions.add(action);

            // Add info action
            {
                Icon iconInfo = Icon.createWithResource(this, R.drawable.ic_info_24dp);
                Intent infoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.info_uri)));
                PendingIntent infoPendingIntent = PendingIntent.getActivity(this, 3, infoIntent, 0);

                actions.add(new RemoteAction(iconInfo, getString(R.string.info), getString(R.string.info_description), infoPendingIntent));

            }
            pipParamsBuilder.setActions(actions);
            setPictureInPictureParams(pipParamsBuilder.build());
        }

    }

    /**
     * Created in onCreate only on Android O and later, and kept so that the aspect ratio and the
     * actions, set at different times, end up in one set of parameters.
     */
    private PictureInPictureParams.Builder pipParamsBuilder;
    private RelativeLayout playerCard;
    private RelativeLayout playerControls;
    private FloatingActionButton epgFab;
    private FloatingActionButton changeChannelFab;
    private FloatingActionButton recordFab;
    private FloatingActionMenu downMenu;

    /**
     * The guide fragment calls this when a past program is picked. The existing PlaybackState is
     * changed in place to a guide program, so the channel name is kept. The stream URL is
     * requested as non-live, so on success the live clock is hidden and ExoPlayer's own time views
     * are shown.
     */
    @Override
    public void onEpgItemSelected(EpgEvent event, String channelId) {
        currentlyPlaying.setType(PlaybackState.TYPE_EPG_PROGRAM);
        currentlyPlaying.setProgramName(event.getTitle());
        currentlyPlaying.setProgramId(event.getId());
        currentlyPlaying.setChannelId(channelId);
        requestStreamUrl(event.getId(), false, currentlyPlaying.getType());
    }


    /**
     * Starts a live channel whose stream URL arrives in the intent, so unlike the other live paths
     * no server request is made. Program start and end times come from intent extras: a program
     * from 20:00 to 21:00 gives a duration of 3,600,000 ms, and if both extras are missing the
     * duration is 0 and the seek bar never moves. setupCast runs before setNewPlayerSource so the
     * playback mode is known when the source is built.
     */
    void startPlayback() {

        // Without a channel URL there is nothing to play, so the activity fails here.
        if (getIntent().getStringExtra("EXTRA_CHANNEL_URL") == null) {
            throw new RuntimeException("Must be su[plied");
        }
        currentlyPlaying = new PlaybackState();
        currentlyPlaying.setType(PlaybackState.TYPE_TV_IN_APP);
        currentlyPlaying.setChannelName(TvUtils.getRadioChannelByKey(getBaseContext(), getIntent().getStringExtra("EXTRA_CHANNEL_ID")).getName());
        currentlyPlaying.setChannelId(getIntent().getStringExtra("EXTRA_CHANNEL_ID"));
        currentlyPlaying.setChannelUrl(getIntent().getStringExtra("EXTRA_CHANNEL_URL"));

        {
            // The date takes up the first eleven characters of the formatted end time.
            // substring(11) keeps HH:mm and seconds are appended, so an end at 21:30 shows as
            // 21:30:00.
            String end = TvUtils.formatTimestamp(getIntent().getLongExtra("EXTRA_CURRENT_PROG_END_TIME", 0L), "yyyy-MM-dd HH:mm");
            end = end.substring(11) + ":00";
            totalDurationView.setText(end);

            programEndMillis = getIntent().getLongExtra("EXTRA_CURRENT_PROG_END_TIME", 0L);
            programStartMillis = getIntent().getLongExtra("EXTRA_CURRENT_PROG_START_TIME", 0L);
            programDurationMillis = programEndMillis - programStartMillis;
        }
        setupCast();
        hideTimeViews();
        showTimeBar();
        startTimeUpdates();
        setNewPlayerSource();
        setupDateTabs(currentlyPlaying.getChannelId());
    }

    /**
     * Picks the URL that matches the current kind of playback. On-demand or any other type gives
     * null, and setNewPlayerSource then loads nothing.
     */
    String getCurrentUrl() {
        if (currentlyPlaying.getType() == PlaybackState.TYPE_EPG_PROGRAM) {
            return currentlyPlaying.getEpgUrl();
        } else if (currentlyPlaying.getType() == PlaybackState.TYPE_TV_IN_APP) {
            return currentlyPlaying.getChannelUrl();
        } else if (currentlyPlaying.getType() == PlaybackState.TYPE_RECORDING) {
            return currentlyPlaying.getRecordingUrl();
        }
        return null;
    }

    /**
     * Called when the player reaches STATE_ENDED. For a live channel the position is checked
     * against the program length: with a duration of 3,600,000 ms, a position of 3,600,500 ms
     * triggers a guide fetch for the channel, and the parsed guide requests the next program's
     * stream. An earlier end is only logged. For a guide program this only logs.
     */
    void playNextProgram() {
        if (currentlyPlaying.getType() == PlaybackState.TYPE_TV_IN_APP) {
            long currentPos = player.getCurrentPosition();
            if (currentPos >= programDurationMillis) {
                fetchEpg(currentlyPlaying.getChannelId());
            } else {
                Log.wtf(TAG, "playNextProgram() says prog has not ended yet STATE_ENDED has been fired");
            }
        } else if (currentlyPlaying.getType() == PlaybackState.TYPE_EPG_PROGRAM) {
            long currentPos = player.getCurrentPosition();

            if (currentPos >= player.getDuration()) {
                Log.d(TAG, "Prog-update-alg: [TYPE_EPG_PROGRAM] Attempting to seek for next program coz were at d end...." + TvUtils.formatDuration(currentPos) + "     " + TvUtils.formatDuration(player.getDuration()));
            }
        }
    }

    /**
     * Lets the player view consume keys first, such as media keys and controller navigation,
     * before normal activity handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return playerView.dispatchKeyEvent(event)
                || super.dispatchKeyEvent(event);
    }

    /**
     * Shrinks playback into a picture-in-picture window shaped like the player view; a 1080 by 608
     * view gives a 1080:608 ratio. Below Android O nothing happens.
     */
    void enterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (playerView == null) {
                return;
            }

            playerView.hideController();
            Rational rational = new Rational(playerView.getWidth(), playerView.getHeight());
            pipParamsBuilder.setAspectRatio(rational).build();
            enterPictureInPictureMode(pipParamsBuilder.build());
        }
    }

    /**
     * Central place where playback is started or restarted. When casting, the current item is
     * loaded on the receiver from position 0 and the local player is released. Otherwise a player
     * is ensured, the URL for the current type becomes a media source, optionally wrapped with IMA
     * ads, and the source is prepared. It is called after stream URL replies, from onStart, on
     * retries and when a Cast session ends.
     */
    void setNewPlayerSource() {
        if (playbackMode == PlaybackMode.REMOTE) {
            Log.d(TAG, "CASTING:::still in remote while calling  setNewPlayerSource ");
            loadRemoteMedia(0, true);
            stopLocalPlayerForCasting();
            setPlaybackMode(PlaybackMode.REMOTE);
        } else {
            if (player == null) {
                Log.e(TAG, "Player was null. Not supposed to happen");
                initializePlayer();
            }
            String streamUrl = getCurrentUrl();
            Log.d(TAG, "CASTING::: starting ,ocal load wih: " + streamUrl);

            if (streamUrl != null) {
                Log.d(TAG, "streamURl: " + streamUrl);
                Intent intent = getIntent();
                // The arrays hold a single URI, so the single-source branch below is the one taken
                // and no ConcatenatingMediaSource is built here.
                Uri[] uris = new Uri[1];
                uris[0] = Uri.parse(streamUrl);
                String[] extensions = new String[1];
                // The optional extension extra overrides what Util.inferContentType would read
                // from the URL; a null extra leaves the URL to decide.
                extensions[0] = intent.getStringExtra("extension");
                MediaSource[] mediaSources = new MediaSource[uris.length];

                for (int index = 0; index < uris.length; index++) {
                    mediaSources[index] = buildMediaSourceWithExtension(uris[index], extensions[index]);
                }
                mediaSource =
                        mediaSources.length == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources);
                String adTagUriString = intent.getStringExtra("ad_tag_uri");
                if (adTagUriString != null) {
                    Uri adTagUri = Uri.parse(adTagUriString);
                    // A different ad tag needs a new IMA loader, so the old one is released here;
                    // wrapWithImaAds creates a loader only when none exists.
                    if (!adTagUri.equals(this.adTagUri)) {
                        releaseImaAds();
                        this.adTagUri = adTagUri;
                    }
                    MediaSource adsMediaSource = wrapWithImaAds(mediaSource, Uri.parse(adTagUriString));
                    // Null means the IMA extension is not on the classpath. The content then plays
                    // without ads, after a toast.
                    if (adsMediaSource != null) {
                        mediaSource = adsMediaSource;
                    } else {
                        showToastByResId(R.string.ima_not_loaded);
                    }
                } else {
                    releaseImaAds();
                }

                // A saved window is sought before the source is set, and setMediaSource is told
                // not to reset the position, so playback resumes there. For example, window 0 at
                // 120,000 ms, saved when onStop released the player, resumes at 120,000 ms. With
                // C.INDEX_UNSET the source starts at its default position.
                boolean haveResumePosition = resumeWindowIndex != C.INDEX_UNSET;
                if (haveResumePosition) {
                    player.seekTo(resumeWindowIndex, resumePosition);
                }
                player.setMediaSource(mediaSource, !haveResumePosition);
                player.prepare();
                validatePlayer();

            }
        }
    }


    //  !                 //  MEDIA CASTING STUFF   //        !
    void stopLocalPlayerForCasting() {
        // Releases the local player when the Cast receiver takes over. Unlike releasePlayer, it
        // saves neither the track selection nor the resume position, and it leaves the DRM session
        // alone.
        if (player != null) {
            player.release();
            player = null;
            Log.d(TAG, "CASTING::: stopLocalPlayerForCasting()");

        }
    }

    /**
     * Builds the session listener, which onResume registers later, gets the shared Cast context
     * and adopts any existing session. A connected session puts the activity in REMOTE mode;
     * otherwise LOCAL mode creates the local player through setPlaybackMode.
     */
    void setupCast() {
        initPlaybackState();
        setupCastListener();
        castContext = CastContext.getSharedInstance(this);
        castSession = castContext.getSessionManager().getCurrentCastSession();
        // Enable / disable the UI depending on whether we're playing locally or remotely
        setPlaybackMode(castSession != null && castSession.isConnected() ? PlaybackMode.REMOTE : PlaybackMode.LOCAL);
    }

    /**
     * Result of the channel switcher that onChangeChannelClicked starts with request code 121. The
     * picked channel becomes a new live PlaybackState, its stream URL is requested from the
     * server, and the date tabs are rebuilt for it. Any other result, or a cancelled pick, is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 121 && resultCode == RESULT_OK) {

            currentlyPlaying = new PlaybackState();
            currentlyPlaying.setType(PlaybackState.TYPE_TV_IN_APP);
            currentlyPlaying.setChannelName(TvUtils.getRadioChannelByKey(getBaseContext(), data.getStringExtra("EXTRA_CHANNEL_ID")).getName());
            currentlyPlaying.setProgramId(data.getStringExtra("EXTRA_EVENT_ID"));
            currentlyPlaying.setChannelId(data.getStringExtra("EXTRA_CHANNEL_ID"));

            hideTimeViews();
            showTimeBar();
            startTimeUpdates();
            requestStreamUrl(currentlyPlaying.getProgramId(), true, currentlyPlaying.getType());
            setupDateTabs(currentlyPlaying.getChannelId());

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Set-up order matters. The data source factory and the default cookie handler exist before
     * any request or media source. Saved state is read before any player is created, and views are
     * found before setupCast builds a player bound to playerView. The intent action then selects
     * what to play, and a missing or unknown action throws and ends the activity. Unless the
     * subscription extra is true, an interstitial ad is loaded, and it is reloaded after each
     * close.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pipParamsBuilder = new PictureInPictureParams.Builder();
        }
        mediaDataSourceFactory = buildDataSourceFactory(true);
        // Installs the static cookie manager as the process-wide default, so HTTP connections that
        // use the default handler keep cookies from the servers that set them.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        setContentView(R.layout.activity_watch_detail);
        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        playerView.setErrorMessageProvider(new PlaybackErrorProvider());
        playerView.requestFocus();

        // After recreation, the track parameters, autoplay flag, window and position saved by
        // onSaveInstanceState are reused. A fresh start uses default parameters and an unset
        // position.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters");
            autoPlay = savedInstanceState.getBoolean("auto_play");
            resumeWindowIndex = savedInstanceState.getInt("window");
            resumePosition = savedInstanceState.getLong("position");
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(this).build();
            clearResumePosition();
        }
        initViews();
        setupKeyboardListener();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Just a hack to make the top of the screen colored
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Opaque black, written as ARGB.
            window.setStatusBarColor(0xFF000000);
        }
        // Registered with the local broadcast manager for all the listed actions, though
        // TimeshiftErrorReceiver acts only on NO_TIMESHIFT_FOR_EPG. onDestroy unregisters it.
        timeshiftReceiver = new TimeshiftErrorReceiver();
        IntentFilter filter = new IntentFilter("ACTION_PLAYER_STATE_READY");
        filter.addAction("ACTION_PLAYER_STATE_ENDED");
        filter.addAction("ACTION_PLAYER_STATE_BUFFERING");
        filter.addAction("ACTION_PLAYER_STATE_IDLE");
        filter.addAction("ACTION_SWITCH_CHANNEL");
        filter.addAction("ACTION_PLAYER_CONTROLS_VISIBILITY_CHANGE");
        filter.addAction("ACTION_AUDIO_FOCUS_CHANGE");
        //Error
        filter.addAction("NO_TIMESHIFT_FOR_EPG");

        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(timeshiftReceiver, filter);

        audioFocusHelper = new AudioFocusHelper(getBaseContext());

        initViews();
        String ACTION = getIntent().getAction();

        if (ACTION == null) {
            Log.wtf(TAG, "-");
            Log.wtf(TAG, "Specify ACTION");
            Log.wtf(TAG, "-");
            throw new RuntimeException("Specify ACTION");
        } else if (ACTION.equals("ACTION_WATCH_LIVE_TV_PROGRAM")) {
            currentlyPlaying = new PlaybackState();
            currentlyPlaying.setType(PlaybackState.TYPE_TV_IN_APP);
            currentlyPlaying.setChannelName(TvUtils.getRadioChannelByKey(getBaseContext(), getIntent().getStringExtra("EXTRA_CHANNEL_ID")).getName());
            currentlyPlaying.setProgramId(getIntent().getStringExtra("EXTRA_EVENT_ID"));
            currentlyPlaying.setChannelId(getIntent().getStringExtra("EXTRA_CHANNEL_ID"));
            setupCast();
            hideTimeViews();
            showTimeBar();
            startTimeUpdates();
            requestStreamUrl(currentlyPlaying.getProgramId(), true, currentlyPlaying.getType());
            setupDateTabs(currentlyPlaying.getChannelId());
        } else if (ACTION.equals("ACTION_PLAY_RECORDING")) {
            currentlyPlaying = new PlaybackState();
            currentlyPlaying.setType(PlaybackState.TYPE_RECORDING);
            currentlyPlaying.setRecordingChannelName(getIntent().getStringExtra("EXTRA_RECORDING_CHANNEL_NAME"));
            currentlyPlaying.setRecordingUrl(getIntent().getStringExtra("EXTRA_RECORDING_URL"));
            currentlyPlaying.setChannelName(TvUtils.getRadioChannelByKey(getBaseContext(), getIntent().getStringExtra("EXTRA_CHANNEL_ID")).getName());
            currentlyPlaying.setChannelId(getIntent().getStringExtra("EXTRA_CHANNEL_ID"));

            setupCast();
            hideTimeBar();
            showTimeViews();
            stopTimeUpdates();
            Log.d(TAG, "Recording-track:  url: " + currentlyPlaying.getRecordingUrl());
            setNewPlayerSource();
            setupDateTabs(currentlyPlaying.getChannelId());
        } else if (ACTION.equals("ACTION_PLAY_EPG_PROGRAM")) {
            handleEpgIntent(getIntent());
        } else if (ACTION.equals("ACTION_LOAD_VIDEOS")) {
            currentlyPlaying = new PlaybackState();
            currentlyPlaying.setType(PlaybackState.TYPE_ON_DEMAND);
            downMenu.setVisibility(View.GONE);
            setupCast();
            hideTimeBar();
            hideTimeViews();
        } else if (ACTION.equals("ACTION_WATCH_CHANNEL")) {
            startPlayback();
        } else {
            throw new RuntimeException("Invalid ACTION: " + ACTION);
        }

        // The ad app and unit ids come from TvUtils. When the intent marks a valid subscription no
        // ads are set up, and the play button checks the same extra before showing one.
        if (!getIntent().getBooleanExtra(subscriptionExtra, false)) {
            MobileAds.initialize(this, TvUtils.adAppId);
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(TvUtils.adUnitIdAlt);
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Load the next interstitial.
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });
        }
    }

    private InterstitialAd interstitialAd;

    /**
     * Attaches a pager for the channel's guide and labels eight tabs with days from four days back
     * to three days ahead, selecting index 4, today. A date formatted as January-05 becomes
     * Jan-05: the first three letters are kept, plus everything from the dash on. Indexes 3, 4 and
     * 5 show yesterday, today and tomorrow instead. A tab the layout lacks comes back null and is
     * skipped.
     */
    private void setupDateTabs(String input) {
        pagerAdapter = new DatePagerAdapter(getSupportFragmentManager(), input);

        viewPager.setAdapter(pagerAdapter);

        for (int index = 0; index < 8; index++) {
            String date = TvUtils.formatDateOffset((index - 4), "MMMM-dd");
            String day = date.substring(0, 3) + date.substring(date.indexOf('-'), date.length());

            if (index == 4) {
                day = getString(R.string.today);
            }
            if (index == 3) {
                day = getString(R.string.yesterday);
            }
            if (index == 5) {
                day = getString(R.string.tomorrow);
            }

            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if (tab != null) {
                tab.setText(day);
            }
        }

        viewPager.setCurrentItem(4);
    }

    /**
     * Wires the Cast route button into its menu item. If that set-up throws
     * IllegalArgumentException, the error is logged and the menu still inflates. The queue item is
     * kept so onResume can toggle it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.player, menu);

        try {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                    menu, R.id.media_route_menu_item);
        } catch (IllegalArgumentException aE) {
            aE.printStackTrace();
            Log.e(TAG, aE.toString());
        }
        showQueueMenuItem = menu.findItem(R.id.action_show_queue);

        return true;
    }

    /**
     * Releases what the activity holds: audio focus, the local broadcast receiver, the time update
     * threads, the player with its DRM session, and any IMA loader. A failure in either of the
     * first two is printed and does not stop the rest.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            audioFocusHelper.abandonFocus();
        } catch (Exception aE) {
            aE.printStackTrace();
        }
        try {
            LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(timeshiftReceiver);
        } catch (Exception aE) {
            aE.printStackTrace();
        }
        stopTimeUpdates();
        releasePlayer();
        releaseImaAds();
    }

    /**
     * Back in fullscreen, where the guide is hidden, returns to the embedded layout and consumes
     * the key; otherwise the activity finishes. A back event repeated by a held key is passed on
     * unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isEpgHidden()) {
                exitFullscreen();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A guide program intent starts its stream request first. The reply arrives later on the main
     * thread, after the release below, and setNewPlayerSource then builds a new player. The resume
     * position is cleared so the new item does not inherit the old one's position, and setIntent
     * makes later getIntent calls see the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "CHAT: onNewIntent called");
        if ("ACTION_PLAY_EPG_PROGRAM".equals(intent.getAction())) {
            handleEpgIntent(intent);
        }
        releasePlayer();
        clearResumePosition();
        setIntent(intent);
    }

    /**
     * Settings is consumed with no action, home navigates up to the parent activity, and every
     * item reports handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        } else if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
        }

        return true;
    }

    /**
     * In local mode playback pauses, unless a picture-in-picture window is still showing it. The
     * Cast listener is removed here and added again in onResume, so session changes are handled
     * only while the activity is resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause() fired");
        isInForeground = false;
        if (playbackMode == PlaybackMode.LOCAL) {
            if (!inPictureInPicture) {
                Log.d(TAG, "CASTING::: calling pause(false); in onPause()");
                pausePlayer();
            }
            if (player != null && !inPictureInPicture) {
                Log.d(TAG, "CASTING::: calling player.setPlayWhenReady(false); in onPause()");
                player.setPlayWhenReady(false);
            }
        }
        castContext.getSessionManager().removeSessionManagerListener(castSessionListener, CastSession.class);
    }

    /**
     * Entering picture-in-picture hides the controller and floating menu, sets overlayHidden so no
     * visibility tasks run, and registers a receiver for the media_control broadcasts sent by the
     * window's buttons. Leaving restores the controls and unregisters that receiver.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        inPictureInPicture = isInPictureInPictureMode;

        if (isInPictureInPictureMode) {
            Log.d(TAG, "PIP:::: isInPictureInPictureMode");
            playerView.hideController();
            overlayHidden = true;
            downMenu.setVisibility(View.INVISIBLE);

            mediaControlReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent == null
                            || !"media_control".equals(intent.getAction())) {
                        return;
                    }

                    // control_type 1 comes from the play action and 2 from the pause action built
                    // in addPipAction; a missing extra reads as 0 and is ignored.
                    switch (intent.getIntExtra("control_type", 0)) {
                        case 1:
                            playPlayer();
                            break;
                        case 2:
                            pausePlayer();
                            break;
                        default:
                            break;
                    }
                }
            };

            registerReceiver(mediaControlReceiver,
                    new IntentFilter("media_control"));

        } else {
            Log.d(TAG, "PIP:::: isInPictureInPictureMode MOT");
            playerView.showController();
            overlayHidden = false;
            downMenu.setVisibility(View.VISIBLE);
            unregisterReceiver(mediaControlReceiver);
            mediaControlReceiver = null;
            if (playerView != null) {
                if (playerView.getPlayer().getPlayWhenReady() == false) {
                    playerView.showController();
                }
            }
        }
    }

    /**
     * The queue item appears only while a connected Cast session exists; invalidateOptionsMenu in
     * the session listener makes this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.action_show_queue);
        mediaRouteMenuItem.setVisible(castSession != null && castSession.isConnected());
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes local playback, adds back the Cast listener that onPause removed, and recomputes the
     * mode from the stored session. In LOCAL mode, setPlaybackMode recreates a missing player.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;

        if (playbackMode == PlaybackMode.LOCAL) {
            Log.d(TAG, "CASTING::: calling play() in onResume coz we're local");
            playPlayer();
        }
        castContext.getSessionManager().addSessionManagerListener(castSessionListener, CastSession.class);
        setPlaybackMode(castSession != null && castSession.isConnected() ? PlaybackMode.REMOTE : PlaybackMode.LOCAL);

        if (showQueueMenuItem != null) {
            showQueueMenuItem.setVisible(castSession != null && castSession.isConnected());
        }
    }

    /**
     * On API levels above 23 the player is released in onStop and rebuilt here, so it exists
     * whenever the activity is started, even while paused. At 23 and below it is kept until
     * onDestroy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;

        if (Util.SDK_INT > 23 && playbackMode == PlaybackMode.LOCAL) {
            setNewPlayerSource();
        }
    }

    /**
     * Captures the track parameters and resume state from the live player first, so the bundle
     * holds current values rather than those from the last release.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveTrackSelection();
        saveResumeState();
        outState.putParcelable("track_selector_parameters", trackSelectorParameters);
        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("window", resumeWindowIndex);
        outState.putLong("position", resumePosition);
    }

    /**
     * isStarted gates onStreamRequestError, so request failures that arrive after onStop change no
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();

        isStarted = false;
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     Initializes the Exo UI views
     */
    @SuppressLint("RestrictedApi")
    private void initViews() {
        // The play button replaces the controller's own handler. After starting playback it shows
        // an interstitial ad, but only when the intent marks no subscription and an ad has loaded.
        playButton = findViewById(R.id.exo_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener replaces the controller's own, so it plays as the controller would:
                // a failed source is prepared again and an ended one starts over.
                if (player != null && player.getPlaybackState() == Player.STATE_IDLE) {
                    preparePlayback();
                } else if (player != null && player.getPlaybackState() == Player.STATE_ENDED) {
                    player.seekToDefaultPosition();
                }
                playPlayer();
                Toast.makeText(getBaseContext(), "showing add on clicking pause btn", Toast.LENGTH_LONG).show();
                if (!getIntent().getBooleanExtra(subscriptionExtra, false)) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        });
        // The top bar sits over the player and holds the close, fullscreen and exit-fullscreen
        // buttons; ControlsVisibilityTask shows and hides it along with the controller.
        topControlsLayout = findViewById(R.id.player_top_controls_back_ful_scrn);

        closeButton = topControlsLayout.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(v -> onCloseClicked(v));
        epgEmbedLayout = findViewById(R.id.epg_embbed);

        fullscreenButton = topControlsLayout.findViewById(R.id.btn_fulscreen);
        fullscreenButton.setOnClickListener(v -> onFullscreenClicked(v));

        exitFullscreenButton = topControlsLayout.findViewById(R.id.btn_fulscreen_exit);
        exitFullscreenButton.setOnClickListener(v -> onExitFullscreenClicked(v));

        // The guide's visibility decides which fullscreen button shows, because a hidden guide
        // means fullscreen.
        if (isEpgHidden()) {
            exitFullscreenButton.setVisibility(View.VISIBLE);
            fullscreenButton.setVisibility(View.GONE);
        } else {
            exitFullscreenButton.setVisibility(View.GONE);
            fullscreenButton.setVisibility(View.VISIBLE);
        }
        epgEmbedLayout.setVisibility(View.VISIBLE);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager = findViewById(R.id.container);
        // Eight pages match the eight date tabs, so every day's guide page is kept alive while
        // switching tabs.
        viewPager.setOffscreenPageLimit(8);

        android.support.design.widget.FloatingActionButton pipBtn = findViewById(R.id.pip);
        // The picture-in-picture button is hidden, though it is still wired to enterPip.
        pipBtn.setVisibility(View.GONE);
        pipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterPip();
            }
        });

        playerControls = findViewById(R.id.player_controls);
        playerCard = findViewById(R.id.card_player_stripped);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation exists from Lollipop on; 10 dp is converted to pixels for the current
            // screen density.
            playerCard.setElevation(TvUtils.dpToPx(10f, getBaseContext()));
        }


        downMenu = findViewById(R.id.menu_down);
        downMenu.setVisibility(View.VISIBLE);
        downMenu.performClick();
        epgFab = findViewById(R.id.fab_epg);
        epgFab.setOnClickListener(v -> onEpgClicked(v));
        changeChannelFab = findViewById(R.id.fab_change_channel);
        changeChannelFab.setOnClickListener(v -> onChangeChannelClicked(v));
        recordFab = findViewById(R.id.fab_record);
        recordFab.setOnClickListener(v -> onRecordClicked(v));


        hideErrorView();
        errorRetryButton = findViewById(R.id.btn_on_error_view);

        // Progress seekbar
        progressSeekBar = findViewById(R.id.progress_seekbar);

        progressSeekBar.setProgress(0);

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            // Dragging pauses playback, and the seek happens on release.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pausePlayer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is a percentage of the program: 50 on a 3,600,000 ms program gives
                // 1,800,000 ms.
                int seekTo = (int) (seekBar.getProgress() * programDurationMillis / 100);
                // On live TV, a target later than four minutes (240,000 ms) before the current
                // time is pulled back to that point. For example, a one-hour program began 30
                // minutes ago and the bar is dropped at 90 percent, 54 minutes in. That lies past
                // now minus four minutes, so the player seeks to 26 minutes, 1,560,000 ms.
                if (isLiveTv()) {

                    Log.d(TAG, "seek12321 on live TV. Seek adjust may be needed");
                    if ((programStartMillis) + seekTo > (System.currentTimeMillis() - 240000)) {
                        Log.d(TAG, "seek12321 Seeked ahead of time, returning to now");

                        String debugNewSeekPosition = TvUtils.formatDuration(System.currentTimeMillis() - programStartMillis - 240000);
                        Log.d(TAG, "seek12321 debugNewSeekPosition: " + debugNewSeekPosition);
                        syncSeekPosition(System.currentTimeMillis() - programStartMillis - 240000);
                    } else {
                        Log.d(TAG, "seek12321 Not Seeked ahead of time, seeking to then");
                        syncSeekPosition(seekTo);
                    }
                } else {
                    Log.d(TAG, "seek12321 Not on live TV. No need for seek adjuct");
                    syncSeekPosition(seekTo);
                }
            }
        });

        // ExoPlayer's own time bar and labels start hidden; showTimeViews reveals them for
        // recordings and past programs.
        timeBar = findViewById(R.id.exo_progress);

        totalDurationView = findViewById(R.id.txt_duration);
        positionTextView = findViewById(R.id.txt_position);
        exoDurationView = findViewById(R.id.exo_duration);
        exoDurationView.setVisibility(View.GONE);
        exoPositionView = findViewById(R.id.exo_position);
        exoPositionView.setVisibility(View.GONE);


        // The touch listener returns false, so touches still reach the click listener.
        controlsContainer = findViewById(R.id.rel_conttrols_container);
        controlsContainer.setOnTouchListener((v, event) -> onControlsTouch(v, event));
        controlsContainer.setOnClickListener(v -> onControlsClicked(v));
        loadingDescriptionView = findViewById(R.id.loading_description);
        loadingContainer = findViewById(R.id.loading_container);
        loadingContainer.setOnTouchListener((v, event) -> onLoadingTouch(v, event));

        // Before Lollipop the loading overlay loses its background. setBackground exists from
        // Jelly Bean on; earlier systems use setBackgroundDrawable.
        if (TvUtils.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            Log.w(TAG, "Removing gradient on this version of android... Later find way of showing gradient on it");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                loadingContainer.setBackground(null);
            } else {
                loadingContainer.setBackgroundDrawable(null);
            }
        }
    }

    /**
     * A hidden guide is how the activity tracks fullscreen: enterFullscreen hides the guide and
     * exitFullscreen shows it.
     */
    private boolean isEpgHidden() {
        if (epgEmbedLayout.getVisibility() == View.GONE) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Watches every layout pass of the root view to detect the soft keyboard.
     */
    private void setupKeyboardListener() {
        final View activityRootView = findViewById(R.id.root_for_viewing_activity);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> onKeyboardVisibilityChanged(activityRootView));
    }

    private static void onControlsClicked(View v) {
        Log.d(TAG, "Clicked-tc1");
    }

    /**
     * Compares the full window height with the root view's height and treats a gap above 200 dp as
     * an open keyboard. At density 2, 200 dp is 400 px, so a 1920 px window with a 1100 px root
     * leaves a gap of 820 and counts as open. Layout passes repeat, so keyboardShown makes each
     * branch run once per open or close. While the keyboard is open the guide fills the screen,
     * the player shrinks, and the floating menu and controls are hidden.
     */
    private void onKeyboardVisibilityChanged(View rootView) {

        if (rootView.getRootView().getHeight() - rootView.getHeight() > TvUtils.dpToPx(200f, WatchDetailActivity.this)) {
            // if more than 200 dp, its probably a keyboard...

            if (!keyboardShown) {
                setPlayerLayoutSize(rootView.getHeight());
                downMenu.setVisibility(View.GONE);
                keyboardShown = true;

                savedVisibility = playerControls.getVisibility();
                playerControls.setVisibility(View.GONE);
                overlayHidden = true;
            }
        } else {
            if (keyboardShown) {
                restoreEmbeddedLayout();
                downMenu.setVisibility(View.VISIBLE);
                keyboardShown = false;
                playerControls.setVisibility(savedVisibility);
                overlayHidden = false;

            }
        }
    }

    /**
     * Moves the guide to the top at full height and turns the player card into a square, half the
     * visible height on each side, at the end edge; a visible height of 1100 px gives a 550 px
     * square. removeRule exists from API 17 on, so older versions clear BELOW by adding it with
     * anchor 0.
     */
    private void setPlayerLayoutSize(int height) {
        RelativeLayout.LayoutParams epgParams = (RelativeLayout.LayoutParams) epgEmbedLayout.getLayoutParams();
        // With MATCH_PARENT the EPG fills the screen from the top while the keyboard is open.
        epgParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            epgParams.removeRule(RelativeLayout.BELOW);
        } else {
            epgParams.addRule(RelativeLayout.BELOW, 0);
        }

        epgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        epgEmbedLayout.setLayoutParams(epgParams);

        RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) playerCard.getLayoutParams();
        cardParams.width = cardParams.height = height / 2;
        cardParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        playerCard.setLayoutParams(cardParams);
    }

    /**
     * Reverses setPlayerLayoutSize. The card returns to full width at the dimension-resource
     * height without end alignment, and the guide goes back below the card without top alignment.
     */
    private void restoreEmbeddedLayout() {
        RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) playerCard.getLayoutParams();
        cardParams.height = (int) getResources().getDimension(R.dimen.height_player_in_detail_axctivity);

        cardParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cardParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        } else {
            cardParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
        }

        playerCard.setLayoutParams(cardParams);

        RelativeLayout.LayoutParams epgParams = (RelativeLayout.LayoutParams) epgEmbedLayout.getLayoutParams();
        // Back to WRAP_CONTENT, placed again below the player card.
        epgParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        epgParams.addRule(RelativeLayout.BELOW, R.id.card_player_stripped);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            epgParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            epgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        }

        epgEmbedLayout.setLayoutParams(epgParams);
    }

    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingContainer.setVisibility(View.GONE);
    }

    private void stopTimeUpdates() {
        isTimeUpdateRunning = false;
    }

    private void startTimeUpdates() {
        isTimeUpdateRunning = true;
        new Thread(() -> runTimeUpdateLoop()).start();
    }

    /**
     Runs a time update loop, updating the seek bar and timer views every 1 second
     */
    private void runTimeUpdateLoop() {
        // This loop runs on its own thread and reads isPlaying without locking; the player may
        // only be read on the main thread, so each tick reads it there. Each call to
        // startTimeUpdates starts another such thread, and clearing isTimeUpdateRunning stops all
        // of them after their next one-second sleep.
        while (isTimeUpdateRunning) {
            TvUtils.sleep(1000L);
            if (isPlaying) {
                // Only the position read and the view updates are posted to the UI thread. A null
                // player makes the read throw NullPointerException, which is logged and that tick
                // skipped.
                runOnUiThread(() -> {
                    try {
                        long currentPos = player.getCurrentPosition();
                        // The player position is an offset into the program, so adding the program
                        // start gives the wall-clock time shown: a start of 20:00:00 plus 754,000
                        // ms shows 20:12:34.
                        long time = programStartMillis + (currentPos);
                        updateTimeDisplay(time);
                    } catch (NullPointerException aE) {
                        aE.printStackTrace();
                        Log.e(TAG, "NullPointerException in updating time: " + aE.toString());
                    }
                });
            }
        }
    }

    /**
     * Returning false leaves every touch on the loading overlay unhandled.
     */
    private static boolean onLoadingTouch(View v, MotionEvent event) {
        return false;
    }

    private static boolean onControlsTouch(View v, MotionEvent event) {
        Log.d(TAG, "Clicked-tc0");
        return false;
    }

    /**
     * Progress is the position as a whole percentage of the program: 900,000 ms into 3,600,000 ms
     * gives 25. A duration under 1 ms is only logged, which also avoids dividing by zero.
     */
    private void updateSeekBarProgress() {
        try {
            long currentPos = (player.getCurrentPosition());
            if (programDurationMillis >= 1) {
                int progressPercent = (int) ((currentPos * 100) / programDurationMillis);
                progressSeekBar.setProgress(progressPercent);
            } else {
                Log.e(TAG, "totalProgramDurationMilli is: " + programDurationMillis);
            }
        } catch (NullPointerException aE) {
            aE.printStackTrace();
            Log.e(TAG, "NullPointerException in updating seekbar position: " + aE.toString());
        }
    }

    private void updateTimeDisplay(long currentTime) {
        positionTextView.setText(TvUtils.formatTimestamp(currentTime, "HH:mm:ss"));
        updateSeekBarProgress();
    }

    /**
     * Gaining focus resumes playback only while the activity is in the foreground. Each kind of
     * loss pauses, ducking included, and transient gains only record that focus is held. The try
     * blocks keep a player failure from escaping the focus callback.
     */
    private void onAudioFocusChange(int aState) {
        switch (aState) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasAudioFocus = true;
                try {

                    if (isInForeground) {
                        Log.w(TAG, "AUDIOFOCUS_GAIN and activity in foreground, so playing");
                        playPlayer();
                    } else {
                        Log.w(TAG, "AUDIOFOCUS_GAIN but activity not in foreground");
                    }
                } catch (Exception aE) {
                    aE.printStackTrace();
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                hasAudioFocus = false;
                Log.e(TAG, "just AUDIOFOCUS_LOSS 'est. Pausing playe4r");
                try {
                    pausePlayer();
                } catch (Exception aE) {
                    aE.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                hasAudioFocus = false;
                Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT, pausing player");
                try {
                    pausePlayer();
                } catch (Exception aE) {
                    aE.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                hasAudioFocus = false;
                Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, pausing player");
                try {
                    pausePlayer();
                } catch (Exception aE) {
                    aE.printStackTrace();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                hasAudioFocus = true;
                Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                hasAudioFocus = true;
                Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                hasAudioFocus = false;
                Log.e(TAG, "AUDIOFOCUS_REQUEST_FAILED");
                break;
            default:
                break;
        }

    }

    /**
     * Asks the helper for focus with onAudioFocusChange as the listener and records the answer.
     * STATE_READY calls this when playback is wanted and focus is not held.
     */
    private void requestAudioFocus() {
        if (audioFocusHelper.requestFocus(aState -> onAudioFocusChange(aState))) {
            hasAudioFocus = true;
            Log.d(TAG, " Granted AUDIOFOCUS....");
        } else {
            hasAudioFocus = false;
            Log.e(TAG, " Failed to get AUDIOFOCUS...");
        }
    }

    /**
     * Live mode is inferred from the custom seek bar's visibility: showTimeBar sets it for live
     * playback, and hideTimeBar clears it for recordings and past programs.
     */
    private boolean isLiveTv() {
        if (progressSeekBar.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    private void hideTimeBar() {
        totalDurationView.setVisibility(View.GONE);
        positionTextView.setVisibility(View.GONE);
        progressSeekBar.setVisibility(View.GONE);
    }

    private void showTimeBar() {
        totalDurationView.setVisibility(View.VISIBLE);
        positionTextView.setVisibility(View.VISIBLE);
        progressSeekBar.setVisibility(View.VISIBLE);
    }

    /**
     Sets the current playback mode and makes sure a local player exists when playing locally
     *
     @param mode the playback mode, either local or remote
     */
    private void setPlaybackMode(PlaybackMode mode) {
        playbackMode = mode;

        // Local mode needs a player, so one is created if casting or onStop released the last one.
        if (mode == PlaybackMode.LOCAL) {
            if (player == null) {
                initializePlayer();
            }

            if (player.getPlaybackState() != Player.STATE_READY || !player.getPlayWhenReady()) {
                player.getPlaybackState();
            }
        }
    }

    /**
     * Walks the source error's cause chain, so a wrapper around a BehindLiveWindowException still
     * matches.
     */
    private static boolean isBehindLiveWindowError(ExoPlaybackException e) {
        // Only source errors can be caused by falling behind the live window
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        for (Throwable cause = e.getSourceException(); cause != null; cause = cause.getCause()) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
        }
        return false;
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onFullscreenClicked(View v) {
        enterFullscreen();
    }

    private void onExitFullscreenClicked(View v) {
        exitFullscreen();
    }

    /**
     * Returns to portrait with the guide visible and the player card at its resource height. The
     * floating menu is shown again if ControlsVisibilityTask had removed it.
     */
    private void exitFullscreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        epgEmbedLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) playerCard.getLayoutParams();
        cardParams.height = (int) getResources().getDimension(R.dimen.height_player_in_detail_axctivity);
        playerCard.setLayoutParams(cardParams);

        if (downMenu.getVisibility() == View.GONE) {
            downMenu.setVisibility(View.VISIBLE);
        }
        fullscreenButton.setVisibility(View.VISIBLE);
        exitFullscreenButton.setVisibility(View.GONE);
    }

    /**
     Enters to fullscreen
     */
    private void enterFullscreen() {
        // Switches to landscape, hides the guide and stretches the card to its parent; isEpgHidden
        // later reads the hidden guide as fullscreen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        epgEmbedLayout.setVisibility(View.GONE);
        RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) playerCard.getLayoutParams();
        cardParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        playerCard.setLayoutParams(cardParams);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        fullscreenButton.setVisibility(View.GONE);
        exitFullscreenButton.setVisibility(View.VISIBLE);
    }

    /**
     * Applies a controller visibility captured when the task was posted, since the controller may
     * have changed again by the time the task runs 300 ms later. The top bar takes that visibility
     * on every run. The floating menu follows only in fullscreen, where it is removed entirely
     * rather than made invisible.
     */
    class ControlsVisibilityTask implements Runnable {

        int visibility;

        ControlsVisibilityTask(int visibility) {
            this.visibility = visibility;
        }

        @Override
        public void run() {
            topControlsLayout.setVisibility(visibility);
            if (isEpgHidden()) {
                downMenu.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        }
    }


    /**
     * Creates the ExoPlayer with extension renderers when the application enables them, plus a
     * track selector seeded with the saved parameters and the shared bandwidth meter.
     * lastTrackGroups is reset so the new player's first tracks are checked again. playWhenReady
     * comes from autoPlay, which clearResumePosition sets to true and saveResumeState copies from
     * the last player.
     */
    private void initializePlayer() {
        AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        int extensionRendererMode =
                ((DemoApplication) getApplication()).useExtensionRenderers()
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this).setExtensionRendererMode(extensionRendererMode);

        trackSelector = new DefaultTrackSelector(this, adaptiveTrackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);

        lastTrackGroups = null;
        player = new SimpleExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector).setBandwidthMeter(BANDWIDTH_METER).build();
        player.addListener(new PlayerEventListener());
        player.setPlayWhenReady(autoPlay);

        playerView.setPlayer(player);
        playerView.setPlaybackPreparer(this);
    }

    /**
     Handles ui changes and events based on the current playback state
     */
    private class PlayerEventListener implements Player.EventListener {

        /**
         * A live stream that fell behind its window restarts at the live edge: clearing the resume
         * position makes setNewPlayerSource start from the default position. Other errors keep the
         * position, so a retry through preparePlayback resumes there.
         */
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.wtf(TAG, "onPlayerError: " + e.toString());
            if (isBehindLiveWindowError(e)) {
                clearResumePosition();
                setNewPlayerSource();
            } else {
                saveResumeState();
                validatePlayer();
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            validatePlayer();
            if (trackGroups != lastTrackGroups) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToastByResId(R.string.error_unsupported_video);
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToastByResId(R.string.error_unsupported_audio);
                    }
                }
                lastTrackGroups = trackGroups;
            }
        }

        /**
         * Keeps the loading overlay, the isPlaying flag read by the time update thread, audio
         * focus and the picture-in-picture button in step with the player. STATE_READY hides the
         * loading overlay and asks for focus only when playback is wanted; IDLE and ENDED give
         * focus up.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            validatePlayer();

            switch (playbackState) {
                case Player.STATE_IDLE:
                    Log.d(TAG, "Player state: STATE_IDLE");
                    isPlaying = false;
                    audioFocusHelper.abandonFocus();
                    hasAudioFocus = false;
                    break;
                case Player.STATE_BUFFERING:
                    Log.d(TAG, "Player state: STATE_BUFFERING");
                    showLoading();
                    isPlaying = false;
                    break;
                case Player.STATE_READY:

                    if (player != null) {
                        Log.d(TAG, "Player state: STATE_READY.");
                        if (player.getPlayWhenReady() == true) {
                            if (!hasAudioFocus) {
                                Log.d(TAG, "Calling method for requestAudioFocus() AUDIOFOCUS");
                                requestAudioFocus();
                            } else {
                                Log.d(TAG, "We alreadu have AUDIOFOCUS");
                            }
                            if (inPictureInPicture) {
                                // While playing in picture-in-picture, the window offers a pause
                                // button.
                                addPipAction(R.drawable.ic_pause_24dp,
                                        pauseActionTitle, 2, 2);
                            }
                        }
                        hideLoading();
                        // isPlaying follows playWhenReady, so a ready but paused player stops the
                        // live clock.
                        isPlaying = player.getPlayWhenReady();
                    } else {
                        Log.wtf(TAG, "player == null");
                    }
                    break;
                case Player.STATE_ENDED:
                    Log.d(TAG, "Player state: STATE_ENDED");
                    isPlaying = false;
                    // Focus is dropped at the end of a program, before the next program is looked
                    // up, and asked for again when playback is ready.
                    audioFocusHelper.abandonFocus();
                    hasAudioFocus = false;
                    playNextProgram();

                    // After the end, the window offers play instead.
                    if (inPictureInPicture) {
                        addPipAction(R.drawable.ic_play_arrow_24dp,
                                playActionTitle, 1, 1);
                    }

                    break;
                default:
                    break;
            }
        }

        /**
         * A discontinuity while an error is pending saves the position, so a retry resumes near
         * it.
         */
        @Override
        public void onPositionDiscontinuity(int reason) {

            if (player.getPlayerError() != null) {
                saveResumeState();
            }
        }
    }

    /**
     * Turns decoder failures into readable messages for PlayerView's error view; other errors get
     * the generic message. Missing codec info means no decoder could be used, because the decoder
     * query failed, no secure decoder exists for the MIME type, or there is no decoder at all.
     * With codec info present, the named decoder failed to start. The number returned with each
     * message is 0.
     */
    private class PlaybackErrorProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        @SuppressLint("StringFormatInvalid")
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString =
                                    getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }
    //       !    !    !    !    !               PLADYBACK STUFF              !    !    !    !    !    !

    /**
     Releases the player and its resources
     */
    private void releasePlayer() {
        // Saves the track selection and resume position from the live player before releasing it,
        // so the next initializePlayer and setNewPlayerSource continue where this one stopped. The
        // DRM session is released whether or not a player existed.
        if (player != null) {
            saveTrackSelection();
            saveResumeState();
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
        releaseMediaDrm();
    }

    private void releaseMediaDrm() {
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }

    /**
     * Releasing the loader also clears the remembered ad tag and removes the ad overlay, so the
     * next wrapWithImaAds builds a new loader and a new overlay.
     */
    private void releaseImaAds() {
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
            adTagUri = null;
            playerView.getOverlayFrameLayout().removeAllViews();
        }
    }

    private void saveTrackSelection() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    /**
     * Negative content positions are clamped to 0.
     */
    private void saveResumeState() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            resumeWindowIndex = player.getCurrentWindowIndex();
            resumePosition = Math.max(0L, player.getContentPosition());
        }
    }
    //       !    !    !    !    !               MEDIA CASTING STUFF              !    !    !    !    !

    private void clearResumePosition() {
        // A cleared position also turns autoplay back on, so the next player starts as soon as it
        // is ready.
        autoPlay = true;
        // Unset window index and unset time
        resumeWindowIndex = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    private void validatePlayer() {
        if (player == null) {
        }
    }

    /**
     * Util.inferContentType picks the source type from the URI or the override extension; for
     * example, a path ending in .m3u8 gives HLS. DASH and SmoothStreaming load manifests through a
     * data source without the bandwidth meter, while media chunks, HLS and progressive streams use
     * the metered factory built in onCreate. Any other type throws IllegalStateException.
     */
    private MediaSource buildMediaSourceWithExtension(Uri uri, String overrideExtension) {
        int type = Util.inferContentType(uri, overrideExtension);
        // Downloaded stream keys go with the item, so the factory reads only the downloaded tracks.
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setStreamKeys(getOfflineStreamKeys(uri)).build();
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(mediaItem);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(mediaItem);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Returns the content wrapped in an AdsMediaSource that plays the ad tag's ads, reusing one
     * loader and one overlay view until releaseImaAds clears them. Any reflection failure other
     * than a missing class is rethrown unchecked.
     */
    private MediaSource wrapWithImaAds(MediaSource contentMediaSource, Uri adTagUri) {
        try {
            // The IMA extension is optional, so it is loaded by reflection
            Class<?> loaderClass = Class.forName("com.google.android.exoplayer2.ext.ima.ImaAdsLoader");
            if (adsLoader == null) {
                adsLoader = (AdsLoader) loaderClass.asSubclass(AdsLoader.class)
                        .getConstructor(Context.class, Uri.class).newInstance(this, adTagUri);
                // One overlay frame is added per loader, and releaseImaAds removes it with the
                // loader.
                adOverlayView = new FrameLayout(this);
                playerView.getOverlayFrameLayout().addView(adOverlayView);
            }
            // Ad media of the four stream types is built from the same data source factory.
            DefaultMediaSourceFactory adMediaSourceFactory = new DefaultMediaSourceFactory(mediaDataSourceFactory);
            return new AdsMediaSource(contentMediaSource, new DataSpec(adTagUri), adTagUri, adMediaSourceFactory, adsLoader, () -> adOverlayView);
        } catch (ClassNotFoundException aE) {
            return null;
        } catch (Exception aE) {
            throw new RuntimeException(aE);
        }
    }

    /**
     * Gets a data source factory from the application. Passing the shared bandwidth meter lets it
     * report measured throughput; null leaves the factory without one.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((DemoApplication) getApplication()).buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * Stream keys of any downloaded copy of the URI, taken from the application's download helper.
     */
    private List<StreamKey> getOfflineStreamKeys(Uri uri) {
        return ((DemoApplication) getApplication()).getDownloadHelper().getOfflineStreamKeys(uri);
    }

    /**
     * Creates the listener the Cast framework calls as sessions start, resume, fail and end;
     * onResume adds it and onPause removes it. Started and resumed sessions go to
     * applicationConnected, and failures and endings go to endApplication. An ended session also
     * reloads the stream locally.
     */
    private void setupCastListener() {
        Log.d(TAG, "CASTING::: setupCastListener");
        castSessionListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionStarting(CastSession session) {
                Log.d(TAG, "CASTING::: onSessionStarting");
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                applicationConnected(session);
                Log.d(TAG, "CASTING::: onSessionStarted");
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                Log.d(TAG, "CASTING::: onSessionStartFailed calling onApplicationDisconnected");
                endApplication();
            }

            @Override
            public void onSessionEnding(CastSession session) {
                Log.d(TAG, "CASTING::: onSessionEnding");
            }

            @Override
            public void onSessionEnded(CastSession session, int error) {

                Log.d(TAG, "CASTING::: onSessionEnded");
                endApplication();
                Log.d(TAG, "CASTING::: calling setNewPlayerSource");
                setNewPlayerSource();

            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
                Log.d(TAG, "CASTING::: onSessionResuming");
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                applicationConnected(session);
                Log.d(TAG, "CASTING::: onSessionResumed");
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                endApplication();
                Log.d(TAG, "CASTING::: onSessionResumeFailed");
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                Log.d(TAG, "CASTING::: onSessionSuspended");
            }

            // Adopts the new session. When the channel has a stream URL and the local player was
            // playing, playback moves to the receiver: the local player pauses, the item loads
            // remotely from 0, the local player is released and the mode becomes REMOTE, returning
            // without refreshing the menu. A paused local player only switches the mode and leaves
            // loading to the next setNewPlayerSource.
            private void applicationConnected(CastSession session) {
                Log.d(TAG, "CASTING::: onApplicationConnected");
                castSession = session;
                if (currentlyPlaying.getChannelStreamUrl(getBaseContext()) != null) {
                    if (player.getPlayWhenReady()) {
                        Log.d(TAG, "CASTING::: player.getPlayWhenReady() true");
                        player.setPlayWhenReady(false);
                        loadRemoteMedia(0, true);
                        stopLocalPlayerForCasting();
                        setPlaybackMode(PlaybackMode.REMOTE);
                        return;
                    } else {
                        Log.d(TAG, "CASTING::: player.getPlayWhenReady() false");
                        setPlaybackMode(PlaybackMode.REMOTE);
                    }
                }


                invalidateOptionsMenu();

            }

            // setPlaybackMode(LOCAL) recreates the local player if needed, and the menu refresh
            // hides the queue item.
            private void endApplication() {
                Log.d(TAG, "CASTING::: private void onApplicationDisconnected()");
                setPlaybackMode(PlaybackMode.LOCAL);
                playbackMode = PlaybackMode.LOCAL;
                invalidateOptionsMenu();
            }
        };
    }

    private DefaultTrackSelector.Parameters trackSelectorParameters;

    /**
     * Loads the current item on the Cast receiver at position milliseconds, playing at once when
     * autoPlay is true. Without a session or a media client it does nothing. The listener opens
     * the expanded controls screen on the first status update and then removes itself, so each
     * load opens that screen once.
     */
    private void loadRemoteMedia(int position, boolean autoPlay) {
        Log.d(TAG, "CASTING::: loadRemoteMedia()");
        if (castSession == null) {
            return;
        }
        final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated() {
                Log.d(TAG, "CASTING::: onStatusUpdated");
                Intent intent = new Intent(WatchDetailActivity.this, ExpandedControlsActivity.class);
                startActivity(intent);
                remoteMediaClient.removeListener(this);
            }

            @Override
            public void onMetadataUpdated() {
                Log.d(TAG, "CASTING::: onMetadataUpdated");
            }

            @Override
            public void onQueueStatusUpdated() {
                Log.d(TAG, "CASTING::: onQueueStatusUpdated");
            }

            @Override
            public void onPreloadStatusUpdated() {
                Log.d(TAG, "CASTING::: onPreloadStatusUpdated");
            }

            @Override
            public void onSendingRemoteMediaRequest() {
                Log.d(TAG, "CASTING::: onSendingRemoteMediaRequest");
            }

            @Override
            public void onAdBreakStatusUpdated() {
                Log.d(TAG, "CASTING::: onAdBreakStatusUpdated");
            }
        });
        remoteMediaClient.load(buildMediaInfo(), autoPlay, position);
    }

    /**
     * Describes the channel for the receiver. Title and subtitle are the display name for the
     * current type, and the channel logo is the first image. The content URL is the channel's
     * stream URL from TvUtils, sent as buffered video/mp4.
     */
    private MediaInfo buildMediaInfo() {
        Log.d(TAG, "CASTING::: buildMediaInfo");
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, currentlyPlaying.getDisplayName());
        movieMetadata.putString(MediaMetadata.KEY_TITLE, currentlyPlaying.getDisplayName());
        movieMetadata.addImage(new WebImage(Uri.parse(TvUtils.getRadioChannelByKey(getBaseContext(), currentlyPlaying.getChannelId()).getLogoUrl())));
        movieMetadata.addImage(new WebImage(Uri.parse(currentlyPlaying.resolvePlaybackUrl())));
        Log.d(TAG, "CASTING::: Util.getChannel(getBaseContext(), currentlyPlayingStuff.getChannelId()).getUrl(): " + TvUtils.getRadioChannelByKey(getBaseContext(), currentlyPlaying.getChannelId()).getUrl());

        return new MediaInfo.Builder(TvUtils.getRadioChannelByKey(getBaseContext(), currentlyPlaying.getChannelId()).getUrl())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("video/mp4")
                .setMetadata(movieMetadata)
                .build();
    }

    /**
     * Starts a past program from a guide intent: a new guide-program state built from the extras,
     * Cast set-up, a stream request as a non-live program, and date tabs for its channel.
     */
    private void handleEpgIntent(Intent intent) {
        Log.d(TAG, "onEPGProg_selected");
        currentlyPlaying = new PlaybackState();
        currentlyPlaying.setType(PlaybackState.TYPE_EPG_PROGRAM);
        currentlyPlaying.setProgramName(intent.getStringExtra("EXTRA_PROGRAM_NAME"));
        currentlyPlaying.setProgramId(intent.getStringExtra("EXTRA_PROGRAM_ID"));
        currentlyPlaying.setChannelId(intent.getStringExtra("EXTRA_CHANNEL_ID"));
        currentlyPlaying.setChannelName(TvUtils.getRadioChannelByKey(getBaseContext(), intent.getStringExtra("EXTRA_CHANNEL_ID")).getName());
        setupCast();
        requestStreamUrl(currentlyPlaying.getProgramId(), false, currentlyPlaying.getType());
        setupDateTabs(currentlyPlaying.getChannelId());
    }

    private void initPlaybackState() {
    }

    /**
     * Describes what the activity is playing. type picks which URL getCurrentUrl and
     * resolvePlaybackUrl return and which name getDisplayName shows. A guide program uses the
     * guide URL and the program name, live TV uses the channel URL and channel name, and a
     * recording uses the recording URL and recording channel name. On-demand and other types give
     * null for both.
     */
    static class PlaybackState {

        static final int TYPE_EPG_PROGRAM = 1;
        static final int TYPE_TV_IN_APP = 2;
        static final int TYPE_RECORDING = 3;
        static final int TYPE_ON_DEMAND = 4;

        private int type;
        private String channelName;
        private String recordingChannelName;
        private String programName;
        private String channelUrl;
        private String epgUrl;
        private String recordingUrl;
        private String channelId;
        private String programId;

        int getType() {
            return this.type;
        }

        /**
         * Looks up the channel's configured stream URL by id, whatever the type;
         * applicationConnected uses it to decide whether casting can start.
         */
        public String getChannelStreamUrl(Context context) {

            return TvUtils.getRadioChannelByKey(context, getChannelId()).getUrl();
        }

        void setType(int type) {
            this.type = type;
        }

        void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        String getChannelId() {
            return this.channelId;
        }

        void setProgramId(String programId) {
            this.programId = programId;
        }

        String getProgramId() {
            return this.programId;
        }

        public void setChannelName(String channelName) {
            this.channelName = channelName;
        }

        public String getChannelName() {
            return channelName;
        }

        public void setProgramName(String programName) {
            this.programName = programName;
        }

        public String getProgramName() {
            return this.programName;
        }

        public void setRecordingChannelName(String recordingChannelName) {
            this.recordingChannelName = recordingChannelName;
        }

        public String getRecordingChannelName() {
            return this.recordingChannelName;
        }

        public void setChannelUrl(String channelUrl) {
            this.channelUrl = channelUrl;
        }

        public String getChannelUrl() {
            return channelUrl;
        }

        public void setEpgUrl(String epgUrl) {
            this.epgUrl = epgUrl;
        }

        public String getEpgUrl() {
            return epgUrl;
        }

        public void setRecordingUrl(String recordingUrl) {
            this.recordingUrl = recordingUrl;
        }

        public String getRecordingUrl() {
            return recordingUrl;
        }

        public String getDisplayName() {
            if (this.getType() == PlaybackState.TYPE_EPG_PROGRAM) {
                return getProgramName();
            } else if (this.getType() == PlaybackState.TYPE_TV_IN_APP) {
                return getChannelName();
            } else if (this.getType() == PlaybackState.TYPE_RECORDING) {
                return getRecordingChannelName();
            } else {
                return null;
            }
        }

        public String resolvePlaybackUrl() {
            if (this.getType() == PlaybackState.TYPE_EPG_PROGRAM) {
                return getEpgUrl();
            } else if (this.getType() == PlaybackState.TYPE_TV_IN_APP) {
                return getChannelUrl();
            } else if (this.getType() == PlaybackState.TYPE_RECORDING) {
                return getRecordingUrl();
            } else {
                return null;
            }
        }

    }

    public enum PlaybackMode {
        LOCAL, REMOTE
    }

    private Uri adTagUri;
    private ViewGroup adOverlayView;
    /**
     * Shared by every instance. ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain matches
     * the server that sent them.
     */
    private static final CookieManager cookieManager = new CookieManager();
    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Static, so it outlives any one activity instance and is shared by all of them. Most launch
     * paths replace it with a new state, while onEpgItemSelected and parseChannelsEpg change it in
     * place.
     */
    private static PlaybackState currentlyPlaying;
    /**
     * One meter for the whole process, so bandwidth estimates carry across players.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * True between onStart and onStop. It is static, so it reflects whichever instance changed it
     * last.
     */
    static boolean isStarted = false;
    /**
     * Boolean intent extra; true skips all ad set-up, including the interstitial shown on play.
     */
    public static final String subscriptionExtra = "EXTRA_IS_THEIR_A_VALID_SUBSCRIPTION";

    /**
     * Bandwidth-metered factory built in onCreate and used for most media loading.
     */
    private DataSource.Factory mediaDataSourceFactory;

    /** The screen's one request queue, made on first use. */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getBaseContext());
        }
        return requestQueue;
    }

    private void showErrorView() {
        findViewById(R.id.error).setVisibility(View.VISIBLE);
    }

    private void hideErrorView() {
        findViewById(R.id.error).setVisibility(View.GONE);
    }

    /**
     * Asks the server for a playable stream URL for an event id and passes the reply to
     * onStreamResponse or onStreamRequestError. The loading text differs for live channels and
     * past programs. The URL carries the event id, the m3u8 format and the adaptive capability,
     * then the stored PHPSESSID session id. type says which PlaybackState URL the answer fills.
     */
    void requestStreamUrl(String nameOfChannelOrProgramId, boolean isWatchingLiveChannel, int type) {
        Log.d(TAG, "Luve-stream-url: start of streamEvent");
        showLoading();
        if (isWatchingLiveChannel) {
            loadingDescriptionView.setText(R.string.establishing_bw_spectrum);
        } else {
            try {
                loadingDescriptionView.setText(R.string.loading_passed_program);
            } catch (Exception aE) {
                Log.e(TAG, aE.toString());
                aE.printStackTrace();
            }
        }

        String eventId = nameOfChannelOrProgramId;
        Log.d(TAG, "onEPGItemClicked()");
        Log.d(TAG, "programId: " + nameOfChannelOrProgramId);
        String URL = TvUtils.serverUrl(getBaseContext(), "https://streams.example/api/event-timeshift?eventId=") + eventId + "&format=m3u8&capabilities=adaptive";
        // The session id is left out of the log
        Log.d(TAG, "URL_DEVICE_PAIRING X: " + URL);
        URL = URL + "&PHPSESSID=" + TvUtils.getSettingOrDefault(getBaseContext(), "PHPSESSID", "");

        getRequestQueue().add(new StringRequest(Request.Method.GET, URL,
                response -> onStreamResponse(nameOfChannelOrProgramId, isWatchingLiveChannel, type, response), error -> onStreamRequestError(nameOfChannelOrProgramId, isWatchingLiveChannel, type, error)) {
            // No request parameters besides those in the URL.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        });
    }

    /**
     * Ignored unless the activity is started. The error is matched by its text: no connection and
     * timeout show the no-connection message, and other network or Volley errors show the generic
     * network message, each with a retry that repeats the same request. Anything else is only
     * logged, which leaves the loading overlay hidden and no error view shown.
     */
    private void onStreamRequestError(String nameOfChannelOrProgramId, boolean isWatchingLiveChannel, int type, VolleyError error) {
        if (isStarted) {
            Log.d(TAG, "Luve-stream-url: volley exc: " + error.toString());
            Log.e(TAG, "onErrorResponse(VolleyError error) (onEPGItemClicked): + " + error.toString());
            hideLoading();
            if (error.toString().contains("com.android.volley.NoConnectionError")) {
                showErrorView();
                ((TextView) findViewById(R.id.error_desc)).setText(R.string.no_conn);
                errorRetryButton.setOnClickListener(vw -> retryAfterNoConnection(nameOfChannelOrProgramId, isWatchingLiveChannel, type, vw));
            } else if (error.toString().contains("com.android.volley.TimeoutError")) {
                showErrorView();
                ((TextView) findViewById(R.id.error_desc)).setText(R.string.no_conn);
                errorRetryButton.setOnClickListener(vw -> retryAfterTimeout(nameOfChannelOrProgramId, isWatchingLiveChannel, type, vw));
            } else if (error.toString().contains("java.net") || error.toString().contains("com.android.volley")) {
                showErrorView();
                ((TextView) findViewById(R.id.error_desc)).setText(R.string.network_error);
                errorRetryButton.setOnClickListener((View vw) -> retryStreamRequest(nameOfChannelOrProgramId, isWatchingLiveChannel, type, vw));
            } else {
                Log.wtf(TAG, "-");
                Log.wtf(TAG, "Unknown Error!");
                Log.wtf(TAG, "-");
            }
        }
    }

    private void retryStreamRequest(String nameOfChannelOrProgramId, boolean isWatchingLiveChannel, int type, View vw) {
        hideErrorView();
        requestStreamUrl(nameOfChannelOrProgramId, isWatchingLiveChannel, type);
    }

    /**
     * A reply that contains no timeshift stops here, with the loading overlay hidden and nothing
     * played. Otherwise the JSON's url and its nested event, itself JSON held in a string, are
     * read; any missing field raises JSONException and shows the server-data error with a retry.
     * Live channels get the program's clock and duration, and past programs switch to ExoPlayer's
     * time views. The URL is stored under the type passed in, and setNewPlayerSource plays it.
     */
    private void onStreamResponse(String nameOfChannelOrProgramId, boolean isWatchingLiveChannel, int type, String response) {
        hideLoading();
        Log.d(TAG, "Luve-stream-url: Response in onEPGItemClicked onResponse: " + Html.fromHtml(response) + " For event id: " + nameOfChannelOrProgramId);
        if (!response.contains("no timeshift")) {
            Log.d(TAG, "Luve-stream-url: ts exists");
            String url;
            try {
                JSONObject urlAndEventInfo = new JSONObject(response);
                url = urlAndEventInfo.getString("url");
                Log.d(TAG, "onEPGItemClicked-urpl: " + url + " WITH EVENTid: " + nameOfChannelOrProgramId);
                String startTime = urlAndEventInfo.getString("startTime");
                String duration = urlAndEventInfo.getString("duration");
                String eventStringRaw = urlAndEventInfo.getString("event");
                JSONObject eventObj = new JSONObject(eventStringRaw);
                String eventId = eventObj.getString("eventId");
                String title = eventObj.getString("title");
                startTime = eventObj.getString("startTime");
                String endTime = eventObj.getString("endTime");
                duration = eventObj.getString("duration");

                String channelId = eventObj.getString("channel");
                String description = eventObj.getString("description");
                String poster = eventObj.getString("poster");
                String channelName = eventObj.getString("channelName");
                String availability = eventObj.getString("availability");

                Log.d(TAG, "startTime:::: " + startTime);
                Log.d(TAG, "endTime:::: " + endTime);
                Log.d(TAG, "duration:::: " + duration);
                if (isWatchingLiveChannel) {

                    // Same clock format as in startPlayback: the characters from index 11 on are
                    // HH:mm, and seconds are appended.
                    String clock = endTime.substring(11) + ":00";
                    totalDurationView.setText(clock);
                    Log.d(TAG, "startTime: " + startTime);

                    programEndMillis = TvUtils.parseDateTime(endTime);
                    programStartMillis = TvUtils.parseDateTime(startTime);

                    // A program from 20:00 to 21:00 gives 3,600,000 ms, the span the seek bar
                    // covers.
                    programDurationMillis = programEndMillis - programStartMillis;

                    // Time since the program began, used only for logging.
                    int durationSinceProgStartInSec = (int) (System.currentTimeMillis() - programStartMillis) / 1000;
                    Log.d(TAG, "durationSinceProgStartInSec: " + durationSinceProgStartInSec);
                    Log.d(TAG, "durationSinceProgStartInSec in Min: " + (durationSinceProgStartInSec / 60));
                    Log.d(TAG, "durationSinceProgStartInSec in Hr: " + (durationSinceProgStartInSec / 60 / 60));
                    Log.d(TAG, "durationSinceProgStartInSec adjusted: " + (durationSinceProgStartInSec - 265));
                } else {
                    Log.d(TAG, "Luve-stream-url: not plan ls");

                    hideTimeBar();
                    showTimeViews();
                    stopTimeUpdates();

                }

                // The type passed in, not the current state's type, picks the field; a reply to a
                // live request fills channelUrl.
                if (type == PlaybackState.TYPE_EPG_PROGRAM) {
                    currentlyPlaying.setEpgUrl(url);
                } else if (type == PlaybackState.TYPE_TV_IN_APP) {
                    currentlyPlaying.setChannelUrl(url);
                } else if (type == PlaybackState.TYPE_RECORDING) {
                    currentlyPlaying.setRecordingUrl(url);
                }
                setNewPlayerSource();
                Log.d(TAG, "control(url);: " + url);
            } catch (JSONException aE) {
                Log.d(TAG, "Luve-stream-url: jexceptiopn: " + aE.toString());
                Log.e(TAG, "Errro in event stream func: " + aE.toString());
                aE.printStackTrace();
                showErrorView();
                ((TextView) findViewById(R.id.error_desc)).setText(getString(R.string.server_data_issues) + " - " + aE.toString());
                errorRetryButton.setOnClickListener(vw -> retryAfterServerError(nameOfChannelOrProgramId, isWatchingLiveChannel, type, vw));
            }
        }
    }

    private void retryAfterServerError(String nameOfChannelOrProgramId, boolean isWatchingLiveChannel, int type, View vw) {
        hideErrorView();
        requestStreamUrl(nameOfChannelOrProgramId, isWatchingLiveChannel, type);
    }

    private void retryAfterTimeout(String nameOfChannelOrProgramId, boolean isWatchingLiveChannel, int type, View vw) {
        hideErrorView();
        requestStreamUrl(nameOfChannelOrProgramId, isWatchingLiveChannel, type);
    }

    private void retryAfterNoConnection(String nameOfChannelOrProgramId, boolean isWatchingLiveChannel, int type, View vw) {
        hideErrorView();
        requestStreamUrl(nameOfChannelOrProgramId, isWatchingLiveChannel, type);
    }

    /**
     * Reads a guide reply whose channels field holds JSON text mapping each channel id to an array
     * of programs. The first pass only logs each value and tries to parse it with its first and
     * last characters removed, discarding both the result and any error. In the second pass, a
     * channel with exactly one program makes that program the live item: its id and title go into
     * PlaybackState, the live clock restarts and its stream URL is requested; any other count is
     * only logged. A JSONException outside the per-channel first pass ends parsing and is logged.
     */
    private void parseChannelsEpg(String EPG, String id) {

        if (TvUtils.isMainThread()) {

            Log.wtf(TAG, "Run this on wORKER THREAD");
        }

        JSONObject result;
        try {
            result = new JSONObject(EPG);
            String channels = result.getString("channels");
            Log.d(TAG, "channels::: " + channels);

            JSONObject allChannels = new JSONObject(channels);

            Iterator<String> allChannelsIterator = allChannels.keys();
            while (allChannelsIterator.hasNext()) {
                String channelID = allChannelsIterator.next();
                Log.d(TAG, " channelID: " + channelID);
                try {
                    Object value = allChannels.get(channelID);
                    Log.d(TAG, " value: " + value);
                    String stripped = value.toString().substring(1, value.toString().length() - 1);
                    Log.d(TAG, "Stripped: " + stripped);
                    new JSONObject(stripped);
                } catch (JSONException aE) {
                    Log.e(TAG, aE.toString());
                    aE.printStackTrace();
                }
            }

            Iterator<String> allChannelsIt = allChannels.keys();

            while (allChannelsIt.hasNext()) {

                String id1 = allChannelsIt.next();
                Log.d(TAG, " channelID: " + id1);

                // get a channel epg array
                JSONArray channelsArray = allChannels.getJSONArray(id1);
                if (channelsArray == null) {
                    Log.e(TAG, "Cannot find EPG for " + id1 + ". channelsArray == null");
                } else if (channelsArray.length() == 0) {
                    Log.e(TAG, "Cannot find EPG for " + id1 + ". channelsArray.length() == 0");
                } else {

                    if (channelsArray.length() != 1) {
                        Log.e(TAG, "-");
                        Log.e(TAG, "How can you get such??: " + channelsArray.length());
                        Log.e(TAG, "-");
                    }
                    Log.d(TAG, "xxx: " + channelsArray.getJSONObject(0));
                    ArrayList<EpgEvent> programsForThisChannel = new ArrayList<>();
                    Log.d(TAG, "Getting programs for: " + id1);

                    for (int index = 0; index < channelsArray.length(); index++) {

                        JSONObject programObj = channelsArray.getJSONObject(index);

                        String eventId = programObj.getString("eventId");
                        String title = programObj.getString("title");
                        String startTime = programObj.getString("startTime");
                        String programEnd = programObj.getString("endTime");
                        String duration = programObj.getString("duration");
                        String rule = "";
                        String availability = "";
                        String genres = "";
                        String score = "";
                        String poster = "";
                        String backdrop = "";
                        // Optional fields stay empty strings when they are absent.
                        try {
                            rule = programObj.getString("rule");
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        try {
                            availability = programObj.getString("availability");
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        try {
                            genres = programObj.getString("genres");
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        try {
                            score = programObj.getString("score");
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        try {
                            poster = programObj.getString("poster");
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        try {
                            backdrop = programObj.getString("backdrop");
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }

                        EpgEvent program = new EpgEvent(eventId, title, TvUtils.parseDateTime(startTime),
                                TvUtils.parseDateTime(programEnd), duration, rule, availability, "",
                                genres, score, poster, backdrop);

                        programsForThisChannel.add(program);
                        Log.d(TAG, "Got a program called: " + program.getTitle());
                    }

                    if (programsForThisChannel.size() == 1) {
                        currentlyPlaying.setType(PlaybackState.TYPE_TV_IN_APP);
                        currentlyPlaying.setProgramId(programsForThisChannel.get(0).getId());
                        currentlyPlaying.setProgramName(programsForThisChannel.get(0).getTitle());
                        hideTimeViews();
                        showTimeBar();
                        startTimeUpdates();
                        requestStreamUrl(programsForThisChannel.get(0).getId(), true, PlaybackState.TYPE_TV_IN_APP);
                    } else {
                        Log.wtf(TAG, "programsForThisChannel cannot have size of: " + programsForThisChannel.size());
                    }
                }
            }
        } catch (JSONException aE) {
            aE.printStackTrace();

            Log.d(TAG, "Got json error & fetchOnLineContentAfterwards is false so showing error");
            Log.wtf(TAG, "-");
            Log.wtf(TAG, "Error: " + aE.toString());
            Log.wtf(TAG, "Response: " + EPG);
            Log.wtf(TAG, "-");

        }
    }

    /**
     * Requests the guide for one channel with duration=0 and the stored session id. A reply whose
     * first 32 characters contain not logged starts a background login that repeats this fetch,
     * and any other reply is parsed. The length check keeps substring(0, 32) inside the string.
     */
    private void fetchEpg(String targetChannelId) {
        String URL = TvUtils.serverUrl(getBaseContext(), "https://streams.example/api/epg?duration=0&channels=") + targetChannelId + "&PHPSESSID=" + TvUtils.getSettingOrDefault(getBaseContext(), "PHPSESSID", "");
        getRequestQueue().add(new StringRequest(Request.Method.GET, URL,
                resp -> {
                    if (resp.length() >= 33 && resp.substring(0, 32).contains("not logged")) {
                        Log.e(TAG, "User is NOT logged In. Silently logging user in!");
                        new Thread(() -> loginAndFetch(targetChannelId)).start();
                    } else {
                        parseChannelsEpg(resp, targetChannelId);
                    }
                }, error -> handleVolleyError(targetChannelId, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        });
    }

    /**
     * Shows the network error view with a retry that repeats the guide fetch for the same channel.
     */
    private void handleVolleyError(String targetChannelId, VolleyError error) {
        showErrorView();
        ((TextView) findViewById(R.id.error_desc)).setText(R.string.network_error);
        errorRetryButton.setOnClickListener(vw -> {
            hideErrorView();
            fetchEpg(targetChannelId);
        });
    }

    /**
     * Runs on a background thread that fetchEpg starts, and TvUtils.loginUser returns its result
     * directly. Stored credentials are used, with built-in defaults when none are saved. Success
     * stores the new session id and fetches the guide again; failure shows a toast on the UI
     * thread.
     */
    private void loginAndFetch(String targetChannelId) {
        String username = TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_LOGIN_EMAIL", "viewer@mail.example");
        String password = TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_LOGIN_PASSWORD", "PASSWORD_PLACEHOLDER");

        com.tv.model.PlaybackState auth = TvUtils.loginUser(getBaseContext(), username, password);
        if (auth.isLoggedIn()) {
            TvUtils.saveSetting(getBaseContext(), "PHPSESSID", auth.getSessionId());
            fetchEpg(targetChannelId);
        } else {
            runOnUiThread(() -> showAuthFailure());
        }
    }

    private void showAuthFailure() {
        Toasty.error(getBaseContext(), getString(R.string.failed_auth_with_server), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the channel guide screen for live TV, guide programs and recordings alike, passing the
     * channel id, the name and the type tv; a null channel id throws. Other playback types get an
     * error toast.
     */
    private void onEpgClicked(View vw) {
        Intent epgIntent;
        if (currentlyPlaying.getType() == PlaybackState.TYPE_TV_IN_APP) {
            if (currentlyPlaying.getChannelId() == null) {
                throw new RuntimeException("Must not be null");
            }
            epgIntent = new Intent(getBaseContext(), ChannelEPGActivity.class);
        } else if (currentlyPlaying.getType() == PlaybackState.TYPE_EPG_PROGRAM) {
            if (currentlyPlaying.getChannelId() == null) {
                throw new RuntimeException("Must not be null");
            }
            epgIntent = new Intent(getBaseContext(), ChannelEPGActivity.class);
        } else if (currentlyPlaying.getType() == PlaybackState.TYPE_RECORDING) {
            if (currentlyPlaying.getChannelId() == null) {
                throw new RuntimeException("Must not be null");
            }
            epgIntent = new Intent(getBaseContext(), ChannelEPGActivity.class);
        } else {
            Toasty.error(getBaseContext(), getString(R.string.some_with_went_wrong), Toast.LENGTH_SHORT).show();
            return;
        }
        epgIntent.putExtra("EXTRA_CHANNEL_ID", currentlyPlaying.getChannelId());
        epgIntent.putExtra("EXTRA_CHANNEL_NAME", currentlyPlaying.getChannelName());
        epgIntent.putExtra("EXTRA_CHANNEL_TYPE", "tv");
        startActivity(epgIntent);
    }

    private void showToast(String string) {
        Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG).show();
    }

    private void showToastByResId(int stringId) {
        showToast(getString(stringId));
    }

    /**
     * onActivityResult checks request code 121 for the chosen channel, and EXTRA_CALLER tells the
     * switcher which screen asked.
     */
    private void onChangeChannelClicked(View vw) {

        Intent switchChannelIntent = new Intent(getBaseContext(), TvSwitchActivity.class);
        switchChannelIntent.putExtra(TvSwitchActivity.EXTRA_CALLER, WatchDetailActivity.class.getSimpleName());
        startActivityForResult(switchChannelIntent, 121);

    }

    /**
     * Recording needs a program id, which only live TV and guide playback carry; other types get
     * an explanatory dialog.
     */
    private void onRecordClicked(View vw) {
        if (
                currentlyPlaying.getType() == PlaybackState.TYPE_TV_IN_APP
                        || currentlyPlaying.getType() == PlaybackState.TYPE_EPG_PROGRAM) {
            recordProgram(currentlyPlaying.getProgramId());
        } else {
            new MaterialDialog.Builder(WatchDetailActivity.this)
                    .content(R.string.must_be_watching_a_live_channel_or_epg_program)
                    .positiveText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .cancelable(true)
                    .show();
        }
    }

    /**
     * Shows a recording toast, then either a dialog for a missing event id or a record request to
     * the server with the stored session id. onRecordResponse handles the reply and
     * showRecordError handles failures; its retry calls this method again.
     */
    private void recordProgram(String eventId) {

        Toasty.info(getBaseContext(), getString(R.string.recording), Toast.LENGTH_SHORT).show();

        if (eventId == null) {
            new MaterialDialog.Builder(WatchDetailActivity.this)
                    .title(getString(R.string.ops))
                    .content(R.string.invalid_program)
                    .positiveText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .cancelable(true)
                    .show();
        } else {
            String URL = TvUtils.serverUrl(getBaseContext(), "https://streams.example/api/record-event?eventId=") + eventId + "&PHPSESSID=" + TvUtils.getSettingOrDefault(getBaseContext(), "PHPSESSID", "");

            getRequestQueue().add(new StringRequest(Request.Method.GET, URL,
                    response -> onRecordResponse(eventId, response), error -> showRecordError(eventId, error)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }

            });
        }
    }

    /**
     * Chooses the dialog text from the error's text. No connection and timeout are matched by
     * prefix, then errors that name neither java.net nor Volley, which show the raw error, and
     * last the generic network message. Every dialog offers a retry that resends the same event
     * id, plus a close button.
     */
    private void showRecordError(String eventId, VolleyError error) {
        Log.e(TAG, "Failed to record propgram: + " + error.toString());
        Toasty.error(getBaseContext(), getString(R.string.cannot_record_error), Toast.LENGTH_LONG).show();
        Log.e(TAG, "[fetchTVsProgramsOnline()] fetching TVs responded with erro: " + error.toString());

        MaterialDialog.SingleButtonCallback retryCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                recordProgram(eventId);
            }
        };
        MaterialDialog.Builder builder;
        if (error.toString().startsWith("com.android.volley.NoConnectionError")) {
            builder = new MaterialDialog.Builder(WatchDetailActivity.this)
                    .title(getString(R.string.error_failed_record))
                    .content(R.string.no_conn_rec_failure)
                    .positiveText(R.string.retry)
                    .onPositive(retryCallback)
                    .negativeText(R.string.close);
        } else if (error.toString().startsWith("com.android.volley.TimeoutError")) {
            builder = new MaterialDialog.Builder(WatchDetailActivity.this)
                    .title(getString(R.string.error_failed_record))
                    .content(R.string.network_timeout_rec_failed)
                    .positiveText(R.string.retry)
                    .onPositive(retryCallback)
                    .negativeText(R.string.close);
        } else if (!error.toString().contains("java.net") && !error.toString().contains("com.android.volley")) {
            String errorStr = getString(R.string.unexpected_network_error) + ": " + error.toString();
            builder = new MaterialDialog.Builder(WatchDetailActivity.this)
                    .title(getString(R.string.error_failed_record))
                    .content(errorStr)
                    .positiveText(R.string.retry)
                    .onPositive(retryCallback)
                    .negativeText(R.string.close);
        } else {
            builder = new MaterialDialog.Builder(WatchDetailActivity.this)
                    .title(getString(R.string.error_failed_record))
                    .content(R.string.network_error)
                    .positiveText(R.string.retry)
                    .onPositive(retryCallback)
                    .negativeText(R.string.close);
        }
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .show();
    }

    /**
     * A status of 1 means the program was recorded. Otherwise the error field picks the message:
     * already created is informational, no space and bad event get their own dialogs, and anything
     * else shows the raw response. A reply that is not JSON, or lacks status, or on failure lacks
     * error, shows the server-data dialog, whose retry sends the request again.
     */
    private void onRecordResponse(String eventId, String response) {
        Log.d(TAG, "Response in epg onResponse: " + Html.fromHtml(response));
        JSONObject responseJson;
        try {
            responseJson = new JSONObject(response);

            if (responseJson.getString("status").equals("1")) {
                Toasty.success(getBaseContext(), getString(R.string.program_recorded), Toast.LENGTH_LONG).show();
            } else {
                if (responseJson.getString("error").equals("already created")) {
                    Toasty.info(getBaseContext(), getString(R.string.program_already_recorded), Toast.LENGTH_LONG).show();
                } else if (responseJson.getString("error").equals("no space")) {
                    Log.e(TAG, "Unknown record error: " + responseJson.getString("error"));
                    String errorStr = getString(R.string.no_recording_space);
                    new MaterialDialog.Builder(WatchDetailActivity.this)
                            .title(getString(R.string.error))
                            .content(errorStr)
                            .positiveText(R.string.close)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .cancelable(true)
                            .show();
                } else if (responseJson.getString("error").equals("bad event")) {
                    Log.e(TAG, "Unknown record error: " + responseJson.getString("error"));
                    String errorStr = getString(R.string.program_does_not_exist);
                    new MaterialDialog.Builder(WatchDetailActivity.this)
                            .title(getString(R.string.error))
                            .content(errorStr)
                            .positiveText(R.string.close)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .cancelable(true)
                            .show();
                } else {
                    Log.e(TAG, "Unknown record error: " + responseJson.getString("error"));
                    String errorStr = getString(R.string.cannot_record_error) + " " + response;
                    new MaterialDialog.Builder(WatchDetailActivity.this)
                            .title(getString(R.string.error))
                            .content(errorStr)
                            .positiveText(R.string.close)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .cancelable(true)
                            .show();
                }
            }
        } catch (JSONException aE) {
            Log.wtf(TAG, "-");
            Log.wtf(TAG, "Error epg: " + aE.toString());
            Log.wtf(TAG, "-");
            String errorStr = getString(R.string.server_data_issues) + " - " + aE.toString();
            new MaterialDialog.Builder(WatchDetailActivity.this)
                    .title(getString(R.string.error))
                    .content(errorStr)
                    .positiveText(R.string.retry)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            recordProgram(eventId);
                        }
                    })
                    .cancelable(true)
                    .show();
        }
    }
}
