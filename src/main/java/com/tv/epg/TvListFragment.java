/*
 * Fetches an electronic programme guide from a web service with Volley, turns its JSON into a list
 * of channel events, and shows them with a pull-to-refresh spinner, an error panel with retry
 * buttons, a top banner for one channel and an ad view. Control runs from onViewCreated through
 * initViews and loadPrograms; a response reaches onEpgResponse, which either parses it or first
 * logs in on a worker thread and then reloads. Failures go to showNetworkError or showJsonError,
 * whose retry buttons hide the error panel and call loadPrograms again. The channels list is
 * shared with the adapter and is refilled in place. The volatile menuReady flag lets a worker
 * thread in setupSearchView wait until onCreateOptionsMenu has stored the menu.
 */
package com.tv.epg;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.tv.activity.MainActivity;
import com.tv.adapter.TvChannelAdapter;
import com.tv.database.TvDatabase;
import com.tv.model.ChannelEvent;
import com.tv.model.EpgEvent;
import com.tv.model.PlaybackState;
import com.tv.util.TvUtils;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnChannelActionListener}
 * interface.
 */
public class TvListFragment extends android.support.v4.app.Fragment implements android.support.v7.widget.SearchView.OnQueryTextListener {
    /**
     * Bundle key under which newInstance stores the column count and onCreate reads it back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String TAG = "h";
    private final Handler handler = new Handler();
    private final Runnable hideActionBarTask = () -> hideActionBar();
    /**
     * Owned by this fragment but handed by reference to the adapter, so parseEpgResponse clears
     * and refills this same instance rather than replacing it.
     */
    private final ArrayList<ChannelEvent> channels = new ArrayList();
    RelativeLayout adListLayout, topChannelLayout;
    int selectedPosition = 0;
    /**
     * Volatile because onCreateOptionsMenu sets it on the UI thread while setupSearchView polls it
     * from a worker thread.
     */
    private volatile boolean menuReady = false;
    /**
     * Values of one or less pick a linear list; larger values pick a grid with that many columns.
     */
    private int columnCount = 1;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private AdView adView;
    /**
     * Static, so every instance of this fragment shares the one host listener; onAttach sets it
     * and onDetach clears it to null for all of them.
     */
    private static OnChannelActionListener listener;
    private SwipeRefreshLayout swipeRefresh;
    private TvChannelAdapter adapter;
    private Menu menu;
    private RelativeLayout errorLayout;
    private RequestQueue requestQueue;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TvListFragment() {
    }

