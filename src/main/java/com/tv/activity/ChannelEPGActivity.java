/*
 * Shows one channel's program guide as eight swipeable day pages, running from four days back to
 * three days ahead, with today in the middle. Each page is an EpgFragment that fetches its day's
 * events with Volley and parses the JSON on a background thread. It then posts the event list back
 * to the UI thread, where a RecyclerView timeline marks each event as past, running or future.
 * Tapping an event opens a popup menu that can start a recording, open the player, set an alarm
 * reminder, show details, or fetch a timeshift URL, download it and save a database row. The
 * channel ID comes from the launching intent and is read again by the fragment and its adapter.
 * The fragment's epgEvents list and currentProgramIndex are shared by the parser, the adapter and
 * the scroll step.
 */
package com.tv.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.library.RippleView;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.appsource.bukedde.R;
import com.github.vipulasri.timelineview.TimelineView;
import com.tv.broadcast_receivers.ReminderBroadcastReceiver;
import com.tv.database.DownloadsDatabase;
import com.tv.model.EpgEvent;
import com.tv.util.DemoApplication;
import com.tv.util.DownloadHelper;
import com.tv.util.DrawableHelper;
import com.tv.util.TvUtils;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the toolbar, the tab strip and the day pager. The channel's ID and name come only from the
 * launching intent's EXTRA_CHANNEL_ID and EXTRA_CHANNEL_NAME extras, which the fragments later
 * read back through getActivity().getIntent().
 */
public class ChannelEPGActivity extends AppCompatActivity {
    private MaterialDialog loadingDialog;
    /**
     * Sets the adapter before setupWithViewPager, since that call makes one tab per adapter page.
     * The tab titles are then written by index, because the adapter supplies no page titles of its
     * own.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_epg);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // setTitle is reached even when getSupportActionBar returned null just above, so the catch
        // keeps a missing action bar from crashing the screen.
        try {
            getSupportActionBar().setTitle(getIntent().getStringExtra("EXTRA_CHANNEL_NAME") + " " + getString(R.string.program_guide));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        EpgPagerAdapter viewPagerAdapter = new EpgPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.container);
        // There are only 8 pages, so a limit of 8 keeps every page alive from page 4: the four
        // pages before it and the three after all fall inside the limit. Each day's fragment is
        // therefore created at once and starts its own request, not when it is swiped to.
        viewPager.setOffscreenPageLimit(8);
        viewPager.setAdapter(viewPagerAdapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Tab i shows the date i - 4 days from today, so tabs 0 to 7 cover four days back through
        // three days ahead, matching the pages that getItem builds.
        for(int i = 0;i < 8;i++){
            String tabTitle = TvUtils.formatDateOffset(i - 4,"MMMM-dd");
            // Keeps the first three letters of the month and everything from the dash on, so
            // "March-05" becomes "Mar-05". The three middle tabs then replace this with the
            // yesterday, today and tomorrow strings.
            String formattedTabTitle = tabTitle.substring(0,3) + tabTitle.substring(tabTitle.indexOf('-'),tabTitle.length());
            if(i == 4){
                formattedTabTitle = getString(R.string.today);
            }
            if(i == 3){
                formattedTabTitle = getString(R.string.yesterday);
            }
            if(i == 5){
                formattedTabTitle = getString(R.string.tomorrow);
            }
            // A tab can be missing if the pager has fewer pages than this loop expects, so the
            // null check skips it rather than failing.
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab != null)
                tab.setText(formattedTabTitle);
        }

        // Opens on page 4, which is today under the i - 4 rule.
        viewPager.setCurrentItem(4);
        loadingDialog = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading)).progress(true,0)
                .build();
    }



    /**
     * Maps each page position to a day offset with the same position - 4 rule as the tab titles,
     * so a tab and its page always show the same day. A FragmentStatePagerAdapter may destroy and
     * recreate fragments, which is why each page takes its inputs through newInstance arguments.
     */
    class EpgPagerAdapter extends FragmentStatePagerAdapter {

        EpgPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page 4 is today; earlier pages are past days, later pages are future days.
            String dateOffset = TvUtils.getDateOffset(position - 4);
            // Every page's time string gets the same fixed suffix. showProgramMenu later turns the
            // '+' back into a space before parsing this value.
            dateOffset = dateOffset + "+01:00";
            // The channel ID is read from the activity's intent each time a page is built, so
            // every page shows the same channel.
            return EpgFragment.newInstance(getIntent().getStringExtra("EXTRA_CHANNEL_ID"),dateOffset);
        }

