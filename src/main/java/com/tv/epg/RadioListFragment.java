/*
 * Shows the cached radio channels in a list or grid, loads them on worker threads and posts every
 * view change back with runOnUiThread, and replaces the list with an error view when the device is
 * offline or no channel is cached. It also mirrors the now-playing item into the host
 * MainActivity's top panel, keeping it in the shared NowPlaying record currentChannel. The
 * lifecycle sets the order: onAttach stores the host as the static listener, and onCreate creates
 * currentChannel, which restoreLastPlayed and handlePlaybackIntent need. onViewCreated runs
 * setupViews before the first load, and search is wired only after onCreateOptionsMenu has set
 * menuReady.
 */
package com.tv.epg;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsource.bukedde.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.tv.ImageLoader;
import com.tv.activity.ChannelEPGActivity;
import com.tv.activity.MainActivity;
import com.tv.adapter.RadioChannelAdapter;
import com.tv.model.RadioChannel;
import com.tv.util.AudioFocusHelper;
import com.tv.util.TvUtils;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

/**
 * Acts as its own SearchView query listener, so each change of the search text filters the current
 * adapter.
 */
public class RadioListFragment extends Fragment implements SearchView.OnQueryTextListener {

    private static final String TAG = "f";
    /**
     * Written on the UI thread by onCreateOptionsMenu and setUserVisibleHint, and read in
     * setupSearch's polling loop on a worker thread. Being volatile lets that loop see the change,
     * and because it is written after menu, a reader that sees true also sees the menu.
     */
    private volatile boolean menuReady = false;
    /**
     * Static, so one host listener is shared by all instances. onAttach sets it and onDetach
     * clears it, so it is null while no fragment is attached.
     */
    private static RadioListener listener;
    /**
     * Replaced by a fresh list on each load, on the worker thread that runs loadRadios.
     */
    private ArrayList<RadioChannel> radioList = new ArrayList<>();
    /**
     * Null until the first load that finds at least one channel. It is built on a worker thread
     * and bound on the UI thread. onQueryTextChange catches the exception that a null adapter
     * causes.
     */
    private RadioChannelAdapter adapter;
    /**
     * Read from the "column-count" argument in onCreate. A value of 1 or less gives a
     * single-column list, and anything larger gives a grid.
     */
    private int columnCount = 1;
    private RecyclerView recyclerView;
    private Menu menu;
    private SearchView searchView;
    private AudioFocusHelper audioFocusHelper;
    /**
     * Both fields are looked up from R.id.error, so they refer to the same view.
     */
    private RelativeLayout errorPanel, errorView;
    /**
     * Its type field selects which of its fields hold the item's data: 2 for a channel, 1 for a
     * programme and 3 for the third kind set in handlePlaybackIntent.
     */
    public RadioListFragment.NowPlaying currentChannel;
    private SwipeRefreshLayout swipeRefresh;
    private AdView adView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public RadioListFragment() {
    }

