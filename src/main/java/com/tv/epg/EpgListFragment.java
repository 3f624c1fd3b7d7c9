/*
 * Shows one channel's programme guide as a timeline list and offers actions on each programme.
 * loadEpg builds a request from the channel id and time in the fragment arguments and queues it on
 * Volley. A new thread parses the response into EpgEvent objects, then the UI thread swaps them
 * into the shared events field, and showEpgList installs a fresh EpgAdapter and scrolls to the
 * live programme. Network and parse failures hide the list behind an error panel whose retry
 * button calls loadEpg again. Tapping a row opens a popup that records, plays through the host's
 * listener, schedules an alarm reminder, shows details, or fetches a timeshift stream to download
 * and log in the downloads database.
 */
package com.tv.epg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.tv.activity.ChannelEPGActivity;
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

public class EpgListFragment extends Fragment {

    private static final String TAG = ChannelEPGActivity.class.getSimpleName();
    /**
     * Keys of the argument Bundle that newInstance fills. The channel id is sent as the request's
     * channels parameter and also names the JSON array read back from the response.
     */
    private static final String ARG_CHANNEL_ID = "ARG_CHANNEL_ID";
    private static final String ARG_DATE_TIME = "ARG_DATE_TIME";

    /**
     * These view fields stay null until initViews finds them, so every method that touches them
     * depends on initViews having run with a view present.
     */
    RecyclerView recyclerView;

    RelativeLayout errorLayout;

    Button retryButton;

    SwipeRefreshLayout swipeRefresh;

    /**
     * This fragment's own: bindItem sets it to the position of the live event, and showEpgList
     * reads it. It starts at -1 and keeps the last value written, even across reloads.
     */
    int focusedPosition = -1;

    /**
     * The list in display order. Each successful parse replaces it as a whole on the UI thread.
     * The adapter reads this field on every call, so it always indexes the list that is current.
     */
    ArrayList<EpgEvent> events = new ArrayList<>();

    /**
     * Set in onAttach from the host. Only the play action of a tv row calls it.
     */
    OnEpgItemListener listener;
    /**
     * Built in initViews as an indeterminate, non-cancelable dialog. startDownload shows it, and
     * both the success handler and the error handler of the timeshift request cancel it.
     */
    private MaterialDialog progressDialog;
    /**
     * Taken from the application object in onViewCreated. Only handleTimeshiftResponse uses it, to
     * check for and start downloads.
     */
    private DownloadHelper downloadHelper;
    private RequestQueue requestQueue;

    public interface OnEpgItemListener {
        void onEpgItemSelected(EpgEvent epgEvent, String channelID);
    }