        @Override
        public int getCount() {
            // Show 8 total pages.
            return 8;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_channel_epg, menu);
        return true;
    }

    /**
     * Only the up button is handled here; it closes the screen. Every other item goes to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A static nested class, so the system can recreate it from its arguments alone. Its inner
     * adapter reads and writes the fragment's epgEvents and currentProgramIndex directly.
     */
    public static class EpgFragment extends Fragment {
        /**
         * Logs under the activity's class name, not the fragment's.
         */
        private static final String TAG = ChannelEPGActivity.class.getSimpleName();
        private static final String ARG_CHANNEL_ID = "ARG_CHANNEL_ID";
        private static final String ARG_DATE_TIME = "ARG_DATE_TIME";



        /**
         * The views here are looked up in setActions and are null until it has run with a view
         * present.
         */
        RecyclerView recyclerView;
        SwipeRefreshLayout swipeRefresh;
        RelativeLayout errorLayout;
        RelativeLayout errorLayoutCopy;
        Button retryButton;
        private DownloadHelper downloadHelper;
        /**
         * Made lazily by getRequestQueue and shared by the day fetch and by timeshift requests.
         */
        private RequestQueue requestQueue;
        /**
         * This day's own: the last bound position whose event was running, and -1 until one is
         * bound, so a day with no running event scrolls nowhere.
         */
        int currentProgramIndex = -1;


        /**
         * Both values go into the fragment's arguments, which survive recreation. The bundle set
         * last is the one kept, and loadEpg throws if it has no channel ID.
         */
        static EpgFragment newInstance(String channelID,String dateTime) {
            EpgFragment epgFragment = new EpgFragment();
            Bundle args = new Bundle();
            args.putString(ARG_CHANNEL_ID, channelID);
            args.putString(ARG_DATE_TIME, dateTime);
            epgFragment.setArguments(args);

            Bundle bundle = new Bundle();

            bundle.putString(ARG_CHANNEL_ID, channelID);
            bundle.putString(ARG_DATE_TIME, dateTime);
            epgFragment.setArguments(bundle);
            return  epgFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_epg_list, container, false);
        }

        /**
         * setActions must run before loadEpg, because loadEpg turns on swipeRefresh right away.
         * downloadHelper is fetched afterwards, which is enough because it is only used once a
         * timeshift response arrives, later.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            setActions();
            loadEpg();
            downloadHelper = ((DemoApplication) getActivity().getApplication()).getDownloadHelper();

        }
        /**
         * This is the retry button's first listener, set in setActions. It reloads without hiding
         * the error layout; showEpgList hides the layout once loading succeeds.
         */
        private void onRefreshRetryClick(View view) {
            loadEpg();
        }

        /**
         * Each error kind installs its own retry handler, and each handler hides the error layout
         * before reloading so the list can show again.
         */
        private void onErrorRetryClick(View view) {
            errorLayout.setVisibility(View.GONE);
            loadEpg();
        }

        private void onRetryViewClick(View view) {
            errorLayout.setVisibility(View.GONE);
            loadEpg();
        }

        private void onNetworkErrorRetryClick(View view) {
            errorLayout.setVisibility(View.GONE);
            loadEpg();
        }

        private void onTimeoutRetryClick(View view) {
            errorLayout.setVisibility(View.GONE);
            loadEpg();
        }

        private void onNoConnectionRetryClick(View view) {
            errorLayout.setVisibility(View.GONE);
            loadEpg();
        }
        /**
         * Does nothing without a view. errorLayout and errorLayoutCopy are found by the same ID,
         * so both fields refer to one view.
         */
        void setActions() {
            if (getView() != null) {
                errorLayout = getView().findViewById(R.id.error);
                errorLayout.setVisibility(View.GONE);
                retryButton = getView().findViewById(R.id.btn_on_error_view);
                retryButton.setOnClickListener(this::onRefreshRetryClick);
                errorLayoutCopy = getView().findViewById(R.id.error);
                errorLayoutCopy.setVisibility(View.GONE);

                recyclerView = getView().findViewById(R.id.recycler_view);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                // The rows do not change the list's own size, so RecyclerView can skip
                // re-measuring the list when its content changes.
                recyclerView.setHasFixedSize(true);
                swipeRefresh = getView().findViewById(R.id.swipe);
                // A pull-to-refresh runs the same loadEpg path as the first load.
                swipeRefresh.setOnRefreshListener(this::refreshEpg);
            }
        }
        /**
         * Needs setActions to have run first, since swipeRefresh is used straight away. Returns
         * quietly when detached and throws when the channel ID argument is missing. duration=1440
         * asks for 1440 minutes, that is 24 hours, from the page's time. PHPSESSID falls back to
         * "" when it was never stored. The page's request queue is made on the first call.
         */
        void loadEpg() {
            if (getContext() == null){
                return;
            }

            // The spinner is turned off only by showEpgList or by an error screen, so every
            // outcome of the request has to reach one of them.
            swipeRefresh.setRefreshing(true);

            if ((getArguments() == null) || (getArguments().getString(ARG_CHANNEL_ID) == null)) {
                throw new RuntimeException("Must not be null");
            }

            // Asks for the one channel, plus the optional detail fields that parseEpgResponse
            // reads with fallbacks.
            String url = TvUtils.serverUrl(getContext(), "https://epg-service.example/api/epg") + "?" +
                    "time=" + getArguments().getString(ARG_DATE_TIME) + "&" +
                    "duration=1440" + "&" +
                    "channels=" + getArguments().getString(ARG_CHANNEL_ID) + "&" +
                    "detail=description,score,poster,backdrop,genres" + "&" +
                    "PHPSESSID=" + TvUtils.getSettingOrDefault(getContext(), "PHPSESSID", "");

            // Parsing is handed to a new thread, and every UI change
            // after it goes back through runOnUiThread and is skipped when the fragment has no
            // activity.
            StringRequest request = new StringRequest(Request.Method.GET, url,
                    this::parseEpgAsync,
                    this::postVolleyError) {

                // Volley uses getParams only for POST or PUT bodies, so this empty map changes
                // nothing for a GET. Every input travels in the URL.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> headers = new HashMap<>();
                    return headers;
                }

            };

            getRequestQueue().add(request);
        }

        /** The page's one request queue, made on first use. */
        private RequestQueue getRequestQueue() {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(getContext());
            }
            return requestQueue;
        }
        /**
         * Does nothing when the fragment has no activity, since the error views can't be shown
         * then.
         */
        private void postVolleyError(VolleyError error) {
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showNetworkError(error));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        /**
         * Tells errors apart by their string form. NoConnectionError and TimeoutError also contain
         * "com.android.volley", so those two prefix tests must stay ahead of the broad contains
         * test, or they would fall into the generic network branch. Every branch stops the
         * spinner, hides the list, shows the error layout and points the retry button at a handler
         * that hides the layout and reloads.
         */
        private void showNetworkError(VolleyError error) {
            if (error.toString().startsWith("com.android.volley.NoConnectionError")) {
                swipeRefresh.setRefreshing(false);

                recyclerView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                TextView errorDescView = errorLayout.findViewById(R.id.error_desc);
                errorDescView.setText(R.string.no_conn);

                Button onErrorButton = errorLayout.findViewById(R.id.btn_on_error_view);
                onErrorButton.setText(getString(R.string.retry));
                onErrorButton.setOnClickListener(this::onNoConnectionRetryClick);

            } else if (error.toString().startsWith("com.android.volley.TimeoutError")) {
                swipeRefresh.setRefreshing(false);

                recyclerView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                TextView errorDescView = errorLayout.findViewById(R.id.error_desc);
                errorDescView.setText(R.string.network_timeout);

                Button onErrorButton = errorLayout.findViewById(R.id.btn_on_error_view);
                onErrorButton.setText(getString(R.string.retry));
                onErrorButton.setOnClickListener(this::onTimeoutRetryClick);

            } else if (error.toString().contains("java.net") || error.toString().contains("com.android.volley")) {
                swipeRefresh.setRefreshing(false);

                recyclerView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                TextView errorDescView = errorLayout.findViewById(R.id.error_desc);
                errorDescView.setText(R.string.network_error);

                Button onErrorButton = errorLayout.findViewById(R.id.btn_on_error_view);
                onErrorButton.setText(getString(R.string.retry));
                onErrorButton.setOnClickListener(this::onNetworkErrorRetryClick);

            } else {

                swipeRefresh.setRefreshing(false);

                recyclerView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                TextView errorDescView = errorLayout.findViewById(R.id.error_desc);
                errorDescView.setText(R.string.network_timeout);
                // This second setText replaces the first, so the text shown is the
                // unexpected-error message followed by the error's own string.
                errorDescView.setText(getString(R.string.unexpected_network_error) + ": " + error.toString());

                Button onErrorButton = errorLayout.findViewById(R.id.btn_on_error_view);
                onErrorButton.setText(getString(R.string.retry));
                onErrorButton.setOnClickListener(this::onErrorRetryClick);
            }
        }
        /**
         * Volley delivers the response on the main thread, so the JSON walk is moved to a new
         * thread.
         */
        private void parseEpgAsync(String response) {
            new Thread(() -> {
                parseEpgResponse(response);
            }).start();
        }
        /**
         * Expects an object whose "channels" value holds an array under this page's channel ID.
         * Any JSONException on the way, including a missing required field, sends the whole day to
         * showParseError.
         */
        private void parseEpgResponse(String response) {
            try {

                JSONObject responseJson = new JSONObject(response);
                // org.json's getString turns a nested object into its text, so reparsing it here
                // accepts "channels" either as an object or as a string holding JSON.
                String channelProg = responseJson.getString("channels");
                JSONObject channelsJson = new JSONObject(channelProg);
                // If the channel ID is not a key under "channels", this throws and the parse-error
                // screen is shown.
                JSONArray progData = channelsJson.getJSONArray(getArguments().getString(ARG_CHANNEL_ID));
                // An empty array is only logged. The code falls through and shows an empty list,
                // not an error.
                if (progData.length() <= 0) {
                    Log.e(TAG, "-");
                    Log.e(TAG, "How come there is no EPG content???");
                    Log.e(TAG, "-");
                }
                // A new list is built here and handed to the UI thread, which swaps it in with
                // the new adapter, so the shown list is never changed under its adapter.
                final ArrayList<EpgEvent> events = new ArrayList<>();
                // Walks the array from last to first, so the list is in reverse server order: [A,
                // B, C] becomes [C, B, A].
                for (int i = progData.length() - 1; i >= 0; i--) {
                    JSONObject epgItem = progData.getJSONObject(i);

                    // These six fields are required. If any is missing, getString throws and the
                    // whole day fails, not just this event.
                    String eventId = epgItem.getString("eventId");
                    String title = epgItem.getString("title");
                    String startTime = epgItem.getString("startTime");
                    String endTime = epgItem.getString("endTime");
                    String duration = epgItem.getString("duration");

                    String description = epgItem.getString("description");

                    // The remaining fields are optional; each falls back to "" when absent.
                    String rule;
                    try {
                        rule = epgItem.getString("rule");
                    } catch (JSONException e) {
                        Log.w(TAG, "Rule unavailable in cached event: " + e.toString());
                        rule = "";
                    }

                    // Stays "" when absent. The adapter treats only "none" as having no timeshift,
                    // so an event with no availability field counts as available.
                    String availability = "";
                    try {
                        availability = epgItem.getString("availability");
                        Log.e(TAG, "tynu jyrUI: " + " availability!!" + " for " + eventId + " is " + availability);
                    } catch (JSONException e) {
                        Log.e(TAG, "tynu jyrUI: " + " availability!!" + " for " + eventId + " is " + "Unspecified");
                    }

                    String genres;
                    try {
                        genres = epgItem.getString("genres");
                    } catch (JSONException e) {
                        Log.w(TAG, "genres unavailable in cached event: " + e.toString());
                        genres = "";
                    }

                    String score;
                    try {
                        score = epgItem.getString("score");
                    } catch (JSONException e) {
                        Log.w(TAG, "score unavailable in cached event: " + e.toString());
                        score = "";
                    }

                    String poster = "";
                    try {
                        poster = epgItem.getString("poster");
                        Log.d(TAG, "posterCheck: " + poster);
                    } catch (JSONException e) {
                        Log.w(TAG, "poster unavailable in cached event: " + e.toString());
                    }

                    String backdrop;
                    try {
                        backdrop = epgItem.getString("backdrop");
                    } catch (JSONException e) {
                        Log.w(TAG, "backdrop unavailable in cached event: " + e.toString());
                        backdrop = "";
                    }

                    // Start and end are turned into timestamps once here; the adapter compares
                    // them with System.currentTimeMillis().
                    EpgEvent epgEvent = new EpgEvent(eventId, title, TvUtils.parseDateTime(startTime), TvUtils.parseDateTime(endTime), duration, rule, availability, description, genres, score, poster, backdrop);
                    events.add(epgEvent);

                    Log.w(TAG, "ABC WEEK START: " + TvUtils.parseDateTime(startTime));
                    Log.w(TAG, "ABC WEEK END: " + TvUtils.parseDateTime(endTime));

                }
                try {
                    if (getActivity() != null) {
                        // The list is swapped and the new adapter set in one UI-thread step, so
                        // the adapter never reads a half-built list. Nothing is posted if the
                        // fragment has been detached.
                        getActivity().runOnUiThread(() -> {
                            epgEvents = events;
                            showEpgList();
                        });
                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                Log.e(TAG, "EPG_LID: " + " JSONException: " + e.toString());
                try {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showParseError(e));
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        }
        /**
         * Shows the exception's own text after the server-data message, and wires retry to hide
         * the layout and reload.
         */
        private void showParseError(JSONException e) {
            swipeRefresh.setRefreshing(false);

            recyclerView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);

            TextView errorDescView = errorLayout.findViewById(R.id.error_desc);
            errorDescView.setText(getString(R.string.server_data_issues) + " - " + e.toString());

            Button onErrorButton = errorLayout.findViewById(R.id.btn_on_error_view);
            onErrorButton.setText(getString(R.string.retry));
            onErrorButton.setOnClickListener(this::onRetryViewClick);
        }
        /**
         * Builds a new adapter over the current epgEvents, so a reload fully replaces the rows on
         * screen.
         */
        private void showEpgList() {
            recyclerView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            EpgListAdapter epgListAdapter = new EpgListAdapter();
            recyclerView.setAdapter(epgListAdapter);

            // Posted so it runs after the RecyclerView has laid out and bound its rows, because
            // binding is what sets currentProgramIndex.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, ":Smooth scroll to: " + currentProgramIndex);
                    try {
                        recyclerView.smoothScrollToPosition(currentProgramIndex);
                    } catch (IllegalArgumentException| IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            });

            swipeRefresh.setRefreshing(false);
        }
        private void refreshEpg() {
            loadEpg();
        }

        ArrayList<EpgEvent> epgEvents = new ArrayList<>();
        /**
         * Reads the fragment's epgEvents directly, so that list may only be replaced whole on the
         * UI thread, as parseEpgResponse does.
         */
        public class EpgListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            private final String TAG = EpgListAdapter.class.getSimpleName();


            public class EpgViewHolder extends RecyclerView.ViewHolder {
                TimelineView timeline;
                final TextView titleView;
                final TextView dateView;
                final RippleView rippleView;
                final View itemView;
                /**
                 * getItemViewType is not overridden, so viewType is always 0 here and every row's
                 * timeline line is set up the same way.
                 */
                EpgViewHolder(View itemView, int viewType) {
                    super(itemView);
                    this.itemView = itemView;
                    titleView = itemView.findViewById(R.id.text_timeline_title);
                    dateView = itemView.findViewById(R.id.text_timeline_date);
                    rippleView = itemView.findViewById(R.id.ripple_in_item);
                    timeline = itemView.findViewById(R.id.time_marker);
                    timeline.initLine(viewType);
                }
            }
            EpgListAdapter() {

            }

            @Override
            public int getItemCount() {
                return epgEvents.size();
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                bindItemViewHolder((EpgViewHolder) holder, position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createItemViewHolder(parent, viewType);
            }
            public EpgViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_timeline, parent, false);
                return new EpgViewHolder(view, viewType);
            }
            /**
             * Leaves the row unbound when the fragment is detached, since context lookups below
             * would fail.
             */
            public void bindItemViewHolder(final EpgViewHolder holder, int adapterPosition) {
                if((getActivity() == null) || (getContext() == null)){
                    return;
                }
                long currentTimestamp = System.currentTimeMillis();
                long epgStartTimestamp = epgEvents.get(adapterPosition).getStartTime();
                long epgEndTimestamp = epgEvents.get(adapterPosition).getEndTime();
                // Both bounds are strict. For example, at 10:30 an event from 10:00 to 11:00 is
                // running: it gets the accent active marker and its index is recorded. An event
                // from 09:00 to 10:00 has started and is not running, so it gets the plain marker,
                // in colorIssue when availability is "none" and in accent otherwise. An event from
                // 11:00 to 12:00 is in the future and gets the grey inactive marker.
                if((epgStartTimestamp < currentTimestamp) && (currentTimestamp < epgEndTimestamp)){
                    currentProgramIndex = adapterPosition;
                    holder.timeline.setMarker(DrawableHelper.getTintedDrawable(getContext(), R.drawable.ic_marker_active, R.color.colorAccent));
                }else{
                    if(epgStartTimestamp < currentTimestamp){
                        if(epgEvents.get(adapterPosition).getAvailability().equals("none")){
                            holder.timeline.setMarker(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker),
                                    ContextCompat.getColor(getContext(), R.color.colorIssue));
                        }else{
                            holder.timeline.setMarker(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker),
                                    ContextCompat.getColor(getContext(), R.color.colorAccent));
                        }
                    }else if(epgStartTimestamp <= currentTimestamp){
                        Log.wtf(TAG, "Impossible to happed.....");
                    }else{
                        holder.timeline.setMarker(DrawableHelper.getTintedDrawable(getContext(), R.drawable.ic_marker_inactive, android.R.color.darker_gray));
                    }
                }
                // Times are formatted as 24-hour HH:mm and each is then converted by
                // convertTime12h, so a row reads as the start and end joined by " to ".
                String formattedStart = TvUtils.formatTimestamp(epgEvents.get(adapterPosition).getStartTime(), "HH:mm");
                String formattedEnd = TvUtils.formatTimestamp(epgEvents.get(adapterPosition).getEndTime(), "HH:mm");

                String time = TvUtils.convertTime12h(formattedStart) + " to " + TvUtils.convertTime12h(formattedEnd);
                holder.titleView.setText(epgEvents.get(adapterPosition).getTitle());
                holder.dateView.setText(time);

                // Looked up on every bind from the activity's intent extra. Only "radio" and "tv"
                // are expected, and the value is handed on to the menu.
                String channelType = TvUtils.getRadioChannelByKey(getContext(),
                        getActivity().getIntent().getStringExtra("EXTRA_CHANNEL_ID")).getType();
                if(!channelType.equals("radio") && !channelType.equals("tv")){
                    Log.wtf(TAG, "WHAT CHANEL TYPE...............................");
                }
                String descriptionSuffix = (epgEvents.get(adapterPosition).getDescription().length() >= 1) ? (" - " + epgEvents.get(adapterPosition).getDescription()) : "";
                // The listener keeps this bind's position; the download item instead re-reads the
                // holder's current position.
                holder.rippleView.setOnClickListener(view -> showProgramMenu(holder, adapterPosition, channelType, view));
            }

            /**
             * Picks the menu by start time. A future event gets the future menu. Anything already
             * started, running events included, gets a passed menu, or the variant without
             * timeshift when availability is "none". onProgramMenuItemClick only sees the item IDs
             * of whichever menu was inflated.
             */
            private void showProgramMenu(EpgViewHolder holder, int adapterPosition, String channelType, View view) {
                long currentTimestamp = System.currentTimeMillis();
                assert getArguments() != null;
                String argDateTime = getArguments().getString(ARG_DATE_TIME);
                assert argDateTime != null;
                long selectedDay = TvUtils.parseDateTime(argDateTime.replace('+', ' '));
                ContextThemeWrapper context = new ContextThemeWrapper(getContext(), R.style.popupMenuStyle);
                PopupMenu popup = new PopupMenu(context, holder.itemView);
                long epgStartTimestamp = epgEvents.get(adapterPosition).getStartTime();
                String epgStartTime = TvUtils.formatTimestamp(epgStartTimestamp, "yyyy-MM-dd HH:mm");
                currentTimestamp = System.currentTimeMillis();
                if(epgStartTimestamp > currentTimestamp){
                    popup.getMenuInflater().inflate(R.menu.menu_epg_future_prog, popup.getMenu());
                }else{
                    if(epgEvents.get(adapterPosition).getAvailability().equals("none")){
                        popup.getMenuInflater().inflate(R.menu.menu_epg_passed_prog_no_timeshift, popup.getMenu());
                    }else{
                        popup.getMenuInflater().inflate(R.menu.menu_epg_passed_prog, popup.getMenu());
                    }
                }

                popup.setOnMenuItemClickListener(item -> onProgramMenuItemClick(adapterPosition, channelType, holder, item));

                popup.show();
            }

            /**
             * Asks for the event's timeshift as an m3u8 stream, using the stored session ID. The
             * reply goes to handleTimeshiftResponse, and any failure goes to showDownloadError. It
             * shares the fragment's request queue.
             */
            private void requestTimeshiftUrl(EpgEvent epgEvent) {
                String url = TvUtils.serverUrl(getContext(), "https://epg-service.example/api/event-timeshift") + "?" +
                        "eventId=" + epgEvent.getId() + "&" +
                        "format=m3u8&" +
                        "capabilities=adaptive&" +
                        "PHPSESSID=" + TvUtils.getSettingOrDefault(getContext(), "PHPSESSID", "");

                StringRequest request = new StringRequest(Request.Method.GET, url,
                        response -> handleTimeshiftResponse(epgEvent, response),
                        this::showDownloadError) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> headers = new HashMap<>();
                        return headers;
                    }

                };

                getRequestQueue().add(request);
            }
            /**
             * The raw reply is first checked for the text "no timeshift". Only other replies are
             * parsed as JSON with "url" and "event" keys.
             */
            private void handleTimeshiftResponse(EpgEvent epgEvent, String response) {
                if(response.contains("no timeshift")){
                    new MaterialDialog.Builder(getActivity())
                            .title(EpgFragment.this.getString(R.string.error))
                            .content(R.string.download_unavilable_for_prog)
                            .positiveText(R.string.close)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).cancelable(true)
                            .show();
                }else{
                    Log.d(TAG, "Luve-stream-url: ts exists");
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        String timeshiftUrl = responseJson.getString("url");
                        // "event" is reparsed as its own object, and its title becomes the
                        // download's name.
                        JSONObject eventJson = new JSONObject(responseJson.getString("event"));

                        String title = eventJson.getString("title");
                        Toast toastIssue;
                        Uri downloadUri = Uri.parse(timeshiftUrl);
                        // Checking by URI keeps the same stream from being downloaded, and saved
                        // to the database, a second time.
                        if(downloadHelper.isDownloaded(downloadUri)){
                            toastIssue = Toasty.warning(getContext(), (EpgFragment.this.getString(R.string.already_downloaded)),Toast.LENGTH_LONG);
                        }else{
                            downloadHelper.download(getActivity(), title,
                                    Uri.parse(timeshiftUrl), null);
                            // The database row is written right after the download starts, holding
                            // the stream URL, the event and this page's channel ID.
                            saveEventRecord(epgEvent, EpgFragment.this.getArguments().getString(ARG_CHANNEL_ID), timeshiftUrl);
                            toastIssue = Toasty.info(getContext(), (EpgFragment.this.getString(R.string.downloadingg)),Toast.LENGTH_LONG);
                        }
                        toastIssue.show();

                    } catch (JSONException e) {
                        new MaterialDialog.Builder(getActivity())
                                .title(EpgFragment.this.getString(R.string.error))
                                .content(R.string.unexpected_error)
                                .positiveText(R.string.close)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                }).cancelable(true)
                                .show();
                    }
                }
            }
            /**
             * Every Volley failure of a timeshift request gets the same generic network-error
             * dialog.
             */
            private void showDownloadError(VolleyError error) {
                new MaterialDialog.Builder(getActivity())
                        .title(EpgFragment.this.getString(R.string.error))
                        .content(R.string.network_error)
                        .positiveText(R.string.close)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).cancelable(true)
                        .show();

            }
            /**
             * Returns true for every item, so the popup treats each click as handled.
             */
            private boolean onProgramMenuItemClick(int adapterPosition, String channelType, EpgViewHolder holder, MenuItem item) {
                if (item.getItemId() == R.id.record) {
                    TvUtils.startRecording((AppCompatActivity) getActivity(), epgEvents.get(adapterPosition).getId());
                } else if (item.getItemId() == R.id.play) {
                    // Only "tv" channels open the player, and this screen then finishes; a "radio"
                    // channel does nothing here. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
                    // player activity forward instead of stacking a new one.
                    if (!channelType.equals("radio")){
                        if (channelType.equals("tv")){
                            Intent playIntent = new Intent(getContext(), WatchDetailActivity.class);
                            playIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            playIntent.putExtra("EXTRA_CHANNEL_ID", getActivity().getIntent().getStringExtra("EXTRA_CHANNEL_ID"));
                            playIntent.setAction("ACTION_PLAY_EPG_PROGRAM");
                            playIntent.putExtra("EXTRA_PROGRAM_NAME", epgEvents.get(adapterPosition).getTitle());
                            playIntent.putExtra("EXTRA_PROGRAM_ID", epgEvents.get(adapterPosition).getId());
                            getContext().startActivity(playIntent);
                            getActivity().finish();
                        } else{
                            Log.wtf(TAG, "What channel type????????????");
                        }
                    }
                } else if (item.getItemId() == R.id.set_reminder) {
                    // The receiver gets the event's and channel's details as extras, including the
                    // channel type and ID.
                    Intent reminderIntent = new Intent(getContext(), ReminderBroadcastReceiver.class);
                    reminderIntent.setAction("ACTION_REMINDER");
                    reminderIntent.putExtra("EXTRA_EVENT_ID", epgEvents.get(adapterPosition).getId());
                    reminderIntent.putExtra("EXTRA_EVENT_TTILE", epgEvents.get(adapterPosition).getTitle());
                    reminderIntent.putExtra("EXTRA_EVENT_POSTER", epgEvents.get(adapterPosition).getPoster());

                    String channelName = TvUtils.getRadioChannelByKey(getContext(),
                            getActivity().getIntent().getStringExtra("EXTRA_CHANNEL_ID")).getName();
                    reminderIntent.putExtra("EXTRA_CHANNEL_NAME", channelName);

                    reminderIntent.putExtra("EXTRA_EVENT_DURATION", epgEvents.get(adapterPosition).getDuration());

                    reminderIntent.putExtra("EXTRA_CHANNEL_TYPE", channelType);
                    reminderIntent.putExtra("EXTRA_CHANNEL_ID", getActivity().getIntent().getStringExtra("EXTRA_CHANNEL_ID"));

                    long startTimestamp = epgEvents.get(adapterPosition).getStartTime();
                    String epgStartTime = TvUtils.formatTimestamp(startTimestamp, "yyyy-MM-dd HH:mm");
                    // The delay in milliseconds until the start. For example, at 18:30 with a
                    // start at 20:00 it is 5,400,000 ms, logged as 1 hour and 90 minutes. An event
                    // that has already started gives a negative delay, so the trigger time lies in
                    // the past, and AlarmManager fires such alarms right away.
                    long reminderDelay = startTimestamp - System.currentTimeMillis();
                    Log.d(TAG, "epg-d2: duration in hours: " + reminderDelay / 1000 / 60 / 60);
                    Log.d(TAG, "epg-d2: duration in min: " + reminderDelay / 1000 / 60);

                    // The request code is the low 32 bits of the current time, so reminders set at
                    // different moments get separate PendingIntents. FLAG_CANCEL_CURRENT would
                    // otherwise cancel an earlier reminder with the same code and intent.
                    int requestCode = (int) System.currentTimeMillis();
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                    AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                    Toast toast;
                    if (alarmManager == null) {

                        toast = Toasty.error(getContext(), (getString(R.string.failed)), Toast.LENGTH_SHORT);

                    } else {
                        // From KitKat on, set() may be deferred and batched, so setExact keeps the
                        // reminder at the start time; on older versions set() is already exact.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // now + reminderDelay equals the event's start, measured on the wall
                            // clock, and RTC_WAKEUP wakes the device for it.
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                                    System.currentTimeMillis() + reminderDelay,
                                    pendingIntent);
                        } else {
                            alarmManager.set(AlarmManager.RTC_WAKEUP,
                                    System.currentTimeMillis() + reminderDelay,
                                    pendingIntent);
                        }
                        toast = Toasty.success(getContext(), (getString(R.string.set_successfully)), Toast.LENGTH_SHORT);

                    }
                    toast.show();
                } else if (item.getItemId() == R.id.more) {
                    // show() builds the dialog first, so its custom view exists when the fields
                    // below are filled in.
                    MaterialDialog moreDialog = new MaterialDialog.Builder(getActivity())
                                .title(epgEvents.get(adapterPosition).getTitle())
                                .customView(R.layout.dialog_prog_details, true)
                                .positiveText(R.string.close)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                }).cancelable(true)
                                .show();
                    TextView progDesc = moreDialog.getCustomView().findViewById(R.id.prog_desc);
                    TextView progDuration = moreDialog.getCustomView().findViewById(R.id.prog_duration);
                    TextView startTime = moreDialog.getCustomView().findViewById(R.id.prog_start_time);
                    TextView endTime = moreDialog.getCustomView().findViewById(R.id.prog_end_time);
                    progDesc.setText(epgEvents.get(adapterPosition).getDescription());
                    // The duration string is shown as received, followed by the minutes label.
                    progDuration.setText(epgEvents.get(adapterPosition).getDuration() + " " + getString(R.string.minutes));
                    String formattedStart = TvUtils.formatTimestamp(epgEvents.get(adapterPosition).getStartTime(), "HH:mm");
                    String formattedEnd = TvUtils.formatTimestamp(epgEvents.get(adapterPosition).getEndTime(), "HH:mm");
                    startTime.setText(TvUtils.convertTime12h(formattedStart));
                    endTime.setText(TvUtils.convertTime12h(formattedEnd));
                } else if (item.getItemId() == R.id.download) {
                    // Uses the holder's current position rather than the one captured at bind, so
                    // the event matches the row as it is now.
                    EpgEvent epgEvent = epgEvents.get(holder.getAdapterPosition());
                    requestTimeshiftUrl(epgEvent);
                }
                return true;
            }

            /**
             * Opens a new database for each save and closes it afterwards. The first column gets
             * the current time in milliseconds as text, and the event is stored as JSON. A row ID
             * of 1 or more is logged as success.
             */
            void saveEventRecord(EpgEvent epgEvent, String channelId, String timeshiftUrl){
                int rowId;
                DownloadsDatabase database = new DownloadsDatabase(getContext());
                database.open();

                rowId = database.saveDownload(String.valueOf(System.currentTimeMillis()),
                        timeshiftUrl,
                        TvUtils.toJson(epgEvent),
                        false,
                        epgEvent.getId(),
                        channelId);
                database.close();

                if(rowId >= 1){
                    Log.d(TAG, "insert sucess ccc " + rowId);
                }else{
                    Log.d(TAG, "failed insert rowid:: " + rowId);
                }
            }
        }
    }
}
