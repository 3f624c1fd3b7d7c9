/*
 * Shows a bottom-sheet list of TV channels with their current programme, loaded as EPG JSON over
 * Volley, and lets the user pick one to switch to. onCreate wires up the views and the sheet, then
 * fetchProgramsOnline sends the request. onEpgResponse either hands the body to parseEpgResponse,
 * which fills a ChannelAdapter, or, on a not-logged-in reply, runs autoLogin on a worker thread;
 * that stores a fresh PHPSESSID and repeats the fetch on the UI thread. Network failures go to
 * showVolleyError and parse failures to the error layout, each with a retry button that hides the
 * error and fetches again. Tapping a row broadcasts and returns the chosen channel and event ids,
 * then closes the activity.
 */
package com.tv.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.appsource.bukedde.R;
import com.tv.ImageLoader;
import com.tv.model.ChannelEvent;
import com.tv.model.EpgEvent;
import com.tv.model.PlaybackState;
import com.tv.util.TvUtils;
import com.tv.view.DividerItemDecoration;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class TvSwitchActivity extends AppCompatActivity {

    public static final String EXTRA_CALLER = null;
    private static final String TAG = TvSwitchActivity.class.getSimpleName();

    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private ChannelAdapter adapter;
    /**
     * Read from EXTRA_CHANNEL_NAME in onCreate; it is only checked for null and logged.
     */
    private String currentChannelName;
    private RecyclerView channelList;
    private ImageView scrollUpIcon;
    /**
     * Made on the first fetch and reused by every retry.
     */
    private RequestQueue requestQueue;

    /**
     * Classifies the failure by the text of error.toString(), which begins with the error's class
     * name. The no-connection and timeout checks must come first, because those strings also
     * contain com.android.volley and would otherwise fall into the generic network branch. Each
     * branch hides the list, shows the error layout and points its button at a retry that fetches
     * again.
     */
    private void showVolleyError(VolleyError error) {
        Log.e(TAG, "[fetchTVsProgramsOnline()] fetching TVs responded with erro: " + error.toString());
        progressBar.setVisibility(View.GONE);

        //first check for no connection error
        if (error.toString().startsWith("com.android.volley.NoConnectionError")) {
            channelList.setVisibility(View.GONE);

            errorLayout.setVisibility(View.VISIBLE);
            TextView view = (TextView) errorLayout.findViewById(R.id.error_desc);
            view.setText(R.string.no_conn);

            Button actionBtn = (Button) errorLayout.findViewById(R.id.btn_on_error_view);
            actionBtn.setText(getString(R.string.retry));
            actionBtn.setOnClickListener(v -> onNoConnectionRetry(v));
        } else if (error.toString().startsWith("com.android.volley.TimeoutError")) {
            channelList.setVisibility(View.GONE);

            errorLayout.setVisibility(View.VISIBLE);
            TextView view = (TextView) errorLayout.findViewById(R.id.error_desc);
            view.setText(R.string.network_timeout);

            Button actionBtn = (Button) errorLayout.findViewById(R.id.btn_on_error_view);
            actionBtn.setText(getString(R.string.retry));
            actionBtn.setOnClickListener(v -> onTimeoutRetry(v));

        } else if (error.toString().contains("java.net") || error.toString().contains("com.android.volley")) {
            channelList.setVisibility(View.GONE);

            errorLayout.setVisibility(View.VISIBLE);
            TextView view = (TextView) errorLayout.findViewById(R.id.error_desc);
            view.setText(R.string.network_error);

            Button actionBtn = (Button) errorLayout.findViewById(R.id.btn_on_error_view);
            actionBtn.setText(getString(R.string.retry));
            actionBtn.setOnClickListener(v -> onNetworkErrorRetry(v));
        } else {
            channelList.setVisibility(View.GONE);

            errorLayout.setVisibility(View.VISIBLE);
            TextView view = (TextView) errorLayout.findViewById(R.id.error_desc);
            view.setText(getString(R.string.unexpected_network_error) + ": " + error.toString());

            Button actionBtn = (Button) errorLayout.findViewById(R.id.btn_on_error_view);
            actionBtn.setText(getString(R.string.retry));
            actionBtn.setOnClickListener(v -> onUnexpectedErrorRetry(v));
        }
    }

    /**
     * Expects an object whose channels value maps each channel key to an array of programme
     * objects. Any JSONException outside the per-field and first-loop catches, such as a missing
     * eventId or title, abandons the whole list and shows the server-data error instead.
     */
    private void parseEpgResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            List<ChannelEvent> arrayListChannelWithProgram = new ArrayList<ChannelEvent>();

            //Iterate through the channels of the response
            String channelsJsonObject = jsonObject.getString("channels");
            Log.d(TAG, "channels::: " + channelsJsonObject);
            // getString returns the nested object's JSON text, which is parsed again into a
            // JSONObject so its keys can be walked.
            JSONObject channelsObject = new JSONObject(channelsJsonObject);

            //First pass only logs each channel's raw value
            for (Iterator<String> iterator = channelsObject.keys(); iterator.hasNext(); ) {
                String channelId = iterator.next();
                Log.d(TAG, " channelID: " + channelId);
                try {
                    Object value = channelsObject.get(channelId);
                    Log.d(TAG, " value: " + value);

                    // Drops the first and last characters, so [{"a":1}] becomes {"a":1}. A parse
                    // failure here is only logged and does not stop the loop.
                    String stripped = value.toString().substring(1, value.toString().length() - 1);
                    Log.d(TAG, "Stripped: " + stripped);

                    new JSONObject(stripped);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }

            for (Iterator<String> iterator = channelsObject.keys(); iterator.hasNext(); ) {
                String id = iterator.next();
                Log.d(TAG, " channelID: " + id);

                // getJSONArray throws if the value is not an array, and that lands in the outer
                // catch.
                JSONArray channelsArray = channelsObject.getJSONArray(id);

                if (channelsArray == null) {
                    Log.e(TAG, "Cannot find EPG for " + id + ". channelsArray == null");
                    continue;
                }

                if (channelsArray.length() == 0) {
                    Log.e(TAG, "Cannot find EPG for " + id + ". channelsArray.length() == 0");
                    continue;
                } else if (channelsArray.length()!= 1){
                    Log.e(TAG, "-");
                    Log.e(TAG, "How can you get such??: " + channelsArray.length());
                    Log.e(TAG, "-");
                }
                Log.d(TAG, "xxx: " + channelsArray.getJSONObject(0));

                EpgEvent epgEvent = null;
                Log.d(TAG, "Getting programs for: " + id);
                // epgEvent is reassigned on each pass, so the ChannelEvent built below carries the
                // last programme in the array.
                for (int j = 0; j < channelsArray.length(); j++) {
                    JSONObject programObject  = channelsArray.getJSONObject(j);
                    String eventId = programObject.getString("eventId");
                    String title = programObject.getString("title");
                    String startTime = programObject.getString("startTime");
                    String endTime = programObject.getString("endTime");
                    String duration = programObject.getString("duration");

                    // These fields are optional: a missing one is logged and set to an empty
                    // string instead of failing the parse.
                    String rule, availability, genres, desc, score, poster, backdrop;
                    try {
                        rule = programObject.getString("rule");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        rule = "";
                    }

                    try {
                        availability = programObject.getString("availability");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        availability = "";
                    }

                    try {
                        genres = programObject.getString("genres");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        genres = "";
                    }

                    try {
                        score = programObject.getString("score");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        score = "";
                    }

                    try {
                        poster = programObject.getString("poster");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        poster = "";
                    }

                    try {
                        backdrop = programObject.getString("backdrop");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        backdrop = "";
                    }

                    // The description is always empty.
                    desc = "";
                    // Start and end strings are turned into date values by TvUtils.parseDateTime,
                    // while duration is kept as text.
                    epgEvent = new EpgEvent(eventId, title, TvUtils.parseDateTime(startTime),
                            TvUtils.parseDateTime(endTime), duration, rule, availability,
                            desc, genres, score, poster, backdrop);
                    Log.d(TAG, "Got a program called: " + epgEvent.getTitle());
                }

                // The channel is looked up by its key from the response, and the list keeps the
                // order in which the keys were iterated.
                arrayListChannelWithProgram.add(new ChannelEvent(TvUtils.getRadioChannelByKey(getBaseContext(), id), epgEvent));
            }

            Log.d(TAG, "arrayListChannelWithProgram.size(): " + arrayListChannelWithProgram.size());

            // A new adapter replaces any earlier one, so a retry shows only the latest response.
            adapter = new ChannelAdapter(arrayListChannelWithProgram);
            channelList.setAdapter(adapter);

            Log.d(TAG, "[fetchTVsProgramsOnline()]  mAdapter was null: " + channelList.getAdapter().getItemCount());
            // Success hides the spinner and the error layout and shows the list.
            progressBar.setVisibility(View.GONE);
            channelList.setVisibility(View.VISIBLE);
            Log.e(TAG, "[fetchTVsProgramsOnline()] Just called recyclerView.setVisibility");
            errorLayout.setVisibility(View.GONE);


        } catch (JSONException err) {
            err.printStackTrace();

            Log.wtf(TAG, "-");
            Log.wtf(TAG, "Error: " + err.toString());
            Log.wtf(TAG, "Response: " + response);
            Log.wtf(TAG, "-");

            // On a parse failure the shown text includes the exception message, and retry fetches
            // from the server again.
            channelList.setVisibility(View.GONE);

            errorLayout.setVisibility(View.VISIBLE);
            TextView view = (TextView) errorLayout.findViewById(R.id.error_desc);
            view.setText(getString(R.string.server_data_issues) + " - " + err.toString());

            Button actionBtn = (Button) errorLayout.findViewById(R.id.btn_on_error_view);
            actionBtn.setText(getString(R.string.retry));
            actionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onServerErrorRetry(v);
                }
            });
        }
    }

    /**
     * setStatusBarColor exists only from Lollipop on, so older versions keep their bar as it is.
     * Passing true gives a transparent bar, and false gives the dark primary colour.
     */
    private void updateStatusBar(boolean translucent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(translucent ? Color.TRANSPARENT: ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    /**
     * Holds the row's title, detail and logo views so binding does no lookups.
     */
    private class ChannelViewHolder extends RecyclerView.ViewHolder {

        final TextView titleText;
        final TextView detailText;
        final ImageView logoImage;
        final View itemView;

        ChannelViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            titleText = (TextView) itemView.findViewById(R.id.title);
            detailText = (TextView) itemView.findViewById(R.id.detail);
            logoImage = (ImageView) itemView.findViewById(R.id.img);
        }
    }

    /**
     * Binds each ChannelEvent to a list_item_tv_modal_dialog row: the channel name goes in the
     * detail line and the programme title in the title line, and the logo loads with a radio icon
     * placeholder.
     */
    private class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> {

        private final List<ChannelEvent> channelPrograms;

        ChannelAdapter(List<ChannelEvent> dataset) {
            this.channelPrograms = dataset;
        }

        public void bindHolder(ChannelViewHolder holder, int position) {
            holder.detailText.setText(channelPrograms.get(position).channel.getName());
            ImageLoader.with(TvSwitchActivity.this).load(channelPrograms.get(position).channel.getLogoUrl()).centerCrop().placeholder(R.mipmap.ic_radio_white_48dp).into(holder.logoImage);

            holder.titleText.setText(channelPrograms.get(position).event.getTitle());
            // The click listener is set again on each bind, so it always refers to this holder.
            holder.itemView.setOnClickListener((View view) -> switchChannel(holder, view));
        }

        public ChannelViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.list_item_tv_modal_dialog, parent, false);
            return new ChannelViewHolder(view);
        }

        /**
         * Uses getAdapterPosition at click time rather than the bound position, so the row
         * reported is the one at the tapped position now. The same intent goes out as a local
         * broadcast with action ACTION_SWITCH_CHANNEL and back to the caller as the RESULT_OK
         * result, before the activity closes.
         */
        private void switchChannel(ChannelViewHolder holder, View view) {
            Intent intent = new Intent("ACTION_SWITCH_CHANNEL");
            intent.putExtra("EXTRA_EVENT_ID", channelPrograms.get(holder.getAdapterPosition()).event.getId());
            intent.putExtra("EXTRA_CHANNEL_ID", channelPrograms.get(holder.getAdapterPosition()).channel.getId());
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return channelPrograms.size();
        }
    }


    /**
     * Runs on the worker thread started by onEpgResponse, using the login email and password read
     * from settings or their defaults. The follow-up is posted with runOnUiThread because both the
     * refetch and the error toast touch views.
     */
    private void autoLogin() {
        PlaybackState loginResult = TvUtils.loginUser(getBaseContext(),
                TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_LOGIN_EMAIL", "user@mail.example"),
                TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_LOGIN_PASSWORD", "YOUR_PASSWORD")
        );

        Runnable next;
        // When isLoggedIn() returns true, its session id is stored as PHPSESSID and the fetch is
        // repeated. Otherwise an auth error is shown.
        if (loginResult.isLoggedIn()) {
            TvUtils.saveSetting(getBaseContext(), "PHPSESSID", loginResult.getSessionId());
            next = this::fetchAfterLogin;
        } else {
            next = this::showAuthError;
        }
        runOnUiThread(next);
    }

    /**
     * The first call makes the activity's request queue. The PHPSESSID
     * stored by autoLogin is sent in the query, or an empty string if none is stored.
     */
    private void fetchProgramsOnline() {
        // Shown before the request; both the response path and the error path hide it.
        progressBar.setVisibility(View.VISIBLE);
        final String phpSessId = TvUtils.getSettingOrDefault(getBaseContext(), "PHPSESSID", "");
        // The server base comes from TvUtils.serverUrl with the given default, and the session id
        // is appended as the last query value.
        final String url = TvUtils.serverUrl(getBaseContext(), "https://epg.example/api/epg?duration=0&type=tv&PHPSESSID=") + phpSessId;
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getBaseContext());
        }
        requestQueue.add(
            new StringRequest(Request.Method.GET, url,
                response -> onEpgResponse(response),
                error -> showVolleyError(error)
            ) {
                // getParams returns an empty map, so no form parameters are added and the only
                // data sent is in the URL.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> headers = new HashMap<>();
                    return headers;
                }
            }
        );
    }

    /**
     * Every retry handler below has this same shape: hide the error layout, then fetch again.
     */
    private void onServerErrorRetry(View v) {
        errorLayout.setVisibility(View.GONE);
        fetchProgramsOnline(); //call fetch all TVs online
    }

    /**
     * Tapping outside the sheet closes the activity without setting a result.
     */
    private void onTouchOutside(View v) {
        finish();
    }

    private void onNetworkErrorRetry(View v) {
        errorLayout.setVisibility(View.GONE);
        fetchProgramsOnline(); //call fetch all TVs online
    }

    private void onNoConnectionRetry(View v) {
        errorLayout.setVisibility(View.GONE);
        fetchProgramsOnline(); //call fetch all TVs online
    }

    private void onUnexpectedErrorRetry(View view) {
        errorLayout.setVisibility(View.GONE);
        fetchProgramsOnline(); //call fetch all TVs online
    }

    private void onTimeoutRetry(View v) {
        errorLayout.setVisibility(View.GONE);
        fetchProgramsOnline(); //call fetch all TVs online
    }


    /**
     * Reached only when autoLogin fails. The list stays as it was and no retry is scheduled.
     */
    private void showAuthError() {
        Toasty.error(getBaseContext(), getString(R.string.failed_auth_with_server), Toast.LENGTH_SHORT).show();
    }

    private void fetchAfterLogin() {
        fetchProgramsOnline();
    }


    /**
     * Treats the reply as a session failure when it is at least 33 characters long and its first
     * 32 contain not logged. For example, a 60-character body starting Error: not logged in
     * triggers autoLogin, while a 20-character body is always parsed.
     */
    private void onEpgResponse(String response){
        Log.d(TAG, "[fetchTVsProgramsOnline()] Response in epg onResponse: " + Html.fromHtml(response));
        progressBar.setVisibility(View.GONE);

        //Check for not logged in
        if (response.length() >= 33 && response.substring(0, 32).contains("not logged")) {
            Log.e(TAG, "User is NOT logged In. Silently logging user in!");
            // A new thread keeps the login call off the UI thread.
            new Thread( this::autoLogin ).start();
        } else {
            parseEpgResponse(response);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_switch);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        errorLayout = (RelativeLayout) findViewById(R.id.error);
        //Hide the error Layout
        errorLayout.setVisibility(View.GONE);

        scrollUpIcon = (ImageView) findViewById(R.id.img_scroll_up);

        currentChannelName = getIntent().getStringExtra("EXTRA_CHANNEL_NAME");
        if (currentChannelName == null) {
            Log.e(TAG, "currentPlayingTV is null... Isn't this an error");
        }

        findViewById(R.id.touch_outside).setOnClickListener(v -> onTouchOutside(v));

        // A hidden sheet closes the activity. Expanded shows a down arrow and collapsed shows an
        // up arrow, both with the solid status bar, and any other state, such as dragging or
        // settling, makes the bar transparent.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        finish();
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        scrollUpIcon.setImageResource(R.mipmap.ic_keyboard_arrow_down_white_48dp);
                        updateStatusBar(false);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        scrollUpIcon.setImageResource(R.mipmap.ic_keyboard_arrow_up_white_48dp);
                        updateStatusBar(false);
                        break;
                    default:
                        updateStatusBar(true);
                        break;
                }
            }
            @Override public void onSlide(View bottomSheet, float slideOffset) {
            }
        });


        channelList = (RecyclerView) findViewById(R.id.recycler_view);
        // The layout manager and divider are set before the first fetch, so the adapter set by
        // parseEpgResponse can lay out at once.
        channelList.setLayoutManager(new LinearLayoutManager(getBaseContext()));

        channelList.addItemDecoration(new DividerItemDecoration(this));

        //call fetch all TVs online
        fetchProgramsOnline();
    }

}
