/*
 * Static helpers used across the app. Settings go through SettingsDatabase and channel lookups
 * through TvDatabase, each opening its database for one call and closing it again, with open()
 * returning 0 on success. Server calls build their URLs from SERVER and pass them through
 * serverUrl so the server setting can redirect them; loginUser blocks for its reply while
 * startRecording answers with toasts. The rest covers local-time formatting, form checks, bitmaps
 * and small system queries.
 */
package com.tv.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.Toast;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.appsource.bukedde.R;
import com.tv.database.SettingsDatabase;
import com.tv.database.TvDatabase;
import com.tv.model.EpgEvent;
import com.tv.model.PlaybackState;
import com.tv.model.RadioChannel;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import es.dmoral.toasty.Toasty;

/**
 * Static helpers shared by the screens and services: settings, channels, the login, recording,
 * times, text rules and small system helpers.
 */
public final class TvUtils {
    private static final String TAG = TvUtils.class.getSimpleName();

    /** The media server; its scheme, host and port give way to the server setting. */
    private static final String SERVER = "https://media.example";
    /** Setting whose value (such as http://127.0.0.1:8080) replaces every request URL's server. */
    public static final String SETTING_KEY_SERVER_URL = "SETTING_KEY_SERVER_URL";
    /**
     * Shared by parseDateTime and toJson, so times written by toJson parse back.
     */
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm";

    public static final String adAppId = "ca-app-pub-3940256099942544~3347511713";
    public static final String adUnitIdAlt = "ca-app-pub-3940256099942544/1033173712";

    private TvUtils() {
    }

    // ------------------------------------------------------------------ settings

    /** The stored value; a missing setting is stored with the default and the default returned. */
    public static String getSettingOrDefault(Context context, String key, String defaultValue) {
        // Opened for this call only; if open fails nothing is read and the default comes back.
        SettingsDatabase database = new SettingsDatabase(context);
        if (database.open() != 0) {
            return defaultValue;
        }
        String value = database.getSetting(key, defaultValue);
        database.close();
        return value;
    }

    public static void saveSetting(Context context, String key, String value) {
        SettingsDatabase database = new SettingsDatabase(context);
        // When open fails the value is dropped without notice.
        if (database.open() == 0) {
            database.setSetting(context, key, value);
            database.close();
        }
    }

    /**
     * The URL with its scheme, host and port taken from setting SETTING_KEY_SERVER_URL when that
     * is set; otherwise the URL as given.
     */
    public static String serverUrl(Context context, String url) {
        String server = getSettingOrDefault(context, SETTING_KEY_SERVER_URL, "");
        // Without "://" there is no host to replace and the URL is returned unchanged, as it is
        // when no server is set.
        int hostStart = url.indexOf("://");
        if (server.isEmpty() || hostStart < 0) {
            return url;
        }
        Uri target = Uri.parse(server);
        int pathStart = url.indexOf('/', hostStart + 3);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        // getPort() is -1 when the setting names no port, and then no ":port" is added; any path
        // in the setting itself is ignored.
        return target.getScheme() + "://" + target.getHost()
                + (target.getPort() >= 0 ? ":" + target.getPort() : "") + rest;
    }

    // ------------------------------------------------------------------ channels

    private interface ChannelQuery {
        Cursor run(TvDatabase database);
    }