    @SuppressWarnings("unused")
    public static TvListFragment newInstance(int columnCount) {
        // The column count travels in the arguments bundle so it survives recreation by the
        // fragment manager and is read back in onCreate.
        TvListFragment fragment = new TvListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the error panel before reloading; loadPrograms shows the content again only when the
     * next response parses.
     */
    private void onJsonErrorRetry(View view) {
        errorLayout.setVisibility(View.GONE);
        loadPrograms();
    }

    /**
     * Sorts the failure by the start of the error's text. A no-connection error or a timeout gets
     * the inline error panel with its own message and retry handler. Any other text mentioning
     * java.net or com.android.volley gets a modal dialog and leaves the list as it was. Anything
     * else gets the panel with the raw error text appended.
     */
    private void showNetworkError(final VolleyError error) {
        Log.e(TAG, "[fetchTVsProgramsOnline()] fetching TVs responded with erro: " + error.toString());
        swipeRefresh.setRefreshing(false);

        // The spinner is stopped first so that it does not keep turning whichever branch handles
        // the error.
        if (error.toString().startsWith("com.android.volley.NoConnectionError")) {

            if ("acme".equals("acme")) {
                adListLayout.setVisibility(View.GONE);
                topChannelLayout.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
            }

            errorLayout.setVisibility(View.VISIBLE);

            TextView errorDesc = (TextView) errorLayout.findViewById(R.id.error_desc);
            errorDesc.setText(R.string.no_conn);
            Button retryButton = (Button) errorLayout.findViewById(R.id.btn_on_error_view);
            retryButton.setOnClickListener(view -> onNoConnectionRetry(view));
        } else
            if (error.toString().startsWith("com.android.volley.TimeoutError")) {
                // Timeouts also relabel the retry button, which the no-connection branch leaves
                // with its layout text.
                if ("acme".equals("acme")) {
                    adListLayout.setVisibility(View.GONE);
                    topChannelLayout.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                }

                errorLayout.setVisibility(View.VISIBLE);

                TextView errorDesc = (TextView) errorLayout.findViewById(R.id.error_desc);
                errorDesc.setText(R.string.network_timeout);
                Button retryButton = (Button) errorLayout.findViewById(R.id.btn_on_error_view);
                retryButton.setText(getString(R.string.retry));
                retryButton.setOnClickListener(view -> onTimeoutRetry(view));
            } else
                if (error.toString().contains("java.net") || error.toString().contains("com.android.volley")) {
                    // The dialog needs a live activity, so it is skipped once the fragment is
                    // detached.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showErrorDialog());
                    }
                } else {
                    // getString throws IllegalStateException when the fragment is no longer
                    // attached; catching it keeps a late error callback from crashing the app.
                    try {

                        if ("acme".equals("acme")) {
                            adListLayout.setVisibility(View.GONE);
                            topChannelLayout.setVisibility(View.GONE);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                        }

                        errorLayout.setVisibility(View.VISIBLE);

                        TextView errorDesc = (TextView) errorLayout.findViewById(R.id.error_desc);
                        // The full error text is shown after a localized prefix, for example
                        // "<prefix>: " followed by the error's own toString.
                        errorDesc.setText(getString(R.string.unexpected_network_error) + ": " + error.toString());
                        Button retryButton = (Button) errorLayout.findViewById(R.id.btn_on_error_view);
                        retryButton.setText(getString(R.string.retry));
                        retryButton.setOnClickListener(view -> onGenericErrorRetry(view));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
    }

    /**
     * Runs on the UI thread, posted by parseEpgResponse. It hides the list panes and shows the
     * server-data message followed by the exception text.
     */
    private void showJsonError(JSONException error) {
        swipeRefresh.setRefreshing(false);

        if ("acme".equals("acme")) {
            adListLayout.setVisibility(View.GONE);
            topChannelLayout.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }

        errorLayout.setVisibility(View.VISIBLE);

        TextView errorDesc = (TextView) errorLayout.findViewById(R.id.error_desc);
        errorDesc.setText(getString(R.string.server_data_issues) + " - " + error.toString());


        // Retry hides the panel and calls loadPrograms again with a fresh request.
        Button jsonErrorRetryButton = (Button) errorLayout.findViewById(R.id
                .btn_on_error_view);

        jsonErrorRetryButton.setOnClickListener(view -> onJsonErrorRetry(view));
    }

    /**
     * Quietly does nothing when detached or when the database fails to open. Otherwise it posts
     * the refresh spinner to the UI thread and queues one GET request whose success and error
     * callbacks drive the rest of the screen.
     */
    private void loadPrograms() {
        if (getContext() == null)
            return;

        Log.d(TAG, "Over called::: start of fetchTVsProgramsOnline()");
        final TvDatabase tvDatabase = new TvDatabase(getContext());
        // A return code of zero is the only case that proceeds; any other code returns before a
        // request is sent or the spinner is started.
        final long dbExceptionCode = tvDatabase.open();
        if (dbExceptionCode == 0) {
            tvDatabase.hasSavedConfig(getContext());
            tvDatabase.close();
        } else {
            return;
        }
        Log.d(TAG, "Over called::: some stored tvs exist");

        // Only logs; the method goes on even when called off the UI thread, for example from
        // reloadAfterLogin's caller chain.
        if (!TvUtils.isMainThread()) {
            Log.e(TAG, "-");
            Log.e(TAG, "Call this on UI thread");
            Log.e(TAG, "-");
        }

        // The spinner change is posted, not run directly, so it lands on the UI thread even when
        // loadPrograms is called from elsewhere.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showRefreshing());
        }

        // One queue serves every call, including retries and pull-to-refresh, until onDestroy.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        // The saved session id, or an empty string when none is stored, is appended to the URL
        // returned by serverUrl.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                TvUtils.serverUrl(getContext(), "https://epg-service.example/api/epg?duration=0&type=tv&PHPSESSID=")
                        + TvUtils.getSettingOrDefault(getContext(), "PHPSESSID", ""),

                response -> onEpgResponse(response),

                error -> showNetworkError(error)) {

            // Returns an empty map, so no extra parameters are added to the request.
            @Override
            protected Map<String, String> getParams() {
                return new HashMap<>();
            }
        };

        // Queueing starts the request asynchronously; onEpgResponse or showNetworkError runs when
        // it finishes.
        requestQueue.add(stringRequest);
    }