    /**
     * The timestamp goes unchanged into the request's time query parameter, so it must already be
     * in the form the server accepts.
     */
    public static EpgListFragment newInstance(String channelId, String timestamp) {
        EpgListFragment fragment = new EpgListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHANNEL_ID, channelId);
        args.putString(ARG_DATE_TIME, timestamp);
        fragment.setArguments(args);
        fragment.setArguments(args);
        return fragment;
    }

    /** The guide's one request queue, made on first use. */
    private RequestQueue getRequestQueue() {
        // The queue is built lazily from getContext(), so the first call must come while the
        // fragment is attached. Later calls reuse the same queue for guide and timeshift requests.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        return requestQueue;
    }

    @SuppressLint("InflateParams")
    public class EpgAdapter extends RecyclerView.Adapter<EpgAdapter.EpgViewHolder> {

        private final String tag = EpgListFragment.class.getSimpleName();


        /**
         * Picks the menu by comparing the event's start with the current time. For example, a
         * start at 20:00 with now at 19:00 gets the future menu. A start at 18:00 with
         * availability "none" gets the no-timeshift menu, and any other started event gets the
         * passed-programme menu. Only the start is compared, so a programme that is on now counts
         * as passed.
         */
        private void showPopupMenu(EpgViewHolder holder, int position, String type, View v) {
            long now = System.currentTimeMillis();

            assert getArguments() != null;
            String dateTime = getArguments().getString(ARG_DATE_TIME);
            assert dateTime != null;
            TvUtils.parseDateTime(dateTime.replace('+', ' '));

            Context wrapper = new ContextThemeWrapper(getContext(), R.style.popupMenuStyleEpg);

            PopupMenu popup = new PopupMenu(wrapper, holder.itemView);

            long eventStart = events.get(position).getStartTime();
            TvUtils.formatTimestamp(eventStart, "yyyy-MM-dd HH:mm");

            now = System.currentTimeMillis();
            if (eventStart > now) {
                popup.getMenuInflater().inflate(R.menu.menu_epg_future_prog, popup.getMenu());
            } else {
                // A missing availability key was stored as "", so such events take the
                // passed-programme menu with timeshift.
                if (events.get(position).getAvailability().equals("none")) {
                    popup.getMenuInflater().inflate(R.menu.menu_epg_passed_prog_no_timeshift, popup.getMenu());
                } else {
                    popup.getMenuInflater().inflate(R.menu.menu_epg_passed_prog, popup.getMenu());
                }
            }
            // Each branch matches one menu item id. Returning true marks every click as handled,
            // including ids that match no branch.
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.record) {

                    // The host activity is cast to AppCompatActivity, and only the event id is
                    // passed to start the recording.
                    TvUtils.startRecording((android.support.v7.app.AppCompatActivity) getActivity(),
                            events.get(position).getId());
                } else if (item.getItemId() == R.id.play) {
                    // Play is forwarded to the host only for "tv". For "radio" nothing happens,
                    // and any other type is only logged.
                    if (!type.equals("radio")) {
                        if (type.equals("tv")) {
                            listener.onEpgItemSelected(events.get(position), getArguments().getString(ARG_CHANNEL_ID));
                        } else {
                            Log.wtf(tag, "What channel type????????????");
                        }
                    }


                } else if (item.getItemId() == R.id.set_reminder) {

                    // The receiver has to read these exact action and key strings,
                    // EXTRA_EVENT_TTILE spelled as it stands, to rebuild the event and channel
                    // details for its notification.
                    Intent myIntent = new Intent(getContext(), ReminderBroadcastReceiver.class);
                    myIntent.setAction("ACTION_REMINDER");
                    myIntent.putExtra("EXTRA_EVENT_ID", events.get(position).getId());
                    myIntent.putExtra("EXTRA_EVENT_TTILE", events.get(position).getTitle());
                    myIntent.putExtra("EXTRA_EVENT_POSTER", events.get(position).getPoster());
                    // The channel name comes from a TvUtils lookup by the channel id argument.
                    // getName is called on the result directly.
                    myIntent.putExtra("EXTRA_CHANNEL_NAME", TvUtils.getRadioChannelByKey(getContext(),
                            getArguments().getString(ARG_CHANNEL_ID)).getName());
                    myIntent.putExtra("EXTRA_EVENT_DURATION", events.get(position).getDuration());
                    myIntent.putExtra("EXTRA_CHANNEL_TYPE", type);
                    myIntent.putExtra("EXTRA_CHANNEL_ID", getArguments().getString(ARG_CHANNEL_ID));
                    long reminderStart = events.get(position).getStartTime();
                    TvUtils.formatTimestamp(reminderStart, "yyyy-MM-dd HH:mm");

                    // millisUntilStart is the number of milliseconds until the event starts, and the alarm
                    // fires at now + millisUntilStart, which is the start time. For a start 90 minutes
                    // ahead, it is 5,400,000 and minutesUntilStart holds 90 whole minutes. The first log divides
                    // again and prints 1.
                    long millisUntilStart = reminderStart - System.currentTimeMillis();

                    long minutesUntilStart = (millisUntilStart / 1000) / 60;

                    Log.d(tag, "epg-d2: duration in hours: " + minutesUntilStart / 60);

                    Log.d(tag, "epg-d2: duration in min: " + minutesUntilStart);

                    // The request code comes from the clock cut down to an int, so each reminder
                    // normally gets its own PendingIntent. FLAG_CANCEL_CURRENT only replaces an
                    // earlier one that has the same code. The intent carries the event and channel
                    // data that the reminder's notification shows.
                    int requestCode = (int) System.currentTimeMillis();
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), requestCode, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager manager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

                    if (manager != null) {
                        // From KitKat on, set may defer or batch the alarm, so setExact is used to
                        // keep the reminder at the start time. Older releases use set.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // The trigger time adds the delay to a fresh clock reading, which
                            // comes back to roughly the event's start time.
                            manager.setExact(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + millisUntilStart), pendingIntent);
                        } else {
                            manager.set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + millisUntilStart), pendingIntent);
                        }

                        // The success toast depends only on getting the alarm service. A missing
                        // service is the only case that shows the failure toast.
                        Toasty.success(getContext(), getString(R.string.set_successfully), Toast.LENGTH_SHORT).show();

                    } else {
                        Toasty.error(getContext(), getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                } else if (item.getItemId() == R.id.more) {
                    // The details dialog is shown first and its custom view is filled in
                    // afterwards. Each TextView is looked up by id in the prog_details layout.
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title(events.get(position).getTitle())
                            .customView(R.layout.dialog_prog_details, true)
                            .positiveText(R.string.close)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction which) {
                                    materialDialog.dismiss();
                                }
                            })
                            .cancelable(true)
                            .show();
                    TextView desc = dialog.getCustomView().findViewById(R.id.prog_desc);
                    TextView duration = dialog.getCustomView().findViewById(R.id.prog_duration);
                    TextView epgStartTime = dialog.getCustomView().findViewById(R.id.prog_start_time);
                    TextView epgEndTime = dialog.getCustomView().findViewById(R.id.prog_end_time);

                    desc.setText(events.get(position).getDescription());
                    // The duration is the raw string taken from the JSON, with the localised
                    // minutes label added.
                    duration.setText(events.get(position).getDuration() + " " + getString(R.string.minutes));
                    // Start and end are formatted as 24-hour HH:mm and then turned into 12-hour
                    // text by TvUtils, the same way bindItem builds the row subtitle.
                    epgStartTime.setText(TvUtils.convertTime12h(TvUtils.formatTimestamp(events.get(position).getStartTime(), "HH:mm")));
                    epgEndTime.setText(TvUtils.convertTime12h(TvUtils.formatTimestamp(events.get(position).getEndTime(), "HH:mm")));

                } else if (item.getItemId() == R.id.download) {
                    // This uses the row's current adapter position rather than the position
                    // captured when the menu opened.
                    startDownload(events.get(holder.getAdapterPosition()));
                }

                return true;
            });

            popup.show();
        }

        @NonNull
        @Override
        public EpgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline, parent, false);
            // getItemViewType is not overridden here, so RecyclerView's default type 0 reaches
            // initLine for every row.
            return new EpgViewHolder(view, viewType);
        }

        /**
         * Opens the downloads database, saves one row with the current millis as its time plus the
         * URL, the event as JSON, the event id and the channel id, then closes it. A row id of 1
         * or more is logged as a success.
         */
        void recordDownload(EpgEvent epgEvent, String channelID, String url) {
            DownloadsDatabase downloadsDatabase = new DownloadsDatabase(getContext());
            downloadsDatabase.open();
            String dtime = String.valueOf(System.currentTimeMillis());

            String eventJson = TvUtils.toJson(epgEvent);

            int rowID = downloadsDatabase.saveDownload(dtime, url, eventJson, false, epgEvent.getId(), channelID);
            downloadsDatabase.close();

            if (rowID >= 1) {
                Log.d(tag, "insert sucess ccc " + rowID);
            } else {
                Log.d(tag, "failed insert rowid:: " + rowID);
            }
        }

        /**
         * Holds the row's views, found once, so binding does not search the layout again.
         */
        public class EpgViewHolder extends RecyclerView.ViewHolder {

            final View itemView;

            final TextView titleText;

            final TextView dateText;

            final RippleView rippleView;

            TimelineView timeline;

            EpgViewHolder(View itemView, int viewType) {
                super(itemView);
                this.itemView = itemView;
                this.titleText = itemView.findViewById(R.id.text_timeline_title);
                this.dateText = itemView.findViewById(R.id.text_timeline_date);
                this.rippleView = itemView.findViewById(R.id.ripple_in_item);
                this.timeline = itemView.findViewById(R.id.time_marker);
                this.timeline.initLine(viewType);
            }
        }


        @Override
        public void onBindViewHolder(@NonNull EpgViewHolder holder, int position) {
            // All binding work is in bindItem, which also sets the click handler for the row.
            bindItem(holder, position);

        }

        /**
         * Error callback of the timeshift request. It cancels the progress dialog and shows a
         * generic network error; the VolleyError's details are not shown.
         */
        private void showDownloadError(VolleyError error) {
            progressDialog.cancel();
            new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.error))
                    .content(R.string.network_error)
                    .positiveText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction which) {
                            materialDialog.dismiss();
                        }
                    })
                    .cancelable(true)
                    .show();
        }


        @SuppressLint("DefaultLocale")
        private void startDownload(EpgEvent event) {
            progressDialog.setContent(R.string.initiaising_download);
            progressDialog.show();
            String eventId = event.getId();
            String url = TvUtils.serverUrl(getContext(), "https://epg-api.example/api/event-timeshift?eventId=") + eventId + "&format=m3u8&capabilities=adaptive&PHPSESSID=" + TvUtils.getSettingOrDefault(getContext(), "PHPSESSID", "");

            // The empty getParams map adds nothing. For this GET request every parameter travels
            // in the URL.
            StringRequest sr = new StringRequest(Request.Method.GET, url, response -> handleTimeshiftResponse(event, response), this::showDownloadError) {

                @Override
                protected Map<String, String> getParams() {
                    return new HashMap<>();
                }

            };
            // Add a request to RequestQueue.
            getRequestQueue().add(sr);
        }

        /**
         * A response that contains "no timeshift" anywhere gets the unavailable dialog. Otherwise
         * the JSON must have "url" and "event", and the event text is parsed again to reach its
         * title. A JSON failure falls back to the unexpected-error dialog. Both error paths share
         * the dialog code at the end, and success returns before it.
         */
        private void handleTimeshiftResponse(EpgEvent event, String response) {
            progressDialog.cancel();
            MaterialDialog.Builder dialogBuilder;
            MaterialDialog.SingleButtonCallback callback;
            if (response.contains("no timeshift")) {
                dialogBuilder = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.error))
                        .content(R.string.download_unavilable_for_prog)
                        .positiveText(R.string.close);
                callback = new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        materialDialog.dismiss();
                    }
                };
            } else {
                Log.d(tag, "Luve-stream-url: ts exists");
                try {
                    JSONObject json = new JSONObject(response);
                    String tsUrl = json.getString("url");
                    // The event field is read as text and parsed a second time, since only its
                    // title is needed for the download name.
                    String eventStr = json.getString("event");
                    JSONObject jsonEvent = new JSONObject(eventStr);
                    String title = jsonEvent.getString("title");

                    Toast downloadToast;
                    // A stream URI that downloadHelper already knows only gets a warning, so the
                    // same URL is neither downloaded nor recorded twice.
                    if (downloadHelper.isDownloaded(Uri.parse(tsUrl))) {
                        downloadToast = Toasty.warning(getContext(), getString(R.string.already_downloaded), Toast.LENGTH_LONG);
                    } else {
                        downloadHelper.download(getActivity(), title, Uri.parse(tsUrl), null);
                        // The database row is written only after the download has been started,
                        // and it stores the server's stream URL.
                        recordDownload(event, getArguments().getString(ARG_CHANNEL_ID), tsUrl);
                        downloadToast = Toasty.info(getContext(), getString(R.string.downloadingg), Toast.LENGTH_LONG);
                    }
                    downloadToast.show();
                    // Returning here skips the error dialog that the two error paths share below.
                    return;
                } catch (JSONException e) {
                    dialogBuilder = new MaterialDialog.Builder(getActivity())
                            .title(getString(R.string.error))
                            .content(R.string.unexpected_error)
                            .positiveText(R.string.close);
                    callback = new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction which) {
                            materialDialog.dismiss();
                        }
                    };
                }
            }
            // Shows whichever error dialog one of the two error paths prepared above.
            dialogBuilder
                    .onPositive(callback)
                    .cancelable(true)
                    .show();
        }

        @SuppressLint("SetTextI18n")
        public void bindItem(@NonNull EpgViewHolder holder, int position) {
            if (getActivity() == null || getContext() == null) {
                return;
            }

            long now = System.currentTimeMillis();

            long startTimeStamp = events.get(position).getStartTime();
            long endTimeStamp = events.get(position).getEndTime();

            @SuppressLint("DefaultLocale")
            String startText = TvUtils.convertTime12h(TvUtils.formatTimestamp(events.get(position).getStartTime(), "HH:mm"));
            @SuppressLint("DefaultLocale")
            String endText = TvUtils.convertTime12h(TvUtils.formatTimestamp(events.get(position).getEndTime(), "HH:mm"));
            String finalDate = startText + " to " + endText;

            // An event whose start equals now exactly matches none of these branches, so its
            // marker is left as it was.
            if (startTimeStamp < now && now < endTimeStamp) {
                focusedPosition = position;
                holder.timeline.setMarker(DrawableHelper.getTintedDrawable(getContext(), R.drawable.ic_marker_active, R.color.colorTimeLineCard));
            } else if (startTimeStamp < now) {
                if (events.get(position).getAvailability().equals("none")) {
                    holder.timeline.setMarker(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker), ContextCompat.getColor(getContext(), R.color.colorIssue));
                } else {
                    holder.timeline.setMarker(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker), ContextCompat.getColor(getContext(), R.color.colorTimeLineCard));
                }
            } else if (startTimeStamp > now) {
                holder.timeline.setMarker(DrawableHelper.getTintedDrawable(getContext(), R.drawable.ic_marker_active, R.color.colorPrimary));
            }


            // The title is set as given. The subtitle joins the two 12-hour times with " to ".
            holder.titleText.setText(events.get(position).getTitle());

            holder.dateText.setText(finalDate);


            if (events.get(position).getDescription().length() >= 1) {
                @SuppressLint("DefaultLocale") String title = " - " + events.get(position).getDescription();
            }

            // The click handler is on the ripple view and not on the row. It captures this bind's
            // position and always passes "tv" as the channel type.
            holder.rippleView.setOnClickListener(view -> {
                showPopupMenu(holder, position, "tv", view);
            });
        }

        @Override
        public int getItemCount() {
            return events.size();
        }
    }

    /**
     * Hides the error panel and reloads. The list stays hidden until showEpgList makes it visible
     * again.
     */
    private void onErrorRetryClicked(View view) {
        errorLayout.setVisibility(View.GONE);
        loadEpg();
    }

    /**
     * Volley error callback for the guide request. It hands the error to the UI thread only while
     * an activity is attached. The catch covers getActivity() returning null on its second call.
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

    @SuppressLint("NewApi")
    private void parseInBackground(String response) {
        new Thread(() -> parseEpgResponse(response)).start();
    }

    /**
     * Stops the spinner, swaps the list for the error panel with the exception text, and wires the
     * retry button to hide the panel and reload.
     */
    private void showParseError(JSONException e) {
        swipeRefresh.setRefreshing(false);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        TextView desc = errorLayout.findViewById(R.id.error_desc);
        desc.setText(getString(R.string.server_data_issues) + " - " + e.toString());
        Button retry = errorLayout.findViewById(R.id.btn_on_error_view);
        retry.setText(getString(R.string.retry));
        retry.setOnClickListener(this::onTimeoutRetryClicked);
    }

    private void onErrorHideClicked(View view) {
        errorLayout.setVisibility(View.GONE);
        loadEpg();
    }

    /**
     * Sorts the error by the prefix of its toString. NoConnectionError and TimeoutError are tested
     * first because their text also contains "com.android.volley", which would otherwise send them
     * into the generic network branch. Every branch stops the spinner, hides the list and shows
     * the panel. Every retry callback hides the panel and calls loadEpg.
     */
    private void showNetworkError(VolleyError error) {
        Button retry;
        View.OnClickListener callback;
        if (error.toString().startsWith("com.android.volley.NoConnectionError")) {
            swipeRefresh.setRefreshing(false);
            recyclerView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            TextView desc = errorLayout.findViewById(R.id.error_desc);
            desc.setText(R.string.no_conn);
            retry = errorLayout.findViewById(R.id.btn_on_error_view);
            retry.setText(getString(R.string.retry));
            callback = this::onNoConnectionRetryClicked;
        } else if (error.toString().startsWith("com.android.volley.TimeoutError")) {
            swipeRefresh.setRefreshing(false);
            recyclerView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            TextView desc = errorLayout.findViewById(R.id.error_desc);
            desc.setText(R.string.network_timeout);
            retry = errorLayout.findViewById(R.id.btn_on_error_view);
            retry.setText(getString(R.string.retry));
            callback = this::onNoDataReloadClicked;
        } else if (error.toString().contains("java.net") || error.toString().contains("com.android.volley")) {
            swipeRefresh.setRefreshing(false);
            recyclerView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            TextView desc = errorLayout.findViewById(R.id.error_desc);
            desc.setText(R.string.network_error);
            retry = errorLayout.findViewById(R.id.btn_on_error_view);
            retry.setText(getString(R.string.retry));
            callback = this::onErrorHideClicked;
        } else {
            swipeRefresh.setRefreshing(false);
            recyclerView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            TextView desc = errorLayout.findViewById(R.id.error_desc);
            desc.setText(R.string.network_timeout);
            desc.setText(getString(R.string.unexpected_network_error) + ": " + error.toString());
            retry = errorLayout.findViewById(R.id.btn_on_error_view);
            retry.setText(getString(R.string.retry));
            callback = this::onErrorRetryClicked;
        }
        // Replaces the listener set by initViews or by an earlier error, so each button press
        // calls only one handler.
        retry.setOnClickListener(callback);
    }

    /**
     * Runs on the background thread. "channels" is read as text and parsed again, then the array
     * under the channel id is read; a missing channel key throws and ends in the parse error
     * panel. A missing eventId, title, startTime, endTime, duration or description also aborts the
     * whole parse. An empty array is only logged and gives an empty list.
     */
    private void parseEpgResponse(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            String channels = jObj.getString("channels");
            JSONObject channelsObj = new JSONObject(channels);

            String channelID = getArguments().getString(ARG_CHANNEL_ID);
            JSONArray epgArray = channelsObj.getJSONArray(channelID);

            if (epgArray.length() <= 0) {
                Log.e(TAG, "-");
                Log.e(TAG, "How come there is no EPG content???");
                Log.e(TAG, "-");
            }
            // The list is built into a fresh local object off the UI thread. The adapter reads the
            // events field each time, so the UI thread swaps it in and then showEpgList installs a
            // new adapter.
            ArrayList<EpgEvent> parsed = new ArrayList<>();
            // Walks the array from its end, so the list is reversed. For example, an array [A, B,
            // C] becomes the list [C, B, A].
            for (int i = epgArray.length() - 1; i >= 0; i--) {

                JSONObject currentEvent = epgArray.getJSONObject(i);
                String eventId = currentEvent.getString("eventId");
                String title = currentEvent.getString("title");
                String startTime = currentEvent.getString("startTime");
                String endTime = currentEvent.getString("endTime");
                String duration = currentEvent.getString("duration");

                String description = currentEvent.getString("description");
                String rule;
                // availability and poster start as "" because their catch blocks do not assign
                // them. The other optional fields get "" in their catch blocks.
                String availability = "";
                String genres;
                String score;
                String poster = "";
                String backdrop;

                // Each optional field has its own try, so one missing key leaves the others and
                // the event in place.
                try {
                    rule = currentEvent.getString("rule");
                } catch (JSONException e) {
                    rule = "";
                    Log.w(TAG, "Rule unavailable in cached event: " + e.toString());
                }

                try {
                    availability = currentEvent.getString("availability");
                    Log.e(TAG, "tynu jyrUI:  availability!! for " + eventId + " is " + availability);
                } catch (JSONException e) {
                    Log.e(TAG, "tynu jyrUI:  availability!! for " + eventId + " is Unspecified");
                }

                try {

                    genres = currentEvent.getString("genres");
                } catch (JSONException e) {
                    genres = "";
                    Log.w(TAG, "genres unavailable in cached event: " + e.toString());
                }

                try {

                    score = currentEvent.getString("score");
                } catch (JSONException e) {
                    score = "";
                    Log.w(TAG, "score unavailable in cached event: " + e.toString());
                }

                try {
                    poster = currentEvent.getString("poster");
                    Log.d(TAG, "posterCheck: " + poster);
                } catch (JSONException e) {
                    Log.w(TAG, "poster unavailable in cached event: " + e.toString());
                }

                try {
                    backdrop = currentEvent.getString("backdrop");
                } catch (JSONException e) {
                    backdrop = "";
                    Log.w(TAG, "backdrop unavailable in cached event: " + e.toString());
                }

                // The start and end strings are parsed by TvUtils into the long values that
                // bindItem and showPopupMenu compare with System.currentTimeMillis().
                EpgEvent epgEvent = new EpgEvent(eventId, title,
                        TvUtils.parseDateTime(startTime),
                        TvUtils.parseDateTime(endTime), duration,
                        rule, availability, description, genres, score, poster, backdrop);
                parsed.add(epgEvent);

                Log.w(TAG, "ABC WEEK START: " + TvUtils.parseDateTime(startTime));
                Log.w(TAG, "ABC WEEK END: " + TvUtils.parseDateTime(endTime));
            }

            // The swap and the adapter rebuild run together on the UI thread, so the list never
            // changes while the main thread reads it. If the fragment has been detached, the
            // parsed list is dropped.
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        events = parsed;
                        showEpgList();
                    });
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            Log.e(TAG, "EPG_LID:  JSONException: " + e.toString());
            try {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showParseError(e));
                }
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * A new adapter is installed rather than notifying the old one. The scroll is posted so it
     * runs after the RecyclerView has handled the adapter change. The catch absorbs the exceptions
     * that an out-of-range focusedPosition can raise, and the spinner stops either way.
     */
    private void showEpgList() {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(new EpgAdapter());
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    recyclerView.smoothScrollToPosition(focusedPosition);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });
        swipeRefresh.setRefreshing(false);
    }

    private void onNoDataReloadClicked(View view) {
        errorLayout.setVisibility(View.GONE);
        loadEpg();
    }

    /**
     * Called by the pull-to-refresh gesture. loadEpg turns the spinner on again itself.
     */
    private void onRefresh() {
        loadEpg();
    }

    private void onNoConnectionRetryClicked(View view) {
        errorLayout.setVisibility(View.GONE);
        loadEpg();
    }

    private void onTimeoutRetryClicked(View view) {
        errorLayout.setVisibility(View.GONE);
        loadEpg();
    }

    /**
     * The first handler of the retry button, set in initViews. Unlike the error handlers, it
     * leaves the panel visible, and showNetworkError or showParseError replaces it.
     */
    private void onRetryClicked(View view) {
        loadEpg();
    }

    /**
     * Builds the progress dialog from the activity, then finds and wires the views only when the
     * fragment's view exists. It must run before loadEpg, which uses swipeRefresh.
     */
    void initViews() {
        progressDialog = new MaterialDialog.Builder(getActivity()).progress(true, 0).build();
        progressDialog.setCancelable(false);
        if (getView() != null) {
            errorLayout = getView().findViewById(R.id.error);
            errorLayout.setVisibility(View.GONE);
            retryButton = getView().findViewById(R.id.btn_on_error_view);
            retryButton.setOnClickListener(this::onRetryClicked);
            recyclerView = getView().findViewById(R.id.recycler_view);

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            // Let the system know that the list items are of fixed size
            recyclerView.setHasFixedSize(true);

            swipeRefresh = getView().findViewById(R.id.swipe);
            swipeRefresh.setOnRefreshListener(this::onRefresh);
        }

    }

    /**
     * Does nothing while detached. A missing channel id argument throws a RuntimeException after
     * the spinner has been turned on. The URL carries the time and channel arguments, the
     * requested detail fields and the stored session setting. Replies go to parseInBackground and
     * errors to postVolleyError.
     */
    void loadEpg() {
        if (getContext() != null) {
            swipeRefresh.setRefreshing(true);

            if (getArguments() == null || getArguments().getString(ARG_CHANNEL_ID) == null) {
                throw new RuntimeException("Must not be null");
            }


            String url = TvUtils.serverUrl(getContext(), "https://epg-api.example") +
                    "/api/epg?time=" + getArguments().getString(ARG_DATE_TIME) +
                    "&duration=1440&channels=" + getArguments().getString(ARG_CHANNEL_ID) +
                    "&detail=description,score,poster,backdrop,genres" +
                    "&PHPSESSID=" + TvUtils.getSettingOrDefault(getContext(), "PHPSESSID", "");

            // Volley calls both callbacks on the main thread, which is why parsing moves to its
            // own thread and errors are posted back with runOnUiThread.
            StringRequest sr = new StringRequest(Request.Method.GET, url, this::parseInBackground, this::postVolleyError) {
                @Override
                protected Map<String, String> getParams() {
                    return new HashMap<>();
                }
            };

            // Add a request to RequestQueue.
            getRequestQueue().add(sr);
        }


    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnEpgItemListener) {
            listener = (OnEpgItemListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnNewsFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnEpgItemListener) {
            listener = (OnEpgItemListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnNewsFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_epg_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();

        loadEpg();
        downloadHelper = ((DemoApplication) getActivity().getApplication()).getDownloadHelper();


    }

}
