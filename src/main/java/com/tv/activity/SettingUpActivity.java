/*
 * Fetches the channel playlist from the server at startup, saves the channels in the local
 * database, then opens MainActivity. onCreate calls requestPlaylist. Its Volley request hands the
 * body to handlePlaylist and any error to handleVolleyError. If the body starts with a
 * not-logged-in notice, silentLogin runs on a background thread, stores a new session ID in
 * settings and calls requestPlaylist again. Network errors, a failed login and an unreadable
 * response each show a dialog that cannot be dismissed: Retry calls requestPlaylist and Close
 * finishes the activity.
 */
package com.tv.activity;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.appsource.bukedde.R;
import com.tv.database.TvDatabase;
import com.tv.model.PlaybackState;
import com.tv.model.RadioChannel;
import com.tv.util.TvUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingUpActivity extends AppCompatActivity {
    String TAG = SettingUpActivity.class.getSimpleName();
    /**
     * Made by the first requestPlaylist call, then reused by every retry and by the call that
     * follows a silent login.
     */
    private RequestQueue requestQueue;


    /**
     * Skipped entirely when there is no base context. The session ID is read from settings on each
     * call, so a value saved by silentLogin is picked up by the next call. A missing value becomes
     * an empty parameter. The first call makes the activity's request queue.
     */
    private void requestPlaylist() {
        if (getBaseContext() != null) {
            Log.d(TAG, "TV-Cache-System:: durationSinceLastCache > MINIMUM_TIME_BETWEEN_CACHING_ALL_CHANNELS. So cahing TVs");
            // Appends fixed query parameters and the stored session ID to the base that
            // TvUtils.serverUrl returns for the default endpoint, so every parameter travels in
            // the URL of the GET.
            final String url = TvUtils.serverUrl(getBaseContext(), "https://yotvchannels.com/api/playlist")
                    + "?format=m3u8"
                    + "&whitelogo=1"
                    + "&capabilities=adaptive"
                    + "&PHPSESSID=" + TvUtils.getSettingOrDefault(getBaseContext(), "PHPSESSID", "");

            // The URL is captured in the error lambda so that handleVolleyError can log it with
            // the session ID masked.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    this::handlePlaylist,
                    volleyError -> handleVolleyError(url, volleyError)) {
                @Override
                protected Map<String, String> getParams() {
                    // Returns an empty map, so Volley adds no parameters beyond those already in
                    // the URL.
                    return new HashMap<>();
                }
            };
            // Add the request to the RequestQueue.
            if (requestQueue == null) {
                // The queue is built from the base context, which the check above has already
                // confirmed is not null.
                requestQueue = Volley.newRequestQueue(getBaseContext());
            }
            requestQueue.add(stringRequest);
        }
    }



    /**
     * Volley calls this on the main thread with the response body. A login notice starts
     * silentLogin. Any other body is read as a JSON object with a channels array. Each entry
     * becomes a RadioChannel, the list is saved, and MainActivity is opened. The retry dialog
     * appears only when the top-level object or the channels array cannot be read. An entry with a
     * bad field is skipped.
     */
    private void handlePlaylist(String response) {
        Log.d(TAG, "Response in onResponse: " + response);
        // Only the first 32 characters are searched, and only when the body is at least 33 long.
        // For example, a 40-character body with "not logged" at index 5 triggers login. A body of
        // exactly 32 characters goes to the JSON parser instead.
        if (response.length() >= 33 && response.substring(0, 32).contains("not logged")) {
            Log.e(TAG, "User is NOT logged In. Silently logging user in!");
            // silentLogin runs off the main thread and uses runOnUiThread to post its failure
            // dialog back.
            new Thread(this::silentLogin).start();
        } else {

            try {
                JSONObject jsonObject = new JSONObject(response);
                // If the channels key is missing or is not an array, a JSONException goes to the
                // outer catch, which shows the retry dialog and skips saving and navigation.
                JSONArray channelsJsonArray = jsonObject.getJSONArray("channels");
                // create array and list
                ArrayList<RadioChannel> channelArrayList = new ArrayList<>();

                // loop through json array and save it in the array list
                for (int i = 0; i < channelsJsonArray.length(); i++) {
                    JSONObject currentChannelJObj = channelsJsonArray.getJSONObject(i);

                    // Every field is read with getString, which throws when the key is missing.
                    // This inner try means a missing field drops only this channel, and the loop
                    // moves on to the next index.
                    try {
                        String id = currentChannelJObj.getString("id");
                        String title = currentChannelJObj.getString("name");
                        String type = currentChannelJObj.getString("type");
                        String streamingUrl = currentChannelJObj.getString("url");
                        Log.d(TAG, "tv stream url: " + streamingUrl);
                        String streamType = currentChannelJObj.getString("streamType");
                        Log.d(TAG, "streamType: " + streamType + " StreamURL: " + streamingUrl);
                        // A stream type other than hls is only logged. The channel is still stored
                        // with the type the server reported.
                        if (!streamType.equals("hls")) {
                            Log.wtf(TAG, "-");
                            Log.wtf(TAG, "Should return hls streamType coz its better!!!. Returned");
                            Log.wtf(TAG, "-");
                        }
                        String logoUrl = currentChannelJObj.getString("logoUrl");
                        String whiteLogoUrl = currentChannelJObj.getString("whiteLogoUrl");
                        String locked = currentChannelJObj.getString("locked");
                        String lockedMessage = currentChannelJObj.getString("lockedMessage");
                        String timeshiftBeforeEvent = currentChannelJObj.getString("timeshiftBeforeEvent");
                        String timeshiftAfterEvent = currentChannelJObj.getString("timeshiftAfterEvent");
                        String drm = currentChannelJObj.getString("drm");
                        String availability = currentChannelJObj.getString("availability");
                        String group = currentChannelJObj.getString("group");
                        String audio = currentChannelJObj.getString("audio");
                        String dvbMrl = currentChannelJObj.getString("dvbMrl");
                        String multicastSource = currentChannelJObj.getString("multicastSource");
                        String slogan;
                        // The slogan depends on type. A radio channel gets
                        // TvUtils.getSlogan(title), a tv channel gets the title itself, and any
                        // other type is logged and gets an empty string.
                        if (type.equals("radio")) {
                            slogan = TvUtils.getSlogan(title);
                        } else if (type.equals("tv")) {
                            slogan = title;
                        } else {
                            Log.e(TAG, "-");
                            Log.e(TAG, "What type of channel is: " + type);
                            Log.e(TAG, "-");
                            slogan = "";
                        }

                        // Only the logo URL is transformed, by TvUtils.passThrough with the
                        // channel id. Every other field is stored exactly as read.
                        RadioChannel radioChannel = new RadioChannel(
                                id, title, streamingUrl, streamType, TvUtils.passThrough(logoUrl, id),
                                whiteLogoUrl, locked, lockedMessage,
                                timeshiftBeforeEvent, timeshiftAfterEvent, drm, availability, group, audio, dvbMrl, multicastSource,
                                slogan, type
                        );
                        channelArrayList.add(radioChannel);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.wtf(TAG, "-");
                        Log.wtf(TAG, "Error: " + e.toString());
                        Log.wtf(TAG, "-");
                        // Just continue with trying to read more items.
                    }
                }

                // Saving happens only when open() returns 0. The database is closed in every case.
                // Null-pointer and SQL failures are only logged, and navigation below happens
                // whether or not anything was saved.
                TvDatabase tvDatabase = new TvDatabase(getBaseContext());
                try {
                    int openResult = 0;
                    try {
                        openResult = tvDatabase.open();
                        if (openResult == 0) {
                            // Channels are saved in the order the playlist listed them, because
                            // parsing appended them in array order.
                            for (int i = 0; i < channelArrayList.size(); i++) {
                                // if slogan is still null, assign title instead.
                                if (channelArrayList.get(i).getSlogan() == null){
                                    channelArrayList.get(i).setSlogan(channelArrayList.get(i).getName());
                                }

                                // Arguments follow the RadioChannel constructor's order, except
                                // that the logo URL is the passThrough result and the slogan may
                                // have been replaced by the name just above.
                                tvDatabase.saveChannel(
                                        channelArrayList.get(i).getId(),
                                        channelArrayList.get(i).getName(),
                                        channelArrayList.get(i).getUrl(),
                                        channelArrayList.get(i).getStreamType(),
                                        channelArrayList.get(i).getLogoUrl(),
                                        channelArrayList.get(i).getWhiteLogoUrl(),
                                        channelArrayList.get(i).getLocked(),
                                        channelArrayList.get(i).getLockedMessage(),
                                        channelArrayList.get(i).getTimeshiftBeforeEvent(),
                                        channelArrayList.get(i).getTimeshiftAfterEvent(),
                                        channelArrayList.get(i).getDrm(),
                                        channelArrayList.get(i).getAvailability(),
                                        channelArrayList.get(i).getGroup(),
                                        channelArrayList.get(i).getAudio(),
                                        channelArrayList.get(i).getDvbMrl(),
                                        channelArrayList.get(i).getMulticastSource(),
                                        channelArrayList.get(i).getSlogan(),
                                        channelArrayList.get(i).getType()
                                );
                                Log.d(TAG, "channelArrayList.get(i).getName() " + channelArrayList.get(i).getName());
                                if (channelArrayList.get(i).getType().equals("radio")){
                                    Log.d(TAG, "tacr562: channelArrayList.get(i).getName(): " + channelArrayList.get(i).getName());
                                }

                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Updated DB Cache");
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    tvDatabase.close();
                }

                // A second connection reads hasSavedConfig for logging only. The result does not
                // change the navigation below, and this connection is closed only when open
                // returns 0.
                TvDatabase tvDatabase2 = new TvDatabase(getBaseContext());
                if (tvDatabase2.open() == 0) {
                    boolean isThereAnyStoredTv = tvDatabase2.hasSavedConfig(getBaseContext());
                    tvDatabase2.close();

                    Log.d(TAG, "isThereAnyStoredTvisThereAnyStoredTv: " + isThereAnyStoredTv);
                }
                // Runs after any saving failure and also when the channels array was empty. finish
                // removes this screen, so Back from MainActivity does not return here.
                startActivity(new Intent(getBaseContext(), MainActivity.class));
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                // Something went wrong parsing the server response.
                String error = getString(R.string.server_data_issues) + "     -     " + e.toString();
                new MaterialDialog.Builder(this)
                        .title(R.string.error)
                        .content(error)
                        .positiveText(R.string.retry)
                        .negativeText(R.string.close)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                requestPlaylist();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                finish();
                            }
                        })
                        .cancelable(false)
                        .show();
            }
        }
    }

    /**
     * Picks the dialog text by matching the error's toString. A NoConnectionError shows no_conn
     * and a TimeoutError shows network_timeout. Any other text containing java.net or
     * com.android.volley shows network_error. Anything else shows unexpected_network_error
     * together with the error text. All four dialogs have the same Retry and Close actions.
     */
    private void handleVolleyError(String url, VolleyError volleyError) {
        // Keep the session ID out of the log.
        Log.e(TAG, "Volley error in silent method of catching TVs: " + volleyError.toString() + " With URL: "
                + url.replaceAll("PHPSESSID=[^&]*", "PHPSESSID=***"));

        // Order matters here. NoConnectionError and TimeoutError strings also contain
        // com.android.volley, so they must be matched before the general network_error branch
        // catches them.
        if (volleyError.toString().startsWith("com.android.volley.NoConnectionError")) {

            new MaterialDialog.Builder(SettingUpActivity.this)
                    .title(R.string.error)
                    .content(R.string.no_conn)
                    .positiveText(R.string.retry)
                    .negativeText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            requestPlaylist();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            finish();
                        }
                    })
                    .cancelable(false)
                    .show();
        } else if (volleyError.toString().startsWith("com.android.volley.TimeoutError")) {
            new MaterialDialog.Builder(SettingUpActivity.this)
                    .title(R.string.error)
                    .content(R.string.network_timeout)
                    .positiveText(R.string.retry)
                    .negativeText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            requestPlaylist();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            finish();
                        }
                    })
                    .cancelable(false)
                    .show();

        } else if (volleyError.toString().contains("java.net") || volleyError.toString().contains("com.android.volley")) {
            new MaterialDialog.Builder(SettingUpActivity.this)
                    .title(R.string.error)
                    .content(R.string.network_error)
                    .positiveText(R.string.retry)
                    .negativeText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            requestPlaylist();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            finish();
                        }
                    })
                    .cancelable(false)
                    .show();
        } else {
            // Only this fallback branch puts the raw error text into the dialog content.
            String error = getString(R.string.unexpected_network_error) + ": " + volleyError.toString();
            new MaterialDialog.Builder(SettingUpActivity.this)
                    .title(R.string.error)
                    .content(error)
                    .positiveText(R.string.retry)
                    .negativeText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            requestPlaylist();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            finish();
                        }
                    })
                    .cancelable(false)
                    .show();
        }
    }

    /**
     * Runs on the thread started in handlePlaylist, using the stored email and password or their
     * defaults. Success is judged by isLoggedIn(), and the new session ID is taken from
     * getSessionId().
     */
    private void silentLogin() {
        // Attempt a silent login, which requests and saves PHPSESSID.
        // If the login succeeds, save PHPSESSID and request the playlist again.
        PlaybackState loginStatus = TvUtils.loginUser(getBaseContext(),
                TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_LOGIN_EMAIL", "user@mail.example"),
                TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_LOGIN_PASSWORD", "PASSWORD_PLACEHOLDER")
        );


        // On success the session ID is saved before requestPlaylist runs, because that method
        // reads it from settings when it builds the URL.
        if (loginStatus.isLoggedIn()) {
            TvUtils.saveSetting(getBaseContext(), "PHPSESSID", loginStatus.getSessionId());
            // Skipped when the base context is null, the same guard requestPlaylist applies. The
            // request is queued from the login thread, and Volley still delivers its response to
            // handlePlaylist on the main thread.
            if (getBaseContext() != null) {
                requestPlaylist();
            }
        } else {
            // Posted to the main thread because this method runs on the login thread. As for
            // every other failure, the user picks Retry or Close.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Retry sends the playlist request with whatever session ID is stored. If the
                    // server still reports the user as not logged in, control returns to
                    // silentLogin.
                    new MaterialDialog.Builder(SettingUpActivity.this)
                            .title(R.string.error)
                            .content(R.string.failed_auth_with_server)
                            .positiveText(R.string.retry)
                            .negativeText(R.string.close)
                            .onPositive((materialDialog, dialogAction) -> requestPlaylist())
                            .onNegative((materialDialog, dialogAction) -> finish())
                            .cancelable(false)
                            .show();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set FullScreen (hide navigation bar and status bar). Must be done before setContentView()

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The playlist request follows, so every creation of this activity, including recreation,
        // starts a new fetch.
        setContentView(R.layout.activity_setting_up);

        // Request the playlist; the response decides what happens next.
        requestPlaylist();
    }

}