    /**
     * The column count travels in the arguments bundle, so it survives re-creation by the fragment
     * manager. For example, newInstance(3) gives a three-column grid once onCreate reads it back.
     */
    public static RadioListFragment newInstance(int columnCount) {
        RadioListFragment fragment = new RadioListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Retry handler for the offline view. It hides the error view and reloads on a new thread,
     * because loadRadios does blocking network and storage work and expects to run off the UI
     * thread.
     */
    private void onRetryClick(View view) {
        errorView.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadRadios();
            }
        }).start();

    }

    /**
     * Retry handler for the no-channels view. It behaves like onRetryClick, but showNoRadios wires
     * it to a different button state.
     */
    private void onRetryFromError(View view) {
        errorView.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadRadios();
            }
        }).start();
    }

    /**
     * Puts the top panel into its buffering state, with only the progress indicator visible, and
     * fills both the small and the big title and detail views. It then requests ads keyed by the
     * channel id and loads the logo. It does nothing while the fragment is detached.
     */
    private void updateMainPlayer(RadioChannel radioModel) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).topPanelProgress.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).topPanelPlay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).topPanelPause.setVisibility(View.GONE);
            ((MainActivity) getActivity()).currentRadioTitle.setText(radioModel.getName());
            ((MainActivity) getActivity()).currentRadioDetail.setText(radioModel.getSlogan());
            ((MainActivity) getActivity()).currentRadioTitleBig.setText(radioModel.getName());
            ((MainActivity) getActivity()).currentRadioDetailBig.setText(radioModel.getSlogan());

            ((MainActivity) getActivity()).requestAdsOnline(radioModel.getId());

            ImageLoader
                    .with(this)
                    .load(radioModel.getLogoUrl())
                    .into(((MainActivity) getActivity()).currentRadioImage);
        }
    }

    /**
     * Loads the radio channels on a worker thread and shows them, or an error view.
     */
    private void loadRadios() {
        // loadRadios runs on a worker thread, so the refresh spinner has to be started through the
        // UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> startRefresh());
        }

        // Connectivity is checked before any channel lookup. When offline, the cached list is
        // never read and the offline view with its retry button is shown.
        if (TvUtils.isNetworkAvailable()) {
            Log.d(TAG, "rWe're online");

            // This check only logs; the loading work continues even when called from the main
            // thread.
            if (TvUtils.isMainThread()) {
                Log.e(TAG, "Run on worker thread");
            }

            // A new list: the one the shown adapter holds stays as it is until bindAdapter swaps
            // the adapter on the UI thread.
            radioList = TvUtils.getRadioChannelList(getContext());

            Log.d(TAG, "radioArrayList sixe " + radioList.size());

            // Any non-empty list is shown. An empty list goes to showNoRadios instead.
            if (radioList.size() >= 1) {
                try {
                    // A NullPointerException anywhere in this block is caught and logged. The
                    // shown list and adapter then stay as they were, and the spinner is still
                    // stopped below.
                    this.adapter = new RadioChannelAdapter(getActivity(), radioList, listener);
                    if (getActivity() != null) {
                        // Both tasks are posted to the same UI thread queue, so the new adapter is
                        // bound before the list is made visible.
                        getActivity().runOnUiThread(() -> bindAdapter());
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showRadioList());
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showNoRadios());
                }
            }
        } else {
            Log.d(TAG, "rWe're offline");
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showOffline());
            }
        }
        // Reached after the online, offline and empty paths alike, so the spinner is cleared once
        // each load ends.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> stopRefresh());
        }
    }

    /**
     * Needs the fragment's view, so it runs from onViewCreated. It hides the error view and the
     * host's progress indicator, picks the layout manager, wires pull-to-refresh and restores the
     * last channel into the panel. currentChannel already exists by then, because onCreate runs
     * before onViewCreated.
     */
    private void setupViews() {
        if (getView() != null) {
            errorView = getView().findViewById(R.id.error);
            errorView.setVisibility(View.GONE);

            errorPanel = getView().findViewById(R.id.error);
            errorPanel.setVisibility(View.GONE);

            if (getActivity() != null) {
                ((MainActivity) getActivity()).topPanelProgress.setVisibility(View.GONE);
            }

            recyclerView = getView().findViewById(R.id.recycler_view);
            // For example, a columnCount of 0 or 1 gives a vertical list, and 2 gives a grid with
            // two spans.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));
            }

            // Tells RecyclerView that adapter changes do not change the list's own size, so it can
            // skip re-measuring itself.
            recyclerView.setHasFixedSize(true);

            swipeRefresh = getView().findViewById(R.id.swipe);
            // A pull gesture reloads on a background thread. loadRadios clears the spinner when it
            // finishes.
            swipeRefresh.setOnRefreshListener(() -> reloadRadios());

            // restore last played channel info from settings
            restoreLastPlayed();
        }
    }

    /**
     * Type 3 items keep their logo URL in subtitle, as set in handlePlaybackIntent.
     */
    private void loadStationLogo() {
        ImageLoader
                .with(this)
                .load(currentChannel.getSubtitle())
                .into(((MainActivity) getActivity()).currentRadioImage);
    }

    /**
     * Type 1 items keep their logo URL in detail, because handlePlaybackIntent stores
     * EXTRA_LOGO_URL there for programmes.
     */
    private void loadProgramLogo() {
        ImageLoader
                .with(this)
                .load(currentChannel.getDetail())
                .into(((MainActivity) getActivity()).currentRadioImage);
    }

    /**
     * Type 2 channels keep their logo URL in logoUrl.
     */
    private void loadChannelLogo() {
        ImageLoader
                .with(this)
                .load(currentChannel.getLogoUrl())
                .into(((MainActivity) getActivity()).currentRadioImage);
    }

    /**
     * Used by showRadioFromIntent, and reads logoUrl just like loadChannelLogo.
     */
    private void loadAltLogo() {
        ImageLoader
                .with(this)
                .load(currentChannel.getLogoUrl())
                .into(((MainActivity) getActivity()).currentRadioImage);
    }

    /**
     * Runs on the thread that setUserVisibleHint(true) starts. It polls every 100 ms until
     * onCreateOptionsMenu sets menuReady, then takes the SearchView from the action_search item
     * and registers this fragment as its listener. Because menuReady is reset when the fragment
     * becomes invisible, each visible pass waits for a fresh menu.
     */
    private void setupSearch() {
        // wait until the options menu has been created
        while (!menuReady) {
            TvUtils.sleep(100L);
        }
        try {
            searchView = (android.support.v7.widget.SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setOnQueryTextListener(this);
        } catch (NullPointerException e) {
            Log.wtf(TAG, "Not supposed to happen");
            e.printStackTrace();
        }
    }

    /**
     * The outer thread only starts an inner thread, so the net effect is that loadRadios runs off
     * the UI thread, as the swipe callback requires.
     */
    private void reloadRadios() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadRadios();
                    }
                }).start();
            }
        }).start();
    }

    /**
     * Needs swipeRefresh, which setupViews assigns.
     */
    private void stopRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Hides the list and shows the shared error view with the no-connection text. Setting the
     * click listener again replaces the earlier one, so a retry button only ever holds one
     * handler.
     */
    private void showOffline() {
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        ((TextView) errorView.findViewById(R.id.error_desc)).setText(R.string.no_conn);

        Button retryButton = errorView.findViewById(R.id.btn_on_error_view);
        retryButton.setText(getString(R.string.retry));
        retryButton.setOnClickListener(v -> onRetryClick(v));
    }

    /**
     * Uses the same error view as showOffline but with the no-channels text, and its retry is
     * routed to onRetryFromError.
     */
    private void showNoRadios() {
        recyclerView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);

        ((TextView) errorView.findViewById(R.id.error_desc)).setText(R.string.no_radio_channels_available);

        Button retryButton = errorView.findViewById(R.id.btn_on_error_view);
        retryButton.setText(getString(R.string.retry));
        retryButton.setOnClickListener(v -> onRetryFromError(v));

    }

    /**
     * Clears the spinner, hides the error view and shows the list. It runs after bindAdapter in
     * the same UI queue.
     */
    private void showRadioList() {
        swipeRefresh.setRefreshing(false);
        errorPanel.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Swaps in the adapter built by the latest load. From then on, onQueryTextChange filters this
     * new adapter.
     */
    private void bindAdapter() {
        recyclerView.setAdapter(adapter);
    }

    private void startRefresh() {
        swipeRefresh.setRefreshing(true);
    }

    /**
     * Buffering state: the progress indicator is visible and both play and pause are hidden.
     */
    public void showPlayerPanel() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).topPanelProgress.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).topPanelPlay.setVisibility(View.GONE);
            ((MainActivity) getActivity()).topPanelPause.setVisibility(View.GONE);
        }
    }

    /**
     * Copies EXTRA_RADIO_ID and EXTRA_RADIO_NAME into the guide screen's EXTRA_CHANNEL_* extras
     * and tags the type as "radio". A null intent or a missing id shows an error toast instead,
     * and a detached fragment does nothing.
     */
    public void showEpg(Intent intentWithSourceData) {
        if (getContext() != null) {
            Log.d(TAG, "yyyyP: in showEPG(Intent intentWithSourceData) ");

            // Build and start intent if channel has id
            if (intentWithSourceData != null && intentWithSourceData.getStringExtra("EXTRA_RADIO_ID") != null) {
                Intent intent = new Intent(getContext(), ChannelEPGActivity.class);
                intent.putExtra("EXTRA_CHANNEL_ID", intentWithSourceData.getStringExtra("EXTRA_RADIO_ID"));
                intent.putExtra("EXTRA_CHANNEL_NAME", intentWithSourceData.getStringExtra("EXTRA_RADIO_NAME"));
                intent.putExtra("EXTRA_CHANNEL_TYPE", "radio");
                startActivity(intent);
            } else {
                Toasty.error(getContext(), getString(R.string.channel_info_unavailable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showChannel(RadioChannel radioModel) {
        showPlayerPanel();

        updateMainPlayer(radioModel);
    }

    /**
     * Returning false leaves submit handling to the SearchView, because filtering already happens
     * on every text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Stopped state: only the play button is visible.
     */
    public void showRadioPanel() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).topPanelProgress.setVisibility(View.GONE);
            ((MainActivity) getActivity()).topPanelPlay.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).topPanelPause.setVisibility(View.GONE);
        }
    }

    /**
     * For type 2 the guide opens even when currentChannel has no channel id. For other types a
     * null channel id shows a toast and returns. For example, after a type 1 playback intent
     * channelId is not set by that branch, so it keeps whatever an earlier channel stored, or
     * stays null.
     */
    public void openEpg(int type) {
        if (getContext() != null) {
            Intent intent;
            if (type == 2) {
                intent = new Intent(getContext(), ChannelEPGActivity.class);
            } else {
                if (currentChannel.getChannelId() == null) {
                    Toasty.error(getContext(), getString(R.string.channel_info_unavailable), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    intent = new Intent(getContext(), ChannelEPGActivity.class);
                }
            }

            intent.putExtra("EXTRA_CHANNEL_ID", currentChannel.getChannelId());
            intent.putExtra("EXTRA_CHANNEL_NAME", currentChannel.getName());
            intent.putExtra("EXTRA_CHANNEL_TYPE", "radio");
            startActivity(intent);
        }
    }

    /**
     * Replaces currentChannel with a new type 2 record built from the EXTRA_RADIO_* extras and
     * shows the buffering panel. It then copies the name and slogan into the panel and requests
     * ads keyed by the radio id. The intent must be non-null while the fragment is attached.
     */
    public void showRadioFromIntent(Intent intent) {
        showPlayerPanel();
        if (getActivity() != null) {
            currentChannel = new RadioListFragment.NowPlaying();
            currentChannel.setType(2);
            currentChannel.setName(intent.getStringExtra("EXTRA_RADIO_NAME"));
            currentChannel.setSlogan(intent.getStringExtra("EXTRA_RADIO_SLOGAN"));
            currentChannel.setLogoUrl(intent.getStringExtra("EXTRA_LOGO_URL"));
            currentChannel.setChannelId(intent.getStringExtra("EXTRA_RADIO_ID"));

            ((MainActivity) getActivity()).currentRadioTitle.setText(currentChannel.getName());
            ((MainActivity) getActivity()).currentRadioDetail.setText(currentChannel.getSlogan());
            ((MainActivity) getActivity()).currentRadioTitleBig.setText(currentChannel.getName());
            ((MainActivity) getActivity()).currentRadioDetailBig.setText(currentChannel.getSlogan());

            // When this runs on the UI thread, runOnUiThread calls loadAltLogo at once rather than
            // queuing it.
            getActivity().runOnUiThread(this::loadAltLogo);

            ((MainActivity) getActivity()).requestAdsOnline(intent.getStringExtra("EXTRA_RADIO_ID"));

        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both filter with "". Any exception, such as a
     * null adapter before the first successful load, is logged. Returning true marks the change as
     * handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        try {
            if (TextUtils.isEmpty(newText)) {
                adapter.getFilter().filter("");
            } else {
                adapter.getFilter().filter(newText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * A simple pojo to hold the currently playing channel info for later retrieval
     */
    public static class NowPlaying {
        private int type = 0;
        private String altName;
        private String title;
        private String name;
        private String imageUrl;
        private String id;
        private String streamUrl;
        private String slogan;
        private String channelId;
        private String logo;
        private String logoUrl;
        private String detail;
        private String extra;
        private String subtitle;
        private String extraId;
        /**
         * The same value is the default that handlePlaybackIntent uses when the intent carries no
         * session id.
         */
        private int audioSessionId = -1000010;
        private String audioUrl;

        public int getAudioSessionId() {
            return audioSessionId;
        }

        public void setAudioSessionId(int audioSessionId) {
            this.audioSessionId = audioSessionId;
        }

        public void setAudioUrl(String audioUrl) {
            this.audioUrl = audioUrl;
        }

        public String getAltName() {
            return altName;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setAltName(String altName) {
            this.altName = altName;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getName() {
            return name;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public int getType() {
            return type;
        }

        public void setStreamUrl(String streamUrl) {
            this.streamUrl = streamUrl;
        }

        public String getSlogan() {
            return slogan;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getChannelId() {
            return channelId;
        }

        public void setSlogan(String slogan) {
            this.slogan = slogan;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogoUrl(String logoUrl) {
            this.logoUrl = logoUrl;
        }

        public String getDetail() {
            return detail;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public String getExtra() {
            return extra;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public String getExtraId() {
            return extraId;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setExtraId(String extraId) {
            this.extraId = extraId;
        }

        public void setId(String id) {
            this.id = id;
        }

        /** The programme to record: the event id, held only while a programme (type 1) plays. */
        public String getRecordingData() {
            return type == 1 ? extraId : null;
        }

        /** The channel whose programme guide the panel opens. */
        public String getEpg() {
            // Returns channelId for every type, but only the type 2 paths set it.
            return channelId;
        }
    }

    /**
     * "-1" means no channel has been saved. In that case the first cached channel is used, and if
     * there is none the method returns without touching the panel, as it does when the saved
     * channel is no longer cached. It needs currentChannel, which onCreate creates, and it leaves
     * the panel in the stopped state with play visible.
     */
    public void restoreLastPlayed() {
        // With no saved setting the default "-1" is returned, which selects the first-channel
        // branch.
        String lastPlayedChannelId = TvUtils.getSettingOrDefault(getContext(), "LAST_PLAYED_RADIO_CHANNEL_ID", "-1");
        RadioChannel radioModel;

        if (lastPlayedChannelId.equals("-1")) {
            radioModel = TvUtils.getFirstRadioChannel(getContext());
            if (radioModel == null) {
                Log.d(TAG, "totallyRemoveSlidingPanel();");
                return;
            }
            // The first channel's id becomes the channel id, so openEpg has an id to pass on.
            lastPlayedChannelId = radioModel.getId();
            if (radioModel == null) {
                throw new RuntimeException("This aint supposed to be null..");
            }
        } else {
            // A saved id that no longer resolves to a channel leaves the panel as it is, like
            // having no channel at all.
            radioModel = TvUtils.getRadioChannelByKey(getContext(), lastPlayedChannelId);
            if (radioModel == null) {
                return;
            }
        }

        // Update currently playing channel
        currentChannel.setType(2);
        currentChannel.setChannelId(lastPlayedChannelId);
        // As in handlePlaybackIntent for type 2, imageUrl receives the channel's URL rather than
        // an image address.
        currentChannel.setImageUrl(radioModel.getUrl());
        currentChannel.setLogoUrl(radioModel.getLogoUrl());
        currentChannel.setName(radioModel.getName());
        currentChannel.setSlogan(radioModel.getSlogan());
        Log.wtf(TAG, "currentlyPlayingStuff.getChannelLogoUrl(): " + currentChannel.getLogoUrl());

        // Update sliding pane
        if (getActivity() != null) {
            // The logo is loaded directly, since setupViews calls this method from onViewCreated
            // on the UI thread.
            ImageLoader
                    .with(this)
                    .load(currentChannel.getLogoUrl())
                    .into(((MainActivity) getActivity()).currentRadioImage);

            ((MainActivity) getActivity()).currentRadioTitle.setText(currentChannel.getName());
            ((MainActivity) getActivity()).currentRadioDetail.setText(currentChannel.getSlogan());

            ((MainActivity) getActivity()).currentRadioTitleBig.setText(currentChannel.getName());
            ((MainActivity) getActivity()).currentRadioDetailBig.setText(currentChannel.getSlogan());

            ((MainActivity) getActivity()).topPanelProgress.setVisibility(View.GONE);
            ((MainActivity) getActivity()).topPanelPlay.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).topPanelPause.setVisibility(View.GONE);

            ((MainActivity) getActivity()).hideAds();
        }
    }

    /**
     * Shows the stopped panel, then maps the intent's generic EXTRA_NAME, EXTRA_DETAIL,
     * EXTRA_LOGO_URL, EXTRA_ID and EXTRA_STREAM_URL into different NowPlaying fields by
     * EXTRA_TYPE. For example, with type 1 and EXTRA_DETAIL "Morning show", that text is stored in
     * logo and shown as the detail line. currentChannel must already exist, so this needs onCreate
     * to have run.
     */
    public void handlePlaybackIntent(Intent intent) {
        showRadioPanel();

        // A missing EXTRA_TYPE yields 0, which reaches the unknown-type branch. That branch only
        // logs, but the session id below is still copied.
        int type = intent.getIntExtra("EXTRA_TYPE", 0);
        if (type == 2) {
            currentChannel.setType(2);
            currentChannel.setName(intent.getStringExtra("EXTRA_NAME"));
            currentChannel.setSlogan(intent.getStringExtra("EXTRA_DETAIL"));
            currentChannel.setLogoUrl(intent.getStringExtra("EXTRA_LOGO_URL"));
            currentChannel.setChannelId(intent.getStringExtra("EXTRA_ID"));
            currentChannel.setImageUrl(intent.getStringExtra("EXTRA_STREAM_URL"));

            // Update sliding pane
            if (getActivity() != null) {
                ((MainActivity) getActivity()).currentRadioTitle.setText(currentChannel.getName());
                ((MainActivity) getActivity()).currentRadioTitleBig.setText(currentChannel.getName());

                ((MainActivity) getActivity()).currentRadioDetail.setText(currentChannel.getSlogan());
                ((MainActivity) getActivity()).currentRadioDetailBig.setText(currentChannel.getSlogan());

                // Only the channel branch requests ads. The programme and third-kind branches only
                // load a logo.
                getActivity().runOnUiThread(this::loadChannelLogo);

                ((MainActivity) getActivity()).requestAdsOnline(currentChannel.getChannelId());
            }

        } else if (type == 1) {
            currentChannel.setType(1);
            currentChannel.setTitle(intent.getStringExtra("EXTRA_NAME"));
            currentChannel.setLogo(intent.getStringExtra("EXTRA_DETAIL"));
            currentChannel.setDetail(intent.getStringExtra("EXTRA_LOGO_URL"));
            currentChannel.setExtraId(intent.getStringExtra("EXTRA_ID"));
            currentChannel.setStreamUrl(intent.getStringExtra("EXTRA_STREAM_URL"));

            // Update sliding pane
            if (getActivity() != null) {
                ((MainActivity) getActivity()).currentRadioTitle.setText(currentChannel.getTitle());
                ((MainActivity) getActivity()).currentRadioDetail.setText(currentChannel.getLogo());

                ((MainActivity) getActivity()).currentRadioTitleBig.setText(currentChannel.getTitle());
                ((MainActivity) getActivity()).currentRadioDetailBig.setText(currentChannel.getLogo());

                getActivity().runOnUiThread(this::loadProgramLogo);
            }
        } else if (type == 3) {
            currentChannel.setType(3);
            currentChannel.setAltName(intent.getStringExtra("EXTRA_NAME"));
            currentChannel.setExtra(intent.getStringExtra("EXTRA_DETAIL"));
            currentChannel.setSubtitle(intent.getStringExtra("EXTRA_LOGO_URL"));
            currentChannel.setId(intent.getStringExtra("EXTRA_ID"));
            currentChannel.setAudioUrl(intent.getStringExtra("EXTRA_STREAM_URL"));

            // Update sliding pane
            if (getActivity() != null) {
                ((MainActivity) getActivity()).currentRadioTitle.setText(currentChannel.getAltName());
                ((MainActivity) getActivity()).currentRadioDetail.setText(currentChannel.getExtra());

                ((MainActivity) getActivity()).currentRadioTitleBig.setText(currentChannel.getAltName());
                ((MainActivity) getActivity()).currentRadioDetailBig.setText(currentChannel.getExtra());

                getActivity().runOnUiThread(this::loadStationLogo);
            }
        } else {
            Log.wtf(TAG, "Unknown type...................................................");
        }
        // Applied for every type. When the extra is missing, the id is set back to -1000010.
        currentChannel.setAudioSessionId(intent.getIntExtra("EXTRA_AUDIO_SESSION_ID", -1000010));
        Log.d(TAG, "Audio::Session::ID:  " + currentChannel.getAudioSessionId());

        getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement RadioListener, otherwise attaching fails with a
        // RuntimeException. The host is stored in the static field shared by all instances.
        if (context instanceof RadioListFragment.RadioListener) {
            listener = (RadioListFragment.RadioListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNewsFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing false resets menuReady before any menu exists.
        setUserVisibleHint(false);
        // Without this, onCreateOptionsMenu is never called, menuReady stays false and setupSearch
        // keeps polling.
        setHasOptionsMenu(true); // for searchView

        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }

        // Intent filters for playback updates
        IntentFilter iF = new IntentFilter("ACTION_UPDATE_RADIO_INFO");
        iF.addAction("ACTION_SHOW_RADIO_BUFFERRING");
        iF.addAction("ACTION_SHOW_RADIO_BUFFERRING");
        iF.addAction("ACTION_LOADING_EPG_FAILED");
        iF.addAction("ACTION_RESET_RADIO_CARD");

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CHANGING_RADIO_CHANNEL");
        filter.addAction("ACTION_CHANGING_RADIO_PROGRAM");

        // Released in onDestroy through abandonFocus.
        audioFocusHelper = new AudioFocusHelper(getContext());

        // Must be created here, before onViewCreated, because setupViews' restoreLastPlayed and
        // handlePlaybackIntent write to it without a null check.
        currentChannel = new RadioListFragment.NowPlaying();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // menu is assigned before the volatile flag is set, so a thread released by menuReady
        // reads a non-null menu.
        this.menu = menu;
        menuReady = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_radio_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from releasing audio focus is only logged, so teardown continues.
            audioFocusHelper.abandonFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here so the static field does not keep a detached host. onResume checks for null
        // before using it.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            // Tells the host each time the fragment resumes.
            listener.onPlayerShown();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Before setupSearch has run, searchView is null, so the exception is caught and
            // logged, and setupSearch registers the listener later.
            searchView.setOnQueryTextListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "searchView not yet instantiated");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before the loading thread starts, so swipeRefresh and recyclerView exist before
        // loadRadios posts work that uses them.
        setupViews();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // When no channel is cached yet, the cached list is polled every 500 ms. After the
                // tenth empty check, elapsed reaches 5000 ms and the loop ends. A non-empty list
                // loads at once and returns. Otherwise it falls through to loadRadios, which then
                // shows the no-channels view unless channels arrived meanwhile.
                if (!TvUtils.hasRadioChannel(getContext())) {
                    // First init!
                    Log.e(TAG, "wait 45: First time lauching app...");

                    // Mark it!
                    TvUtils.saveSetting(getContext(), "SETTING_KEY_IS_FIRST_TIME_RUNNING_APP", "false");

                    long elapsed = 0;
                    // Wait up to 5 secs
                    do {
                        if (TvUtils.getRadioChannelList(getContext()).size() > 0) {
                            loadRadios();
                            return;
                        } else {
                            Log.e(TAG, "wait 45: Waiting for radios to be cached");
                            TvUtils.sleep(500L);
                            elapsed += 500l;
                        }
                    } while (elapsed < 5000l);
                    Log.e(TAG, "wait 45: We broke after failing to detect content...");
                } else {
                    Log.e(TAG, "haveRadioChannelsBeenChached = true");
                }
                loadRadios();
            }
        }).start();

        // The ads SDK is initialised with the app id from TvUtils, and a banner is requested for
        // this view.
        MobileAds.initialize(getActivity(), TvUtils.adAppId);

        adView = getView().findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // For subscribers the banner is still requested but its view is hidden.
        if (((MainActivity) getActivity()).isSubscribed()) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // A non-null context stands in for being attached, and the host's listener is used only
        // then.
        if (getContext() != null) {
            listener.onMenuVisibilityChanged(menuVisible);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint fired with: " + isVisibleToUser);
        // Becoming visible starts setupSearch on a new thread, because it blocks until the menu
        // exists. Becoming invisible clears menuReady, so the next visible pass waits for
        // onCreateOptionsMenu again.
        if (isVisibleToUser) {
            getActivity();
            try {
                Log.d(TAG, "VISI_TEST:: Radio Frag Visible");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            new Thread(() -> setupSearch()).start();
        } else {
            menuReady = false;
            try {
                Log.d(TAG, "VISI_TEST:: Radio Frag InVisible");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface RadioListener {
        void onChannelSelected(RadioChannel radioChannelItem);

        /**
         * Called from onResume.
         */
        void onPlayerShown();

        /**
         * Called from setMenuVisibility with the new visibility.
         */
        void onMenuVisibilityChanged(Boolean menuVisible);
    }
}
