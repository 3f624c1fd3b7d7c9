/*
 * Gates startup, then runs the main screen. Startup goes to the intro on first run, to an error
 * exit when the channel database cannot open, to setup when nothing is saved, or to the full
 * screen: a tabbed pager of TV, radio and video fragments, a sliding radio player panel and
 * interstitial ads. Radio playback lives in RadioService. The activity sends it commands as
 * started intents and also binds to it, so the two exchange numbered Message codes through
 * serviceMessenger and the IncomingHandler behind clientMessenger. The binding is requested in
 * onStart and playRadioChannel and released in onStop, onDestroy and the stop menu action, with
 * bindRequested and the static mIsBound tracking its state. The playlist, logout and per-channel
 * ads all go through one lazily built Volley queue, and subscription status from
 * SubscriptionHelper decides whether interstitials are set up at all.
 */
package com.tv.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceActivity;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tv.adapter.AdsAdapter;
import com.tv.adapter.ContentPagerAdapter;
import com.tv.billing.SubscriptionHelper;
import com.tv.billing.client.BillingHelper;
import com.tv.billing.client.BillingListener;
import com.tv.billing.dialog.PurchaseDialog;
import com.tv.database.DownloadsDatabase;
import com.tv.database.TvDatabase;
import com.tv.epg.RadioListFragment;
import com.tv.epg.TvListFragment;
import com.tv.epg.VideoCategoriesFragment;
import com.tv.model.AdItem;
import com.tv.model.ChannelEvent;
import com.tv.model.PlaybackState;
import com.tv.model.RadioChannel;
import com.tv.service.RadioService;
import com.tv.util.DemoApplication;
import com.tv.util.DownloadHelper;
import com.tv.util.Limits;
import com.tv.util.TvUtils;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.InfiniteScrollAdapter;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements RadioListFragment.RadioListener,
        TvListFragment.OnChannelActionListener,
        VideoCategoriesFragment.OnCategoryInteractionListener,BillingListener {

    private static final String TAG = "MainActivity";
    RelativeLayout visualizerContainer;
    private ImageView playButton;
    BottomNavigationView bottomNavigation;
    private ContentPagerAdapter pagerAdapter;
    private CastContext castContext;
    private TabLayout tabs;

    private ViewPager viewPager;
    private InterstitialAd interstitialAd;

    private PurchaseDialog adsHelper;
    private BillingHelper billingManager;
    private DiscreteScrollView adsView;
    private MaterialDialog progressDialog;
    com.google.android.exoplayer2.offline.DownloadManager downloadManager;
    private DownloadHelper downloadHelper;
    private InfiniteScrollAdapter adsAdapter;
    /**
     * The ad auto-scroll thread that is currently allowed to run. autoScrollAds replaces it, and a
     * running loop exits once it no longer matches this field. It is volatile so the worker thread
     * sees a replacement written from the main thread.
     */
    private volatile Thread adsScroller;
    private RequestQueue requestQueue;
    private SlidingUpPanelLayout slidingLayout;
    RelativeLayout radioProgramControls;
    private AppCompatSeekBar progressSeekBar;

    public RelativeLayout expandedTitleContainer;
    public TextView currentRadioTitle;
    public TextView currentRadioDetail;

    public TextView currentRadioTitleBig;
    public TextView currentRadioDetailBig;

    public ImageView pauseButton;
    public RelativeLayout sliderTop;
    /**
     * These three hold the item waiting for an interstitial to close. onAdClosed uses pendingType
     * to choose which one to open.
     */
    RadioChannel pendingChannel;
    ChannelEvent pendingTvItem;
    ChannelEvent pendingEpgItem;
    public ImageView moreButton;
    public ImageView topPanelPlay;
    public ImageView topPanelPause;
    public ImageView currentRadioImage;
    private SubscriptionHelper subscriptionManager;
    public ImageView waveView;
    public RelativeLayout moreContainer;
    public ProgressBar topPanelProgress;
    TextView adsHeading;
    TextView positionText;
    TextView durationText;
    RelativeLayout relativeContainerRadioControls;
    public RelativeLayout relPanelLayoutControls;

    /**
     * Handed to the service as replyTo when registering and unregistering, so replies from
     * RadioService run in IncomingHandler on the thread that built this activity.
     */
    private final Messenger clientMessenger = new Messenger(new IncomingHandler());

    /**
     * Static, so the messenger and the bound flag are shared by every MainActivity instance.
     * sendToService is static too and reads only these, not any instance state.
     */
    private static Messenger serviceMessenger;
    private static boolean mIsBound;
    /**
     * True only after bindService has returned true and before unbindRadioService has run. It
     * stops a second bind and stops an unbind of a connection that was never made.
     */
    private boolean bindRequested;
    int selectedPosition = 0;
    boolean visible = true;
    /**
     * Set in onDestroy. The ad auto-scroll loop checks it on every pass and stops once it is true.
     */
    boolean destroyed = false;
    /**
     * Overwritten in initViews with the panel height read back after it has been set to 0 dp.
     */
    int collapsedHeight = 204;
    long lastTimestamp = 0L;
    long interval = 5000L;
    /**
     * Stays -1 until a selection is deferred behind an ad. It then holds TYPE_TV, TYPE_RADIO or
     * TYPE_EPG, which onAdClosed matches to pick the action.
     */
    int pendingType = -1;

    int TYPE_TV = 1;
    int TYPE_RADIO = 2;
    int TYPE_EPG = 3;
    /**
     * Flips on every selection made while an interstitial is loaded. It starts false, so the first
     * such selection opens at once and the second shows the ad.
     */
    boolean adToggle = false;

    /**
     * Only the last startup path builds views and fields. Every other member that touches views
     * assumes onCreate went down that path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Boolean.valueOf is true only for the text true, ignoring case. A missing setting
        // defaults to true and opens the intro, while any other stored value skips it.
        boolean freshInstallation = Boolean.valueOf(TvUtils.getSettingOrDefault(getBaseContext(),"SETTING_KEY_SHOW_INTRO_ACTIVITY","true"));

        if(freshInstallation){
            Log.d(TAG, "It's first time opening the App. Loading Intro!");

            openIntroActivity();

        }else{

            // The literal comparison is always true, so this negated test is always false. The
            // saved phone number is never read, and control always goes on to the database check.
            if(!"primary".equals("primary") &&
                    TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_USER_PHONE_NUMBER","").equals("")){
                openLoginActivity();
            }else {
                TvDatabase tvDatabase = new TvDatabase(getBaseContext());
                // Any non-zero result from open counts as failure: a long error toast is shown and
                // the activity finishes without setting a layout.
                if (tvDatabase.open() != 0) {
                    Toasty.error(getBaseContext(),
                            getString(R.string.init_set_failed),
                            Toast.LENGTH_LONG)
                            .show();
                    finish();
                } else {
                    // The database is closed right after this one query. onChannelsResponse later
                    // opens its own instance to write channels.
                    boolean hasSavedChannels = tvDatabase.hasSavedConfig(getBaseContext());
                    tvDatabase.close();
                    Log.d(TAG, "isThereAnyStoredTvisThereAnyStoredTv: "+hasSavedChannels);

                    if (hasSavedChannels) {
                        // Queued before the layout is set. The response arrives later and only
                        // rewrites the stored channels.
                        fetchPlaylist();
                        setContentView(R.layout.activity_main);
                        initViews();

                        // resumeDownloads dereferences downloadManager, so this assignment must
                        // come before it.
                        downloadManager = ((DemoApplication) getApplication()).getDownloadManager();
                        resumeDownloads();

                        castContext = CastContext.getSharedInstance(this);

                        subscriptionManager = new SubscriptionHelper(this);
                        billingManager = new BillingHelper(this, subscriptionManager.getBillingKey());

                        // The early return skips all interstitial setup and leaves interstitialAd
                        // null. Each selection callback calls isSubscribed before it touches
                        // interstitialAd.
                        if(isSubscribed()){
                            // hide ads
                            return;
                        }

                        // Interstitial ad shown on every other selection when loaded
                        MobileAds.initialize(this, TvUtils.adAppId);
                        interstitialAd = new InterstitialAd(this);
                        interstitialAd.setAdUnitId(TvUtils.adUnitIdAlt);
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                        // On close, the deferred item is opened according to pendingType. A new ad
                        // is then requested, so isLoaded can turn true again for a later
                        // selection.
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                if(pendingType == TYPE_TV) {
                                    openWatchDetail(pendingTvItem);
                                }else if(pendingType == TYPE_RADIO){
                                    playRadioChannel(pendingChannel);
                                }else if(pendingType == TYPE_EPG){
                                    openEpgActivity(pendingEpgItem);
                                }
                                interstitialAd.loadAd(new AdRequest.Builder().build());

                            }
                        });



                    } else {
                        // The activity finishes after launching setup, so it is not left in the
                        // back stack without a layout.
                        openSettingUpActivity();
                        finish();
                    }
                }
            }

        }
    }

    /**
     * Asks the shared DownloadManager to resume when the downloads database holds at least one
     * incomplete row. With a null or empty cursor it only logs a warning. The cursor and the
     * database are closed on both paths.
     */
    private void resumeDownloads() {
        DownloadsDatabase downloadsDatabase = new DownloadsDatabase(getBaseContext());
        downloadsDatabase.open();
        Cursor c = downloadsDatabase.getIncompleteDownloads();
        if(c != null && c.getCount() > 0){
            downloadManager.resumeDownloads();

        }else{
            Log.w(TAG, "DOWNLOADS_LAYER: no downloads to resume");
        }
        if (c != null) {
            c.close();
        }
        downloadsDatabase.close();

    }

    /**
     * Starts the login screen and finishes this activity, which removes it from the back stack.
     */
    private void openLoginActivity() {
        Intent i = new Intent(getBaseContext(), LoginRegisterActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Callbacks for the RadioService binding requested in bindRadioService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            serviceMessenger = new Messenger(service);
            try {
                // Code 1 carries replyTo, which gives the service a messenger to answer on. Code 3
                // follows with the hashCode of this connection object in arg1.
                Message m = Message.obtain(null, 1);
                m.replyTo = clientMessenger;
                serviceMessenger.send(m);
                m = Message.obtain(null, 3, this.hashCode(), 0);
                serviceMessenger.send(m);
            } catch (RemoteException ignored) {}
            // mIsBound must be true before sendToService runs, because sendToService drops
            // messages while the flag is false. A RemoteException above is ignored, and the flag
            // is still set.
            mIsBound = true;
            sendToService(Message.obtain(null, 13, 0, 0));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            // Clearing the messenger and the flag makes later sendToService calls log and drop.
            // The seek controls are hidden; only a case 12 message from the service shows them
            // again.
            serviceMessenger = null;
            mIsBound = false;
            if(relativeContainerRadioControls.getVisibility()!= View.GONE){
                relativeContainerRadioControls.setVisibility(View.GONE);
            }
        }
    };

    void setupPlayer(){}

    /**
     * Looks up every view the activity uses and wires its listeners. It is called once, from
     * onCreate, right after setContentView. The click handlers, the panel listener and
     * IncomingHandler all rely on the fields set here.
     */
    private void initViews(){

        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        // The comparison is always true, so the bottom navigation is hidden and the else branch
        // that would attach navigationListener is not reached. Page changes come from the pager
        // and the tabs.
        if("primary".equals("primary")) {
            bottomNavigation.setVisibility(View.GONE);
        }else{
            bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        }

        radioProgramControls = (RelativeLayout)findViewById(R.id.radio_prog_controls_);
        radioProgramControls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "relativePannelLayoutControls taped");
            }
        });

        visualizerContainer = (RelativeLayout)findViewById(R.id.visualizer_container);
        visualizerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "visualizer_container taped");
            }
        });

        relativeContainerRadioControls = (RelativeLayout)findViewById(R.id.rel_eadio_conttrols_container);
        // Stays hidden until IncomingHandler receives a case 12 message saying seek progress is
        // available.
        relativeContainerRadioControls.setVisibility(View.GONE);

        positionText = (TextView) findViewById(R.id.txt_position);
        durationText = (TextView) findViewById(R.id.txt_duration);

        progressSeekBar = (AppCompatSeekBar) findViewById(R.id.progress_seekbar);
        progressSeekBar.setProgress(0);
        // A seek is sent only when the finger lifts. Code 19 carries the final progress in arg1,
        // so one drag produces one message rather than one per step.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendToService(Message.obtain(null, 19, seekBar.getProgress(), 0));
            }
        });


        // The ad carousel and its heading start hidden. showAds reveals them and hideAds hides
        // them again.
        adsView = (DiscreteScrollView) findViewById(R.id.ads);
        adsView.setVisibility(View.GONE);
        adsHeading = (TextView) findViewById(R.id.ads_heading);
        adsHeading.setVisibility(View.GONE);

        moreContainer = (RelativeLayout) findViewById(R.id.container_more_btn);
        // Starts fully transparent. The panel slide listener raises its alpha with the slide
        // offset.
        moreContainer.setAlpha(0f);

        waveView = (ImageView) findViewById(R.id.sv_wave);

        // A single progress dialog: requestLogout replaces its content and shows it, and
        // hideProgress hides it after ads load. It is not cancelable, so back cannot dismiss it
        // mid-request.
        progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.wait)
                .progress(true, 0)
                .build();
        progressDialog.setCancelable(false);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TvUtils.getRadioChannelByKey(this, getString(R.string.app_name));
        pagerAdapter = new ContentPagerAdapter(getSupportFragmentManager());


        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        // Two offscreen pages on each side keep the neighbouring fragments alive while the user
        // pages between them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
        viewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                    @Override
                    public void onPageSelected(int position) {
                        // Keeps the tab strip in step whenever the pager changes page, whether by
                        // swipe or by setCurrentItem.
                        TabLayout.Tab tab = tabs.getTabAt(position);
                        if (tab != null) {
                            tab.select();
                        }
                    }
                    @Override
                    public void onPageScrollStateChanged(int state) {}
                });




        float tabSize = 14;
        float tabTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabSize, getResources().getDisplayMetrics());

        // Check if intent asks to show the radio fragment

        if(getIntent().getAction() != null && getIntent().getBooleanExtra("EXTRA_SHOW_RADIO_FRAGMENT", false)){
            // Reached only when the launch intent has an action and asks for the radio page. Page
            // 1 holds the radio list. Code 13 goes to the service, but sendToService drops it
            // unless mIsBound is already set, because onStart binds after onCreate.
            Log.d(TAG, "ACTION_SHOW_RADIO_FRAGMENT is true");

            viewPager.setCurrentItem(1, true);
            sendToService(Message.obtain(null, 13, 0, 0));

        }else if(getIntent() != null &&
                getIntent().getBooleanExtra("EXTRA_PLAY_SCHEDULED_RECORDED_PROGRAM", false)){
            // A scheduled recording to play also opens page 1, but nothing is sent to the service.
            Log.d(TAG, "epg-d2: EXTRA_PLAY_SCHEDULED_RECORDED_PROGRAM is set");
            viewPager.setCurrentItem(1, true);

        }else{

            Log.d(TAG, "epg-d2: ACTION_SHOW_RADIO_FRAGMENT is false");
        }

        // These are for when the radio panel is collapsed
        currentRadioImage = (ImageView) findViewById(R.id.img_current_radio);
        currentRadioTitle = (TextView) findViewById(R.id.title_current_radio);
        currentRadioDetail = (TextView) findViewById(R.id.detail_current_radio);

        // these 2 are for when radio panel is expanded
        currentRadioTitleBig = (TextView) findViewById(R.id.title_current_radio_big);
        currentRadioDetailBig = (TextView) findViewById(R.id.detail_current_radio_big);

        topPanelPlay = (ImageView) findViewById(R.id.btn_top_panel_play);
        // Each top-panel button swaps the visibility of both buttons before sending its command,
        // so the panel reacts at once. updatePlayPauseButtons later sets them from the playing
        // state the service reports.
        topPanelPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topPanelPlay.setVisibility(View.INVISIBLE);
                topPanelPause.setVisibility(View.VISIBLE);
                playOrResume();
            }
        });

        topPanelPause = (ImageView) findViewById(R.id.btn_top_panel_pause);
        topPanelPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topPanelPlay.setVisibility(View.VISIBLE);
                topPanelPause.setVisibility(View.INVISIBLE);
                pausePlayback();
            }
        });

        // Set both the play and pause button to hidden.
        topPanelPlay.setVisibility(View.GONE);
        // Both stay gone until a click or updatePlayPauseButtons makes one of them visible.
        topPanelPause.setVisibility(View.GONE);

        topPanelProgress = (ProgressBar) findViewById(R.id.prog_bar_top_panel);
        topPanelProgress.setVisibility(View.GONE);


        currentRadioTitle = (TextView) findViewById(R.id.title_current_radio);
        currentRadioDetail = (TextView) findViewById(R.id.detail_current_radio);
        moreButton = (ImageView) findViewById(R.id.btn_more_xy);

        moreContainer.setAlpha(0f);

        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The popup is rebuilt on every tap, using a themed wrapper around the base
                // context. Each item acts on the radio fragment at page 1 and its currentChannel.
                ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getBaseContext(), R.style.popupMenuStyle);
                PopupMenu popup = new PopupMenu(contextThemeWrapper, moreButton);
                popup.getMenuInflater().inflate(R.menu.menu_panel, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        RadioListFragment radioFragment = (RadioListFragment) pagerAdapter.getFragment(1);
                        if (item.getItemId() == R.id.record) {
                            // Recording needs both a current channel and its recording data.
                            // Without either, a short error toast is shown instead.
                            if(radioFragment.currentChannel != null && radioFragment.currentChannel.getRecordingData() != null){
                                TvUtils.startRecording(MainActivity.this, radioFragment.currentChannel.getRecordingData());
                            }else{
                                Toasty.error(getBaseContext(),
                                        getString(R.string.no_prog_to_rec),
                                        Toast.LENGTH_SHORT).show();
                            }


                        } else if (item.getItemId() == R.id.program_guide) {

                            // With a loaded EPG, the fragment opens it for the channel's type.
                            // Without one, code 14 goes to the service, and any reply is handled
                            // in IncomingHandler.
                            if(radioFragment.currentChannel != null && radioFragment.currentChannel.getEpg() != null) {

                                radioFragment.openEpg(radioFragment.currentChannel.getType());

                                Log.d(TAG, "yyyyP: Showing epg");
                            }else{
                                Log.d(TAG, "yyyyP: Calling askServiceAnyAvailableChannelInfo");
                                requestChannelInfo();
                            }

                        } else if (item.getItemId() == R.id.stop) {

                            // The binding is released before the stop intent is sent. The
                            // NullPointerException catch keeps the menu handler from failing on
                            // this path, and the fragment card is reset either way.
                            Intent intent = new Intent(getBaseContext(), RadioService.class);
                            intent.setAction("ACTION_STOP_SELF");
                            try {
                                unbindRadioService();
                                startService(intent);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                            radioFragment.restoreLastPlayed();


                        } else if (item.getItemId() == R.id.next_channel) {
                            // Next and previous are plain codes 17 and 18 with no arguments.
                            // Nothing in the UI changes here.
                            sendToService(Message.obtain(null, 17, 0, 0));

                        } else if (item.getItemId() == R.id.prev_channel) {
                            sendToService(Message.obtain(null, 18, 0, 0));
                        }

                        return true;
                    }
                });


                popup.show();
            }
        });



        // slidingTop is the top of the panel should be visible even when panel is appearing.
        sliderTop = (RelativeLayout) findViewById(R.id.slider_top);
        sliderTop.setAlpha(1f);

        // the fading btn layout should be hidden and become visible when slider is expanded.
        expandedTitleContainer = (RelativeLayout) findViewById(R.id.title_container_expanded);
        expandedTitleContainer.setAlpha(0f);

        relPanelLayoutControls = (RelativeLayout) findViewById(R.id.rel_sliding_layout);

        // The expanded-panel play button hands off to onPlayClicked. The pause button swaps the
        // buttons itself and sends the pause request.
        playButton = (ImageView) findViewById(R.id.play_btnn_btn);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClicked(v);
            }
        });

        pauseButton = (ImageView) findViewById(R.id.pause_btnn_btn);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                    pausePlayback();
            }
        });






        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The panel starts at zero height, so it stays out of sight until onMenuVisibilityChanged
        // sets it to 48 dp.
        slidingLayout.setPanelHeight((int)TvUtils.dpToPx(0f,getBaseContext()));

        // Touch dragging is off, so the panel moves only through setPanelState calls such as the
        // fade click and the back press.
        slidingLayout.setTouchEnabled(false);

         collapsedHeight = slidingLayout.getPanelHeight();

        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            double offset =-11d;
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                //set panel controls based on slideOffset

                expandedTitleContainer.setAlpha(slideOffset );
                moreContainer.setAlpha(slideOffset );


                // The expanded controls fade in as the collapsed header fades out. At slideOffset
                // 0.25, the title and the more button sit at alpha 0.25 and the top bar at 0.75.
                sliderTop.setAlpha((float)(1- slideOffset)   );

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i(TAG, "onPanelStateChanged " + newState);

                if(newState == SlidingUpPanelLayout.PanelState.EXPANDED || newState == SlidingUpPanelLayout.PanelState.COLLAPSED){

                }

            }
        });
        // Tapping the faded area behind an expanded panel collapses it.
        slidingLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        setupPlayer();
    }



    /**
     * Sends a message using the shared mIsBound and serviceMessenger. When not bound it logs and
     * drops the message, so callers get no error and no delivery. A RemoteException is only
     * printed.
     */
    private static void sendToService(Message msg){
        if(mIsBound) {
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else{
            Log.wtf(TAG, "Cannot send message coz we aint bound");
        }

    }

    @Override
    public void onPlayerShown() {
        Log.d(TAG, "MSG_RESULT_WHATS_PLAYING: Asking service whats playing with epg intentions");
        // Goes through sendToService, so nothing happens while unbound.
        sendToService(Message.obtain(null, 13, 0, 0));
    }


    /**
     * Plays at once for subscribers or when no interstitial is loaded. With one loaded, the
     * channel is stored as pending and adToggle decides: false plays now, true shows the ad, and
     * onAdClosed plays the pending channel. Trace with an ad ready: the first selection plays at
     * once, the second shows the ad and plays on close, and the ad is then reloaded.
     */
    @Override
    public void onChannelSelected(RadioChannel channel){
        if (!isSubscribed()) {
            if (interstitialAd.isLoaded()) {
                pendingChannel = channel;
                pendingTvItem = null;
                pendingType = TYPE_RADIO;

                if(adToggle)
                    interstitialAd.show();
                else
                    playRadioChannel(pendingChannel);

                adToggle = !adToggle;
            } else {
                pendingChannel = null;
                playRadioChannel(channel);
            }
        }else{
            playRadioChannel(channel);
        }



    }

    /**
     * Follows the same alternation as the radio overload, but the deferred action opens the
     * channel's EPG screen, with pendingType set to TYPE_EPG. adToggle is shared, so radio, EPG
     * and watch selections all advance one common toggle.
     */
    @Override
    public void onChannelSelected(ChannelEvent item){
        if(!isSubscribed()){
            if(interstitialAd.isLoaded() ){
                pendingEpgItem = item;
                pendingType = TYPE_EPG;
                if(adToggle)
                    interstitialAd.show();
                else
                    openEpgActivity(pendingEpgItem);
                adToggle =!adToggle;
            }else{
                // play it
                pendingEpgItem = null;
                openEpgActivity(item);
            }
        }else{
            // play it
            openEpgActivity(item);
        }


    }

    /**
     * Watch requests follow the same pattern with TYPE_TV. pendingChannel is cleared at the same
     * time the item is stored.
     */
    @Override
    public void onWatchRequested(ChannelEvent item){

        if (!isSubscribed()){
            if(interstitialAd.isLoaded() ){
                pendingTvItem = item; pendingChannel = null;
                pendingType = TYPE_TV;

                if(adToggle)
                    interstitialAd.show();
                else
                    openWatchDetail(pendingTvItem);
                adToggle =!adToggle;
            }else{
                // play it
                pendingTvItem = null;
                openWatchDetail(item);

            }
        }else{
            // play it
            openWatchDetail(item);
        }
    }

    @Override
    public void onMenuVisibilityChanged(Boolean visible){
        // Shows a 48 dp collapsed panel when visible is true and shrinks it to 0 dp otherwise.
        slidingLayout.setPanelHeight((int)TvUtils.dpToPx(visible ? 48f : 0f,getBaseContext()));
    }


    /**
     * Error callback for the playlist request. It only logs, so the stored channel list stays as
     * it was.
     */
    private static void onChannelInfoError(VolleyError error) {
        error.printStackTrace();

        Log.wtf(TAG, "Not supposed to happen when updatying channel info: " + error.getMessage());
    }

    /**
     * Sets both the expanded and the top-panel button pairs from one flag. INVISIBLE rather than
     * GONE keeps each hidden button's layout space.
     */
    public void updatePlayPauseButtons(Boolean playing){
        if(playing){
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);

            topPanelPlay.setVisibility(View.INVISIBLE);
            topPanelPause.setVisibility(View.VISIBLE);

        }else{
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.INVISIBLE);

            topPanelPlay.setVisibility(View.VISIBLE);
            topPanelPause.setVisibility(View.INVISIBLE);


        }
    }

    private void onPlayClicked(View v) {
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
        playOrResume();
    }

    /**
     * When bound, resuming is just code 15 to the service. When unbound, a channel is picked and
     * passed through onChannelSelected, so the ad alternation still applies. The saved id is used,
     * or the first radio channel when the setting is missing and reads -1.
     */
    public void playOrResume() {
        if(mIsBound){

            sendToService(Message.obtain(null, 15, 0, 0));


        }else{
            String selectedChannelId = TvUtils.getSettingOrDefault(getBaseContext(),
                    "LAST_PLAYED_RADIO_CHANNEL_ID", "-1");
            RadioChannel chan;
            if(selectedChannelId.equals("-1")){
                chan = TvUtils.getFirstRadioChannel(getBaseContext());
            }else{
                chan = TvUtils.getRadioChannelByKey(getBaseContext(), selectedChannelId);
            }
            onChannelSelected(chan);

        }
    }

    void playRadioChannel(RadioChannel channel){

        // bindService is asynchronous, so the play command is sent separately by startService and
        // does not wait for the connection. Page 1 is cast to RadioListFragment to show the
        // channel card.
        bindRadioService();
        RadioListFragment radioFragment = (RadioListFragment) pagerAdapter.getFragment(1);
        slidingLayout.setVisibility(View.VISIBLE);
        radioFragment.showChannel(channel);
        playRadioInService(channel);

    }

    /**
     * Opens the channel guide with the channel's id and name. The type extra is always tv,
     * whatever the channel's own type is.
     */
    private void openEpgActivity(ChannelEvent item){
        Intent intent = new Intent(getBaseContext() , ChannelEPGActivity.class);
        intent.putExtra("EXTRA_CHANNEL_ID",
                item.channel.getId());

        intent.putExtra("EXTRA_CHANNEL_NAME",
                item.channel.getName());
        intent.putExtra("EXTRA_CHANNEL_TYPE",
                "tv");
        startActivity(intent);

    }

    /**
     * An event with availability none is watched as the live channel, with its stream URL and the
     * current event's start and end times. Any other availability opens that specific program by
     * its program id, together with the channel id.
     */
    void openWatchDetail(ChannelEvent item){

        Intent intent;
        if(item.event.getAvailability().equals("none")){
            intent = new Intent( getBaseContext(), WatchDetailActivity.class);
            intent.setAction("ACTION_WATCH_CHANNEL");
            intent.putExtra("EXTRA_CHANNEL_URL",
                    item.channel.getUrl());

            intent.putExtra("EXTRA_CHANNEL_ID", item.channel.getId());
            intent.putExtra("EXTRA_CURRENT_PROG_START_TIME", item.event.getStartTime());
            intent.putExtra("EXTRA_CURRENT_PROG_END_TIME", item.event.getEndTime());
        }else{
            intent = new Intent( getBaseContext(), WatchDetailActivity.class);
            intent.setAction("ACTION_WATCH_LIVE_TV_PROGRAM");

            Log.d(TAG, "ProgramID: "+item.event.getProgramId());

            intent.putExtra("EXTRA_EVENT_ID", item.event.getProgramId());
            intent.putExtra("EXTRA_CHANNEL_ID", item.channel.getId());

        }

        startActivity(intent);
    }

    public void pausePlayback() {
        Log.d(TAG, "yyyyP: Calling askServiceAnyAvailableChannelInfo");
        sendToService(Message.obtain(null, 16, 0, 0));
    }

    public void requestChannelInfo() {
        Log.d(TAG, "yyyyP: Calling askServiceAnyAvailableChannelInfo");
        sendToService(Message.obtain(null, 14, 0, 0));
    }

    /**
     * Does nothing unless a bind was requested. If the connection has arrived, code 2 with replyTo
     * unregisters this client first, and then the binding is released. The
     * IllegalArgumentException catch covers unbinding a connection the system no longer holds.
     * Both flags are reset, so the next bindRadioService binds again.
     */
    public void unbindRadioService() {
        if (bindRequested) {
            // If we have received the service, and hence registered with it, then we did register. unregister
            if (mIsBound && serviceMessenger != null) {
                try {
                    Message m = Message.obtain(null, 2);
                    m.replyTo = clientMessenger;
                    serviceMessenger.send(m);
                } catch (RemoteException ignored) { }
            }
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mIsBound = false;
            bindRequested = false;
        }
    }

    public void playRadioInService(RadioChannel channel){

        // Starts the service with a play command carrying the channel id as EXTRA_RADIO_ID.
        Intent intent = new Intent( getBaseContext(), RadioService.class);
        intent.setAction("ACTION_PLAY_SELECTED_CHANNEL");
        intent.putExtra("EXTRA_RADIO_ID", channel.getId());
        startService(intent);

    }

    /**
     * bindRequested stores bindService's result, so a refused bind leaves it false and the next
     * call tries again. BIND_ABOVE_CLIENT tells the system the service matters more than this
     * client.
     */
    private void bindRadioService() {
        if(!bindRequested) {
            try {
                bindRequested = bindService(new Intent(MainActivity.this,
                        RadioService.class),
                        serviceConnection,
                        Context.BIND_ABOVE_CLIENT);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The comparison is always true, so the menu resource depends only on isSubscribed.
        // Failures from the cast button setup are caught and logged, so the menu still appears.
        if("primary".equals("primary")){
            if(isSubscribed()){
                getMenuInflater().inflate(R.menu.menu_channel_already_subscribed, menu);
            }else{
                getMenuInflater().inflate(R.menu.menu_channel, menu);
            }
            try {
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                        menu,
                        R.id.media_route_menu_item);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }

        }else{
            getMenuInflater().inflate(R.menu.menu_home, menu);
            try {
                CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                        menu,
                        R.id.media_route_menu_item);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        }


        return true;
    }

    /**
     * Marks the activity destroyed so the ad scroller loop ends, releases the radio binding, and
     * tears down billing if it was created. billingManager stays null when onCreate left early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        unbindRadioService();
        if(billingManager != null) billingManager.destroy();
    }

    /**
     * Each handled id returns true. The guide and sample-chooser ids are consumed without any
     * action, and unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
            // These extras open the preference screen directly on the general fragment, with no
            // header list.
            intent.putExtra( PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName() );
            intent.putExtra( PreferenceActivity.EXTRA_NO_HEADERS, true );
            startActivity(intent);
            return true;
        }

        else if (id == R.id.action_share){
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources()
                    .getString(R.string.share_text) + " http://....");
            sharingIntent.setType("text/plain");

            try {
                // If the chooser cannot be launched, a short error toast is shown instead of the
                // app crashing.
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_app)));
            }catch(AndroidRuntimeException e){
                Toasty.error(getBaseContext(),
                        getString(R.string.failed_share_app),
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            return true;
        }

        else if (id == R.id.action_logout){
            // Perform Logout
            new MaterialDialog.Builder(this)
                    .content(R.string.confirm_logout)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        // Logout proceeds only after confirmation. Cancel just dismisses the
                        // dialog.
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            requestLogout();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
                return true;
        }

        else if (id == R.id.action_my_account){
            startActivity(new Intent(this, MyAccountActivity.class));
            return true;

        } else if (id == R.id.action_about){
            startActivity(new Intent(this, AboutActivity.class));

            return true;

        } else if (id == R.id.action_prog_guide) {
            return true;

        } else if (id == R.id.sample_chooser){
            return true;

        } else if (id == R.id.action_remove_ads){
                // Remove ads opens the subscription verification screen.
                Intent intent = new Intent(getBaseContext(), SubscriptionVerificationActivity.class);
                startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** The screen's one request queue, made on first use. */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getBaseContext());
        }
        return requestQueue;
    }

    /**
     * Shows the blocking progress dialog, then sends a GET to the logout endpoint from
     * TvUtils.serverUrl with the saved session id appended. The result goes to onLogoutResponse or
     * onLogoutError, and both cancel the dialog first.
     */
    private void requestLogout() {
        progressDialog.setContent(getString(R.string.logging_out));
        progressDialog.show();

        Log.i(TAG, "reAuthenticateDevice starting!");
        getRequestQueue().add(

                new StringRequest(Request.Method.GET,
                        TvUtils.serverUrl(getBaseContext(), "https://media.example/api/logout?PHPSESSID=") + TvUtils.getSettingOrDefault(getBaseContext(), "PHPSESSID", ""),
                        this::onLogoutResponse,
                        this::onLogoutError){

                    @Override
                    protected Map<String, String> getParams() {
                        return new HashMap<>();
                    }

                });
    }

    /**
     * A network failure leaves the session id and saved settings untouched and shows an error
     * dialog with a close button.
     */
    private void onLogoutError(VolleyError error) {
        progressDialog.cancel();
        String  text = getString(R.string.failed_logout_due_network);

        new MaterialDialog.Builder(this)
                .title(getString(R.string.error))
                .content(text)
                .positiveText(R.string.close)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Every response that parses, with the keys its branch reads, ends in clearSessionAndRestart
     * exactly once. Status 1 falls through to the call at the end, an error of not logged also
     * falls through, and any other error calls it and returns early. A JSONException, including a
     * missing status or error key, leaves the session in place.
     */
    private void onLogoutResponse(String response) {
        progressDialog.cancel();

        Log.d(TAG, "Response in onResponse: " + Html.fromHtml(response));

        try {
            JSONObject object = new JSONObject(response);
            String success = object.getString("status");
            if(success.equals("1")){
                Log.d(TAG, "Logout successful");
            } else {
                Toasty.success(getBaseContext(),
                        getString(R.string.thx_user_after_logout),
                        Toast.LENGTH_LONG).show();

                Log.e(TAG, "Error occured during Login");
                final String logoutError = object.getString("error");
                if(logoutError.equals("not logged")) {
                    Log.w(TAG, "Already logged Out. Error: " + logoutError);
                }else{
                    clearSessionAndRestart();
                    Log.e(TAG, "-");
                    Log.e(TAG, "UNKNOWN ERROR RETURNED: "+logoutError);
                    Log.e(TAG, "-");
                    return;

                }
            }

            clearSessionAndRestart();

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Error while Logging out: "+e.toString());
        }
    }

    /**
     * Clears the session id, overwrites the saved login email and password with fixed values, and
     * stops RadioService. It then opens the login screen with CLEAR_TOP and finishes this
     * activity. autoLogin reads the same two settings.
     */
    private void clearSessionAndRestart() {
        TvUtils.saveSetting(getBaseContext(),"PHPSESSID","");

        TvUtils.saveSetting(getBaseContext(),
                "SETTING_KEY_LOGIN_EMAIL",
                "user@mail.example");
        TvUtils.saveSetting(getBaseContext(),
                "SETTING_KEY_LOGIN_PASSWORD",
                "PASSWORD_PLACEHOLDER");

        // Stop Radio service
        stopService(
                new Intent(getBaseContext(), RadioService.class)
        );


        Intent intent = new Intent(getBaseContext(), LoginRegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Handles replies sent to clientMessenger. Everything is routed to the radio fragment at page
     * 1, and messages are dropped while that fragment is null. The outer catch means an obj of the
     * wrong type only prints a stack trace.
     */
    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try{
                RadioListFragment radioFragment = (RadioListFragment) pagerAdapter.getFragment(1);
                if(radioFragment != null){
                    // Message codes are shared with RadioService
                    switch (msg.what) {

                        case 1:
                            radioFragment.showRadioFromIntent((Intent) msg.obj);

                            break;
                        case 7:

                            Intent intent = (Intent) msg.obj;

                            Log.d(TAG, "serviceTrack45: receieded MSG_STATE_READY from service. calling indicateThatRadioIsActuallyPlaying");
                            // Reads EXTRA_IS_PLAYING from the Intent, defaulting to false, shows
                            // the radio panel and sets both play/pause pairs to match.
                            Boolean isPlaying = intent.getBooleanExtra("EXTRA_IS_PLAYING", false);
                            radioFragment.showRadioPanel();
                            updatePlayPauseButtons(isPlaying);
                            break;

                        case 8:
                            radioFragment.handlePlaybackIntent((Intent) msg.obj);
                            break;

                        // Codes 3 and 4 share one action.
                        case 3:
                        case 4:
                            radioFragment.showPlayerPanel();
                            break;

                        // Code 5 is accepted and ignored, so it does not reach
                        // super.handleMessage.
                        case 5:
                            break;

                        case 9:
                            Log.d(TAG, "yyyyP: Receieved MSG_RESULT_AVAILABLE_RESULT_INFO from service");
                            radioFragment.showEpg( (Intent ) msg.obj);
                            break;

                        case 2:

                            Log.d(TAG, "CardReset123: ativity received MSG_RESET_RADIO_CARD. calling fragment");

                            radioFragment.restoreLastPlayed();
                            break;

                        // Releases the binding, then starts the service with the Intent the
                        // message carried, and finally resets the card.
                        case 10:
                            unbindRadioService();
                            intent = (Intent) msg.obj;
                            startService(intent);
                            radioFragment.restoreLastPlayed();
                            break;

                        // With progress available, the seek bar gets the progress value, the two
                        // labels get the position and duration text, and the controls are shown.
                        // Otherwise the controls are hidden. Visibility is changed only when it
                        // differs from the current state.
                        case 12:
                            intent = (Intent)msg.obj;
                            if(intent.getBooleanExtra("SEEKBAR_PROGRESS_IS_VAILABLE", false)){
                                int val = intent.getIntExtra("SEEKBAR_PROGRESS", 0);
                                progressSeekBar.setProgress(
                                        val
                                );
                                positionText.setText(intent.getStringExtra("SEEKBAR_CURRENT_POSITION"));
                                durationText.setText(intent.getStringExtra("SEEKBAR_PROGRAM_DURATION"));

                                if(relativeContainerRadioControls.getVisibility() != View.VISIBLE){
                                    relativeContainerRadioControls.setVisibility(View.VISIBLE);
                                }

                            }else{
                                if(relativeContainerRadioControls.getVisibility() != View.GONE){
                                    relativeContainerRadioControls.setVisibility(View.GONE);
                                }
                            }

                            break;

                        default:
                            super.handleMessage(msg);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    public void hideAds(){
        adsView.setVisibility(View.GONE);
        adsHeading.setVisibility(View.GONE);
    }

    /**
     * Builds one AdItem per array entry from its url field, with -- in the other two fields. A
     * non-empty list is shown and auto-scrolled with limit length minus 1, so three ads give limit
     * 2. An empty array or a parse error hides the carousel. The progress dialog is hidden first
     * in every case.
     */
    private void onAdsResponse(final String channelId, String response) {
        runOnUiThread(this::hideProgress);
        try {

            ArrayList<AdItem> items = new ArrayList<>();
            final JSONArray jsonArray = new JSONArray(response);
            for(int i = 0 ; i < jsonArray.length(); i++){
                final JSONObject obj = jsonArray.getJSONObject(i);
                final String imagePath = obj.getString("url");
                AdItem adItem = new AdItem("--", "--", imagePath);
                items.add(adItem);
            }

            if(items.size() > 0){
                Log.d(TAG, "AdsQuest: ads gotten for this channel: "+channelId);
                showAds(items);
                autoScrollAds(jsonArray.length() - 1);

            }else{
                hideAds();
                Log.d(TAG, "AdsQuest: no ads for this channel");
            }


        } catch (JSONException e) {
            hideAds();
            Log.e(TAG, "AdsQuest: "+e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Each pass increments the index, wraps it to 0 once it passes limit, sleeps 3000 ms and posts
     * a scroll. With limit 2 the targets run 1, 2, 0, 1, 2, 0, and the first scroll lands on item
     * 1 after three seconds. The loop stops when destroyed is set or another call has replaced
     * adsScroller.
     */
    void autoScrollAds(final int limit){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                while (!destroyed && adsScroller == Thread.currentThread()){
                    index++;
                    if(index>limit){
                        index = 0;
                    }
                    TvUtils.sleep(3000L);
                    final int next = index;
                    // The scroll must run on the UI thread, hence the post. The infinite adapter
                    // maps the plain index to its closest wrapped position.
                    adsView.post(() -> {
                        RecyclerView.Adapter adapter = adsView.getAdapter();
                        int realPosition = next;
                        if (adapter instanceof InfiniteScrollAdapter) {
                            realPosition = ((InfiniteScrollAdapter) adapter).getClosestPosition(next);
                        }
                        adsView.smoothScrollToPosition(realPosition);
                    });

                }
            }
        });
        // The field is assigned before start, so the new thread finds itself current on its first
        // check, while any older loop sees a mismatch and exits.
        adsScroller = t;
        t.start();
    }

    void showAds(ArrayList<AdItem> items){

        adsView.setVisibility(View.VISIBLE);
        adsHeading.setVisibility(View.VISIBLE);

        adsView.setOrientation(DSVOrientation.HORIZONTAL);
        AdsAdapter myAdapter = new AdsAdapter(getBaseContext(),items);
        // The item adapter is wrapped in InfiniteScrollAdapter for endless scrolling. The
        // transition time comes from Limits, and items away from the centre shrink to 0.8 scale.
        adsAdapter = InfiniteScrollAdapter.wrap(myAdapter);
        adsView.setAdapter(adsAdapter);
        adsView.setItemTransitionTimeMillis(Limits.getItemTransitionTimeMillis());
        adsView.setItemTransformer(new ScaleTransformer.Builder()
                .setMinScale(0.8f)
                .build());
    }

    /**
     * POSTs the channel id as the channel_id form field. Results go to onAdsResponse along with
     * the same id, and failures hide the carousel.
     */
    public void requestAdsOnline(final String channelId) {

        Log.d(TAG, "AdsQuest: getAdsOnLine called");
        getRequestQueue().add(

                new StringRequest(Request.Method.POST,
                        TvUtils.serverUrl(getBaseContext(), "http://192.168.1.47/media_app/ads/get_ads.php"),
                        response -> onAdsResponse(channelId, response),
                        this::onAdsError){

                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("channel_id", channelId);
                        return params;
                    }

                });

    }

    private void onAdsError(VolleyError error) {
        hideAds();
        Log.e(TAG, "AdsQuest: "+error.toString());
    }


    /**
     * Finishes after launching the intro, so back from the intro does not return here.
     */
    public void openIntroActivity(){
        Log.d(TAG, "start-master-435 3");
        Intent i = new Intent(this,IntroActivity.class);
        startActivity(i);
        finish();
        Log.d(TAG, "start-master-435 4");

    }
    /**
     * Only starts the setup screen. onCreate calls finish itself right after.
     */
    public void openSettingUpActivity(){
        Intent i = new Intent(getBaseContext(),SettingUpActivity.class);
        startActivity(i);
    }

    /**
     * Requests the channel playlist with the saved session id appended. onChannelsResponse stores
     * the result, and errors only log. autoLogin calls this again after a fresh login.
     */
    private void fetchPlaylist(){
        if(getBaseContext() != null){
            final String apiAllChannels = TvUtils.serverUrl(getBaseContext(), "https://media.example/api/playlist?format=m3u8&whitelogo=1&capabilities=adaptive&PHPSESSID=") +
                    TvUtils.getSettingOrDefault(getBaseContext(), "PHPSESSID", "");
            getRequestQueue().add(

                    new StringRequest(Request.Method.GET,
                            apiAllChannels,
                            this::onChannelsResponse,
                            MainActivity::onChannelInfoError){

                        @Override
                        protected Map<String, String> getParams() {
                            return new HashMap<>();
                        }

                    });
        }
    }

    private void onChannelsResponse(String response) {
        Log.d(TAG, "Response in onResponse: " + response);
        // A response of at least 33 characters whose first 32 contain not logged is treated as an
        // expired session, and a background thread logs in again. Shorter responses skip this test
        // and go straight to the JSON parser.
        if(response.length()>=33 && response.substring(0,32).contains("not logged")){
            // Log in again
            new Thread(() -> {
                autoLogin();
            }).start();

        }else{

            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray channelsJsonArray = jsonObject.getJSONArray("channels");

                ArrayList<RadioChannel> Alltvchannels = new ArrayList<>();
                //iterate through channel-list
                for (int i = 0; i < channelsJsonArray.length(); i++) {
                    JSONObject channelObject = channelsJsonArray.getJSONObject(i);
                    // Each channel is parsed in its own try, so one object missing a field is
                    // skipped while the rest are kept.
                    try {
                        String id =  channelObject.getString("id");
                        String name = channelObject.getString("name");
                        String type = channelObject.getString("type");
                        String playerUrl = channelObject.getString("url");
                        Log.d(TAG,"tv stream url: "+playerUrl);
                        String streamType = channelObject.getString("streamType");
                        Log.d(TAG, "streamType: "+ streamType+ " StreamURL: "+playerUrl);



                        String logoUrl = channelObject.getString("logoUrl");
                        String whiteLogoUrl = channelObject.getString("whiteLogoUrl");
                        String locked = channelObject.getString("locked");
                        String lockedMessage = channelObject.getString("lockedMessage");
                        String timeshiftBeforeEvent = channelObject.getString("timeshiftBeforeEvent");
                        String timeshiftAfterEvent = channelObject.getString("timeshiftAfterEvent");
                        String drm = channelObject.getString("drm");

                        String availability = channelObject.getString("availability");
                        String group = channelObject.getString("group");

                        String audio = channelObject.getString("audio");
                        String dvbMrl = channelObject.getString("dvbMrl");
                        String multicastSource = channelObject.getString("multicastSource");
                        String slogan = "";

                        // The slogan depends on the type: radio channels get TvUtils.getSlogan of
                        // the name, tv channels use the name itself, and any other type is logged
                        // and gets an empty slogan.
                        if(type.equals("radio")){
                            slogan = TvUtils.getSlogan(name);
                        }else if(type.equals("tv")){
                            slogan = name;
                        }else{
                            Log.e(TAG, "-");
                            Log.e(TAG, "What type of channel is: "+ type);
                            Log.e(TAG, "-");
                            slogan = "";
                        }


                        RadioChannel channel = new RadioChannel(id,
                                name,
                                playerUrl,
                                streamType,
                                TvUtils.passThrough(logoUrl,id),
                                whiteLogoUrl,
                                locked,
                                lockedMessage,
                                timeshiftBeforeEvent,
                                timeshiftAfterEvent,
                                drm,
                                availability,
                                group,
                                audio,
                                dvbMrl,
                                multicastSource,
                                slogan,
                                type
                        );

                        Alltvchannels.add(channel);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // The parsed channels are written with saveChannel only when open returns 0, and a
                // null slogan is replaced with the name first. NullPointerException and
                // SQLException are only printed.
                TvDatabase tvDatabase = new TvDatabase(getBaseContext());
                try{
                    try{
                        if(tvDatabase.open() == 0){
                            for(int c = 0 ; c < Alltvchannels.size(); c++ ){
                                if(Alltvchannels.get(c).getSlogan() == null){
                                    Alltvchannels.get(c).setSlogan(Alltvchannels.get(c).getName());
                                }

                                 tvDatabase.saveChannel(Alltvchannels.get(c).getId(),
                                         Alltvchannels.get(c).getName(),
                                         Alltvchannels.get(c).getUrl(),
                                         Alltvchannels.get(c).getStreamType(),
                                         Alltvchannels.get(c).getLogoUrl(),
                                         Alltvchannels.get(c).getWhiteLogoUrl(),
                                         Alltvchannels.get(c).getLocked(),
                                         Alltvchannels.get(c).getLockedMessage(),
                                         Alltvchannels.get(c).getTimeshiftBeforeEvent(),
                                         Alltvchannels.get(c).getTimeshiftAfterEvent(),
                                         Alltvchannels.get(c).getDrm(),
                                         Alltvchannels.get(c).getAvailability(),
                                         Alltvchannels.get(c).getGroup(),
                                         Alltvchannels.get(c).getAudio(),
                                         Alltvchannels.get(c).getDvbMrl(),
                                         Alltvchannels.get(c).getMulticastSource(),
                                         Alltvchannels.get(c).getSlogan(),
                                         Alltvchannels.get(c).getType());
                            }
                            tvDatabase.close();
                        }
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }

                }catch(SQLException e){
                    e.printStackTrace();
                }
            }
            catch (JSONException e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Hides rather than dismisses, so the same dialog instance can be shown again.
     */
    private void hideProgress() {
        progressDialog.hide();
    }


    /**
     * Runs on the thread started by onChannelsResponse. It logs in with the saved email and
     * password, falling back to fixed defaults, stores the new session id on success and requests
     * the playlist again. A failed login simply ends here.
     */
    private void autoLogin(){

        PlaybackState result = TvUtils.loginUser(
                getBaseContext(),
                        TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_LOGIN_EMAIL", "user@mail.example"),
                TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_LOGIN_PASSWORD", "PASSWORD_PLACEHOLDER"));
        if(result.isLoggedIn()){
            TvUtils.saveSetting(getBaseContext(),"PHPSESSID",result.getSessionId());
            // Try fetching the list again.
            if(getBaseContext() != null){
                fetchPlaylist();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded or anchored panel. Only in any other panel state does
        // the activity handle back itself.
        if (slidingLayout != null &&
                (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                        || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        // Binds on every start, paired with the unbind in onStop, so the service connection is
        // held only between start and stop.
        super.onStart();
        bindRadioService();
        downloadHelper = ((DemoApplication) getApplication()).getDownloadHelper();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindRadioService();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
            return true;
    }




    @Override
    protected void onResume() {
        super.onResume();

        // A resume while unbound resets the radio card to the last played channel. When the
        // billing client is ready, purchases are queried again.
        if(mIsBound){
            Log.d(TAG, "CardReset123: mIsBound is true when resuming");
        }else{
            Log.d(TAG, "CardReset123: mIsBound is NOT true when resumming. Resetting card");
            RadioListFragment radioFragment = (RadioListFragment) pagerAdapter.getFragment(1);
            if(radioFragment!= null) {
                radioFragment.restoreLastPlayed();
            }
        }

        // 0 is the billing library's OK response code
        if(billingManager != null && billingManager.getSetupResponseCode() == 0) {
            billingManager.queryPurchases();
        }
    }

    public void showBannerAd(){

        if(adsHelper!= null)
            adsHelper.show(this);
    }

    @Override
    public BillingHelper getBillingClient() {
        return billingManager;
    }

    @Override
    public boolean isMonthlySubscribed() {
        return subscriptionManager.isMonthlySubscribed();
    }

    @Override
    public boolean isYearlySubscribed() {
        return subscriptionManager.isYearlySubscribed();
    }

    /**
     * Monthly is checked before yearly, and either one counts as subscribed. Both answers come
     * from subscriptionManager.
     */
    public boolean isSubscribed(){

        if (isMonthlySubscribed()){
            Log.d(TAG, "Subscription_Info::2 isMonthlySubscribed");
            return true;
        } else if(isYearlySubscribed()){
            Log.d(TAG, "Subscription_Info::2 isYearlySubscribed");
            return true;
        }

        return false;
    }


    /**
     * Maps the four navigation items to pager pages 0 to 3. An unknown item returns false, which
     * leaves it unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {

                case R.id.navigation_tv_:
                    viewPager.setCurrentItem(0, false);
                    return true;
                case R.id.navigation_radio_:
                    viewPager.setCurrentItem(1, false);
                    return true;
                case R.id.navigation_videos_:
                    viewPager.setCurrentItem(2, false);
                    return true;

                case R.id.navigation_downloads:
                    viewPager.setCurrentItem(3, false);
                    return true;
            }

            return false;
        }
    };
}