    private static RadioChannel toChannel(Cursor cursor) {
        // Columns 1 to 18 follow row_id in TvDatabase's projections, in the constructor's order.
        return new RadioChannel(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11),
                cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15),
                cursor.getString(16), cursor.getString(17), cursor.getString(18));
    }

    /** The channels of the query's cursor; empty when the database can't be opened. */
    private static ArrayList<RadioChannel> queryChannels(Context context, ChannelQuery query) {
        ArrayList<RadioChannel> channels = new ArrayList<>();
        TvDatabase database = new TvDatabase(context);
        if (database.open() != 0) {
            return channels;
        }
        // A null cursor gives an empty list; otherwise every row is read in cursor order before
        // the cursor and the database are closed.
        Cursor cursor = query.run(database);
        if (cursor != null) {
            for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                channels.add(toChannel(cursor));
            }
            cursor.close();
        }
        database.close();
        return channels;
    }

    private static RadioChannel queryChannel(Context context, ChannelQuery query) {
        ArrayList<RadioChannel> channels = queryChannels(context, query);
        // When the query matches several rows, the first one is taken.
        return channels.isEmpty() ? null : channels.get(0);
    }

    /** The tv or radio channel with this channel id, or null. */
    public static RadioChannel getRadioChannelByKey(Context context, final String channelId) {
        return queryChannel(context, database -> database.findChannelById(channelId));
    }

    public static RadioChannel getFirstRadioChannel(Context context) {
        return queryChannel(context, database -> database.findChannelByType("radio"));
    }

    /** The last radio channel: where "previous" goes on from the first one. */
    public static RadioChannel getLastRadioChannel(Context context) {
        return queryChannel(context, database -> database.getLastChannelOfType("radio"));
    }

    /** TvDatabase's row id of the channel with this channel id (its place in the list), or null. */
    public static String getChannelRowId(Context context, String channelId) {
        TvDatabase database = new TvDatabase(context);
        if (database.open() != 0) {
            return null;
        }
        Cursor cursor = database.findChannelRowIdById(channelId);
        String rowId = cursor.getCount() > 0 ? cursor.getString(0) : null;
        cursor.close();
        database.close();
        return rowId;
    }

    /** The radio channel after the one with this row id, or null after the last one. */
    public static RadioChannel getNextRadioChannel(Context context, final String rowId) {
        // A null row id, which getChannelRowId returns when it can't find the channel, gives null
        // without opening the database.
        return rowId == null ? null : queryChannel(context, database -> database.getNextRadioChannel(rowId));
    }

    /** The radio channel before the one with this row id, or null before the first one. */
    public static RadioChannel getPreviousRadioChannel(Context context, final String rowId) {
        return rowId == null ? null : queryChannel(context, database -> database.getPreviousRadioChannel(rowId));
    }

    public static ArrayList<RadioChannel> getRadioChannelList(Context context) {
        // TvDatabase::getRadioChannels fits ChannelQuery.run, with the opened database as its
        // receiver.
        return queryChannels(context, TvDatabase::getRadioChannels);
    }

    public static boolean hasRadioChannel(Context context) {
        TvDatabase database = new TvDatabase(context);
        if (database.open() != 0) {
            return false;
        }
        Cursor cursor = database.hasChannelOfType("radio");
        // Any row at all means a radio channel exists.
        boolean found = cursor.getCount() > 0;
        cursor.close();
        database.close();
        return found;
    }

    // ------------------------------------------------------------------ server calls

    /**
     * Logs in with POST {server}/api/login (form fields email and password) and waits for the
     * reply, so it must run off the main thread. On success isLoggedIn() is true and getSessionId()
     * holds the session id; otherwise getError() holds the server's error ("bad login") or the
     * network error's name.
     */
    public static PlaybackState loginUser(Context context, final String email, final String password) {
        PlaybackState result = new PlaybackState();
        // The future serves as both the success and the error listener, so get() either returns
        // the reply text or throws ExecutionException wrapping the VolleyError.
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl(context, SERVER + "/api/login"),
                future, future) {
            // Volley sends these as the form body of the POST.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };
        // Replies are delivered on the network thread, so the wait needs no free main looper.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1,
                new ExecutorDelivery(Runnable::run));
        // A one-thread queue without a cache, made for this call alone; it is always stopped in
        // the finally block so its thread doesn't linger.
        queue.start();
        queue.add(request);
        try {
            // get() has no timeout of its own; it returns once Volley's request ends with a reply
            // or an error.
            JSONObject reply = new JSONObject(future.get());
            // Only status "1" counts as success; for any other reply its error text, or the whole
            // reply when it has none, becomes the error.
            if (reply.optString("status").equals("1")) {
                result.setLoggedIn(true);
                result.setSessionId(reply.getString("PHPSESSID"));
            } else {
                result.setError(reply.optString("error", reply.toString()));
            }
        } catch (ExecutionException e) {
            // The cause is the VolleyError, shown through its toString.
            result.setError(String.valueOf(e.getCause()));
        } catch (InterruptedException | JSONException e) {
            result.setError(e.toString());
        } finally {
            queue.stop();
        }
        return result;
    }

    /** Asks the server to record the event and tells the user how that went. */
    public static void startRecording(final AppCompatActivity activity, String eventId) {
        // The application context outlives the activity, so the toasts for a late reply don't hold
        // on to the screen.
        final Context context = activity.getApplicationContext();
        Toasty.info(context, activity.getString(R.string.recording), Toast.LENGTH_SHORT).show();
        // The session id comes from the PHPSESSID setting, empty when none was saved.
        String url = serverUrl(context, SERVER + "/api/record-event?eventId=" + eventId
                + "&PHPSESSID=" + getSettingOrDefault(context, "PHPSESSID", ""));
        // A new queue for each call; Volley delivers the reply on the main thread, where the
        // toasts are shown.
        Volley.newRequestQueue(context).add(new StringRequest(Request.Method.GET, url,
                response -> onRecordResponse(context, response),
                error -> onRecordError(context, error)));
    }

    private static void onRecordResponse(Context context, String response) {
        String error;
        try {
            JSONObject reply = new JSONObject(response);
            // status "1" means recorded; otherwise the server's error text, empty when it gave
            // none.
            error = reply.optString("status").equals("1") ? null : reply.optString("error");
        } catch (JSONException e) {
            // A reply that isn't JSON is shown as the error itself.
            error = response;
        }
        // No error means recorded. Known error texts get their own messages; any other, an empty
        // one included, is appended to the generic message.
        if (error == null) {
            Toasty.success(context, context.getString(R.string.program_recorded), Toast.LENGTH_LONG).show();
        } else if (error.equals("already created")) {
            Toasty.info(context, context.getString(R.string.program_already_recorded), Toast.LENGTH_LONG).show();
        } else if (error.equals("no space")) {
            Toasty.error(context, context.getString(R.string.no_recording_space), Toast.LENGTH_LONG).show();
        } else if (error.equals("bad event")) {
            Toasty.error(context, context.getString(R.string.program_does_not_exist), Toast.LENGTH_LONG).show();
        } else {
            Toasty.error(context, context.getString(R.string.cannot_record_error) + " " + error, Toast.LENGTH_LONG).show();
        }
    }

    private static void onRecordError(Context context, VolleyError error) {
        Log.e(TAG, "record-event failed: " + error);
        Toasty.error(context, context.getString(R.string.cannot_record_error), Toast.LENGTH_LONG).show();
    }

    // ------------------------------------------------------------------ times

    /** Milliseconds of a "yyyy-MM-dd HH:mm" time (local zone); 0 when it can't be read. */
    public static long parseDateTime(String dateTime) {
        try {
            // A new SimpleDateFormat per call because the class isn't thread-safe; parsing uses
            // the device's time zone. A null argument throws NullPointerException and, like
            // unreadable text, gives 0.
            return new SimpleDateFormat(DATE_TIME, Locale.US).parse(dateTime).getTime();
        } catch (ParseException | NullPointerException e) {
            Log.e(TAG, "unreadable time: " + dateTime);
            return 0L;
        }
    }

    public static String formatTimestamp(long millis, String pattern) {
        // A new formatter per call for the same thread-safety reason; output is in the device's
        // time zone.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** A length of time as H:mm:ss. */
    public static String formatDuration(long millis) {
        // Hours aren't capped at 24: 3725000 ms is 3725 s, giving 1 hour, 62 % 60 = 2 minutes and
        // 5 seconds, "1:02:05"; 90000 s gives "25:00:00".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static Calendar dayFromToday(int days) {
        Calendar day = Calendar.getInstance();
        // Adding to DAY_OF_YEAR carries into month and year, so offsets past the end of the year
        // still land on the right day; the time fields are then zeroed to local midnight.
        day.add(Calendar.DAY_OF_YEAR, days);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * The start of the day this many days from today, as the guide's time parameter
     * "yyyy-MM-dd+HH:mm" (callers turn '+' back into ' ' to parse it).
     */
    public static String getDateOffset(int days) {
        return formatTimestamp(dayFromToday(days).getTimeInMillis(), "yyyy-MM-dd+HH:mm");
    }

    /** The day this many days from today in the given pattern. */
    public static String formatDateOffset(int days, String pattern) {
        return formatTimestamp(dayFromToday(days).getTimeInMillis(), pattern);
    }

    /** "HH:mm" to the 12-hour form "h:mm AM"; unreadable text is returned as it is. */
    public static String convertTime12h(String time24) {
        try {
            Date time = new SimpleDateFormat("HH:mm", Locale.US).parse(time24);
            // Locale.US fixes the AM/PM markers: "13:05" becomes "1:05 PM" and "00:30" becomes
            // "12:30 AM".
            return new SimpleDateFormat("h:mm a", Locale.US).format(time);
        } catch (ParseException | NullPointerException e) {
            return time24;
        }
    }

    // ------------------------------------------------------------------ text

    /** A radio channel's slogan: its name. */
    public static String getSlogan(String name) {
        return name;
    }

    /** The logo URL, kept as the server gave it. */
    public static String passThrough(String logoUrl, String channelId) {
        return logoUrl;
    }

    /** The event as JSON, as the downloads list keeps it. */
    public static String toJson(EpgEvent event) {
        // A failed put is logged and the JSON built so far is returned; times are written in
        // DATE_TIME so parseDateTime can read them back.
        JSONObject json = new JSONObject();
        try {
            json.put("eventId", event.getId());
            json.put("title", event.getTitle());
            json.put("startTime", formatTimestamp(event.getStartTime(), DATE_TIME));
            json.put("endTime", formatTimestamp(event.getEndTime(), DATE_TIME));
            json.put("duration", event.getDuration());
            json.put("description", event.getDescription());
            json.put("poster", event.getPoster());
            json.put("availability", event.getAvailability());
        } catch (JSONException e) {
            Log.e(TAG, "toJson: " + e);
        }
        return json.toString();
    }

    public static boolean isValidEmail(String email) {
        // Null is rejected before the matcher is used; the whole text must match Android's e-mail
        // pattern.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** A password needs at least six characters. */
    public static boolean isLongEnough(String password) {
        // Counts chars: "abcde" fails and "abcdef" passes.
        return password != null && password.length() >= 6;
    }

    // ------------------------------------------------------------------ system

    public static boolean isMainThread() {
        // A thread without a looper gets null from myLooper and so is not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption; the sleep
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** True when a network interface other than loopback is up. */
    public static boolean isNetworkAvailable() {
        try {
            // Any interface that is up and not loopback counts, without checking that anything can
            // be reached. getNetworkInterfaces may return null, which makes Collections.list throw
            // NullPointerException, caught below as no network.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            Log.e(TAG, "isNetworkAvailable: " + e);
        }
        return false;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static float dpToPx(float dp, Context context) {
        // Multiplies by the display density: 2 dp on a density-3 screen gives 6 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A bitmap drawable hands back its own bitmap rather than a copy, so drawing on the result
        // changes the drawable too.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so each side is at least 1 pixel, giving
        // a 1x1 bitmap for a plain colour.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap loadBitmapResource(Context context, int resId) {
        return drawableToBitmap(ContextCompat.getDrawable(context, resId));
    }

    /** Lets the user pick an e-mail app, e.g. to open a confirmation mail. */
    public static void openEmailClient(Context context, String chooserTitle) {
        Intent email = new Intent(Intent.ACTION_MAIN);
        email.addCategory(Intent.CATEGORY_APP_EMAIL);
        Intent chooser = Intent.createChooser(email, chooserTitle);
        // NEW_TASK lets a context that isn't an activity, such as the application, start the
        // chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With no e-mail app at all the failure is logged and nothing opens.
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no e-mail app: " + e);
        }
    }
}