    private void onGenericErrorRetry(View view) {
        errorLayout.setVisibility(View.GONE);
        loadPrograms();
    }

    /**
     * Must run after the view exists; it returns early when getView is null. The ad list and
     * top-channel panes start hidden until showContent reveals them after a successful parse.
     */
    private void initViews() {
        if (getView() == null) {
            return;
        }

        errorLayout = getView().findViewById(R.id.error);
        errorLayout.setVisibility(View.GONE);

        if ("acme".equals("acme")) {
            adListLayout = getView().findViewById(R.id.ad_list);
            topChannelLayout = getView().findViewById(R.id.top_channel_in_focus);
        } else {
            // Set the adapter
            recyclerView = getView().findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);
            // Uses the column count read in onCreate; for example, 1 gives a vertical list and 3
            // gives a three-column grid.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));
            }
            recyclerView.setVisibility(View.GONE);
        }

        adListLayout.setVisibility(View.GONE);
        topChannelLayout.setVisibility(View.GONE);

        swipeRefresh = getView().findViewById(R.id.swipe);
        // Pull-to-refresh simply reissues the same request through loadPrograms.
        swipeRefresh.setOnRefreshListener(() -> onRefresh());

        hideErrorView();
    }

    private void onTimeoutRetry(View view) {
        errorLayout.setVisibility(View.GONE);
        loadPrograms();
    }

    /**
     * Rebuilds the channels list from the response. For each key under "channels" it builds one
     * ChannelEvent from the channel looked up by key and the last event in that key's array. It
     * then refreshes or creates the adapter and posts showContent. Any JSONException aborts the
     * rest and posts showJsonError, leaving in the list whatever channels were added before the
     * failure.
     */
    private void parseEpgResponse(String response) {
        if (TvUtils.isMainThread()) {
            Log.wtf(TAG, "Run this on wORKER THREAD");
        }

        try {
            JSONObject jsonResponse = new JSONObject(response);
            // Cleared before parsing the rest, so a failure part-way leaves only the channels read
            // so far.
            channels.clear();

            // The nested object is read as JSON text and parsed again into a local object that
            // shadows the field; the field is reached through this.channels.
            String channelsString = jsonResponse.getString("channels");
            Log.d(TAG, "channels::: " + channelsString);

            JSONObject channels = new JSONObject(channelsString);
            Iterator<String> keys = channels.keys();

            while (keys.hasNext()) {
                String channelID = keys.next();
                Log.d(TAG, "channelID: " + channelID);
                // A value that is not an array makes getJSONArray throw, which ends the whole
                // parse in the catch below.
                JSONArray channelsArray = channels.getJSONArray(channelID);

                if (channelsArray == null) {
                    Log.e(TAG, "Cannot find EPG for " + channelID + ". channelsArray == null");
                } else if (channelsArray.length() == 0) {
                    Log.e(TAG, "Cannot find EPG for " + channelID + ". channelsArray.length() == 0");
                } else {
                    // One event per channel is expected; with more, only logging marks it, and the
                    // loop still reads them all.
                    if (channelsArray.length() != 1) {
                        Log.e(TAG, "-");
                        Log.e(TAG, "How can you get such??: " + channelsArray.length());
                        Log.e(TAG, "-");
                    }

                    Log.d(TAG, "xxx: " + channelsArray.getJSONObject(0));

                    EpgEvent currentAvailableEpgEvent = null;

                    Log.d(TAG, "Getting programs for: " + channelID);

                    // Each pass overwrites currentAvailableEpgEvent, so with three entries the
                    // channel ends up with the third one.
                    for (int i = 0; i < channelsArray.length(); i++) {
                        JSONObject epgData = channelsArray.getJSONObject(i);
                        // eventId, title, startTime, endTime and duration are required; a missing
                        // one throws and aborts the whole response.
                        String epgID = epgData.getString("eventId");
                        Log.d(TAG, "ProgramID: " + epgID);
                        String title = epgData.getString("title");
                        Log.d(TAG, "title:::: " + title);
                        String startTime = epgData.getString("startTime");
                        String endTime = epgData.getString("endTime");
                        String duration = epgData.getString("duration");
                        // The optional fields each have their own try, so a missing one just keeps
                        // its empty default and parsing continues.
                        String rule = "";
                        try{
                            rule = epgData.getString("rule");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        String availability = "";
                        try{
                            availability = epgData.getString("availability");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        String genres = "";
                        try{
                            genres = epgData.getString("genres");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        String score = "";
                        try{
                            score = epgData.getString("score");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        String poster = "";
                        try{
                            poster = epgData.getString("poster");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        String backdrop = "";
                        try{
                            backdrop = epgData.getString("backdrop");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        // Start and end strings go through TvUtils.parseDateTime; the eighth
                        // argument is always passed as an empty string.
                        currentAvailableEpgEvent = new EpgEvent(
                                epgID,
                                title,
                                TvUtils.parseDateTime(startTime),
                                TvUtils.parseDateTime(endTime),
                                duration,
                                rule,
                                availability,
                                "",
                                genres,
                                score,
                                poster,
                                backdrop);
                        Log.d(TAG, "Availability for: " + epgID + " is: " + availability);
                    }

                    // The channel comes from TvUtils.getRadioChannelByKey using the JSON key, so
                    // it may be null when the key is not known.
                    ChannelEvent channelEvent = new ChannelEvent(
                            TvUtils.getRadioChannelByKey(getContext(), channelID),
                            currentAvailableEpgEvent);
                    this.channels.add(channelEvent);
                    // The channel whose id is "Bukedde1" also fills the top banner. A channel the
                    // stored playlist lacks gives an event without a channel.
                    if ("acme".equals("acme") && channelEvent.channel != null && channelEvent.channel.getId().equals("Bukedde1")) {
                        showCurrentProgram(channelEvent);
                    }
                }
            }

            Log.d(TAG, "arrayListChannelWithProgram.size(): " + this.channels.size());

            // The adapter keeps a reference to the channels list, so a notify is enough after the
            // first response; otherwise it is created once with the shared listener.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                Log.d(TAG, "adapter667 not null, just notifying data change");
            } else {
                Log.d(TAG, "adapter667 is null, resetting it...");
                this.adapter = new TvChannelAdapter(getContext(), this.channels, listener, false);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> attachAdapter());
                }
            }

            // The reveal is posted to the UI thread and is skipped when the fragment has been
            // detached.
            if (this.getActivity() != null)
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> showContent());

        } catch (JSONException e) {
            // Catches every JSONException from the parse, whether from bad top-level JSON or from
            // a required field missing deep in one channel.
            e.printStackTrace();
            Log.d(TAG, "Got json error & fetchOnLineContentAfterwards is false so showing error");

            Log.wtf(TAG, "-");
            Log.wtf(TAG, "Error: " + e.toString());
            Log.wtf(TAG, "Response: " + response);
            Log.wtf(TAG, "-");
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showJsonError(e));
            }
        }
    }

    private void hideErrorView() {
        if (getView() != null) {
            getView().findViewById(R.id.error).setVisibility(View.GONE);
        }
    }

    private void onNoConnectionRetry(View view) {
        errorLayout.setVisibility(View.GONE);
        loadPrograms();
    }

    /**
     * Called by Volley with the raw body. A body of at least 33 characters whose first 32 contain
     * "not logged" starts a background login instead of parsing, so a 40-character reply starting
     * "not logged in" triggers login. A 20-character reply, or a longer one without that phrase
     * near the start, is parsed as JSON.
     */
    private void onEpgResponse(String response) {
        Log.d(TAG, "[fetchTVsProgramsOnline()] Response in epg onResponse: " + Html.fromHtml(response));

        // The server answers with a short "not logged" notice when the session has expired
        if (response.length() >= 33 && response.substring(0, 32).contains("not logged")) {
            Log.e(TAG, "User is NOT logged In. Silently logging user in!");
            new Thread(() -> loginToServer()).start();
        } else
            parseEpgResponse(response);
    }

    private void onRefresh() {
        loadPrograms();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnChannelActionListener {
        void onChannelSelected(ChannelEvent event);

        void onWatchRequested(ChannelEvent event);
    }

    /**
     * Runs on a worker thread started by setUserVisibleHint. It polls menuReady every 100 ms until
     * onCreateOptionsMenu has stored the menu, then wires this fragment as the search view's query
     * listener.
     */
    private void setupSearchView() {
        while (!menuReady) {
            TvUtils.sleep(100);
        }

        // Any failure finding the search item, for example a menu without that item, is printed
        // and otherwise ignored.
        try {
            searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setOnQueryTextListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the spinner, shows the ad list and top-channel panes, and hides any error panel; it is
     * posted after a successful parse.
     */
    private void showContent() {
        swipeRefresh.setRefreshing(false);

        if ("acme".equals("acme")) {
            adListLayout.setVisibility(View.VISIBLE);
            topChannelLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }

        errorLayout.setVisibility(View.GONE);

    }

    /**
     * The adapter is set on the RecyclerView only when the negated comparison holds.
     */
    private void attachAdapter() {
        if (!"acme".equals("acme")) {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Shows a cancelable modal with a single OK button, used for network errors that do not get
     * the inline panel.
     */
    private void showErrorDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.error)
                .content(R.string.network_error)
                .negativeText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).cancelable(true).show();
    }

    /**
     * Runs off the UI thread, started by onEpgResponse. Credentials come from saved settings. When
     * isLoggedIn() is true, the value from getSessionId() is saved as "PHPSESSID" and the list
     * reloads; otherwise a failure toast is shown. UI work is posted to the UI thread and skipped
     * once detached.
     */
    private void loginToServer() {
        // Blocks this worker thread on the login call; the literal defaults are passed when no
        // credentials are saved.
        PlaybackState loginResult = TvUtils.loginUser(
                getContext(), TvUtils.getSettingOrDefault(getContext(), "SETTING_KEY_LOGIN_EMAIL", "user@mail.example"),
                TvUtils.getSettingOrDefault(getContext(), "SETTING_KEY_LOGIN_PASSWORD", "PASSWORD_PLACEHOLDER"));

        if (loginResult.isLoggedIn()) {
            TvUtils.saveSetting(getContext(), "PHPSESSID", loginResult.getSessionId());
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> reloadAfterLogin());
        } else if (getActivity() != null)
            getActivity().runOnUiThread(() -> showAuthFailedMessage());
    }

    private void showAuthFailedMessage() {
        Toasty.error(getContext(), getContext().getString(R.string.failed_auth_with_server), Toast
                .LENGTH_SHORT).show();
    }

    private void reloadAfterLogin() {
        loadPrograms();
    }

    private void showRefreshing() {
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Looks up the support action bar and hides it, doing nothing when detached or when the
     * activity has no action bar.
     */
    private void hideActionBar() {
        ActionBar actionBar = null;
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            actionBar = activity.getSupportActionBar();
        }

        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Filtering is delegated to the adapter's filter; a null or empty query filters with an
        // empty string. Before the first response creates the adapter, typing does nothing.
        if (adapter != null) {
            if (TextUtils.isEmpty(newText)) {
                adapter.getFilter().filter("");
            } else {
                adapter.getFilter().filter(newText);
            }
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnChannelActionListener; any other context fails fast with a
        // RuntimeException.
        if (context instanceof OnChannelActionListener) {
            listener = (OnChannelActionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnNewsFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the fragment invisible at creation, which also clears menuReady, and asks for
        // onCreateOptionsMenu to be called.
        setUserVisibleHint(false);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is stored before the flag is raised, so a worker thread that sees menuReady as
        // true also finds the menu set.
        this.menu = menu;
        menuReady = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tv_list, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shared queue when the fragment is destroyed; the field is not reset, so a
        // later loadPrograms would add to the stopped queue.
        if (requestQueue != null) requestQueue.stop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the static listener, which also affects any other instance of this fragment still
        // showing.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must come first because loadPrograms and the callbacks it triggers use the
        // views it looks up.
        initViews();
        loadPrograms();

        adView = getView().findViewById(R.id.adView);

        AdRequest adRequest;
        // The host must be MainActivity, or this cast throws. Subscribers get the ad view hidden;
        // both branches build the same plain request and load it.
        if (!((MainActivity) getActivity()).isSubscribed()) {
            MobileAds.initialize(getActivity(), TvUtils.adAppId);
            adRequest = new AdRequest.Builder().build();
        } else {
            adView.setVisibility(View.GONE);
            adRequest = new AdRequest.Builder().build();
        }

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible starts a worker thread that waits for the menu and then attaches the
        // search listener.
        if (isVisibleToUser) {
            try {
                Log.d(TAG, "VISI_TEST:: TV Frag Visible");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            getActivity();
            new Thread(() -> setupSearchView()).start();
        } else {
            // Resetting the flag makes the next search setup wait until onCreateOptionsMenu runs
            // again.
            menuReady = false;
            try {
                Log.d(TAG, "VISI_TEST:: TV Frag InVisible");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the top banner from one channel's event and wires its watch button to the host. The
     * start and end times are formatted as HH:mm and then passed through convertTime12h. The event
     * must be non-null, because its fields are read without a check.
     */
    void showCurrentProgram(ChannelEvent channelEvent) {
        TextView tvTime = (TextView) topChannelLayout.findViewById(R.id.start);
        TextView tvTimeEnd = (TextView) topChannelLayout.findViewById(R.id.end);
        TextView watchButton = (TextView) topChannelLayout.findViewById(R.id.btn_watch);
        ImageView imgView = (ImageView) topChannelLayout.findViewById(R.id.img);
        TextView currentProgramName = (TextView) topChannelLayout.findViewById(R.id.current_program_name);

        // The same two-step formatting is applied to the end time below.
        String time = TvUtils.convertTime12h(TvUtils.formatTimestamp(channelEvent.event.getStartTime(), "HH:mm"));
        tvTime.setText(time);
        time = TvUtils.convertTime12h(TvUtils.formatTimestamp(channelEvent.event.getEndTime(), "HH:mm"));
        tvTimeEnd.setText(time);
        currentProgramName.setText(channelEvent.event.getTitle());

        if ("acme".equals("acme"))
            imgView.setImageResource(R.drawable.logo_transparent_smaller_bukedde);

        // The click reads the static listener when pressed, so it reaches whichever host is
        // attached at that moment.
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onWatchRequested(channelEvent);
            }
        });

    }
}
