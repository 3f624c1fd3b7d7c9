/*
 * Opens the guide for Bukedde1 against the stub server and checks the eight-day tabs, the marker
 * and menu of each row, and what each menu item does: play, record, reminder and download. The
 * static helpers page, day, row and pick locate a day's fragment, wait until its list is fully
 * bound, and tap a row's popup menu as a user would; other tests can reuse them for the guide
 * embedded in the player. Dates and programme ids are computed from today, so the expected rows
 * follow the stub server's fixed schedule.
 */
package com.tv.activity;

import static com.tv.TestSupport.text;
import static com.tv.TestSupport.volleyDispatchers;
import static com.tv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.appsource.bukedde.R;
import com.github.vipulasri.timelineview.TimelineView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.tv.StubServer;
import com.tv.TestSupport;
import com.tv.database.DownloadsDatabase;
import com.tv.model.EpgEvent;
import com.tv.service.DemoDownloadService;
import com.tv.util.TvUtils;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The programme guide of a channel (Bukedde1) against the stub server; tall enough to show a whole day. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChannelEPGActivityTest {
    /**
     * Shared by every test in the class; each test still opens its own guide.
     */
    @ClassRule
    public static final StubServer server = new StubServer();
    /**
     * Used for colours and system services, such as the alarm and notification managers.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ChannelEPGActivity activity;

    /**
     * Runs before every test. It stores the TV channels, logs in, and opens the guide while the
     * server is reachable.
     */
    @Before
    public void openGuide() {
        TestSupport.storeChannelsAndLogIn(server);
        open();
    }

    /**
     * Replaces activity. Tests that first point the app at a closed port call it again, so the
     * guide loads while the server is down.
     */
    private void open() {
        activity = Robolectric.buildActivity(ChannelEPGActivity.class, new Intent()
                .putExtra("EXTRA_CHANNEL_ID", "Bukedde1").putExtra("EXTRA_CHANNEL_NAME", "Bukedde TV 1")).setup().get();
    }

    private ChannelEPGActivity.EpgFragment page(int dayOffset) {
        return (ChannelEPGActivity.EpgFragment) page(activity, dayOffset);
    }

    /** The day's page of the activity's guide (this one's, or the one embedded in the player). */
    static Fragment page(Activity activity, int dayOffset) {
        ViewPager pager = activity.findViewById(R.id.container);
        // Each day's position is dayOffset + 4. For example, -1 gives position 3, the Yesterday
        // tab, and the eight tabs cover offsets -4 to +3. The adapter returns the fragment for
        // that position.
        return (Fragment) pager.getAdapter().instantiateItem(pager, dayOffset + 4);
    }

    private RecyclerView day(int dayOffset) throws InterruptedException {
        return day(activity, dayOffset);
    }

    /** The day's programme list once every row is bound. */
    static RecyclerView day(Activity activity, int dayOffset) throws InterruptedException {
        RecyclerView list = page(activity, dayOffset).getView().findViewById(R.id.recycler_view);
        // The last position has a view holder only once every row has been laid out. The h2000dp
        // height lets a whole day fit on screen, which row() relies on.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) != null);
        return list;
    }

    /**
     * Scans the positions in order and returns the first row whose title matches. It assumes each
     * row is bound, as day() ensures, and throws AssertionError when no row matches.
     */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(text(row, R.id.text_timeline_title))) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the row and returns its menu as the popup lists it. */
    private static ListView menu(View row) {
        row.performClick();
        // Runs the queued click work so that the popup is actually shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the list itself or a container whose first child is the
        // list.
        return content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each adapter item is the MenuItem, so its titles come back in the order they are
            // shown.
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Taps the row and picks this item of its menu, as the user does. */
    static void pick(View row, int title) {
        ListView menu = menu(row);
        // Matches the item by the resolved text of the string resource. Without a match at is -1,
        // and the assertion fails.
        int at = titles(menu).indexOf(row.getContext().getString(title));
        assertTrue(at >= 0);
        menu.performItemClick(null, at, 0);
    }

    private static String id(int dayOffset, String hhmm) {
        // BASIC_ISO_DATE gives the date as eight digits. For example, id(-1, "1900") is
        // "Bukedde1-", then yesterday's date, then "1900".
        return "Bukedde1-" + LocalDate.now().plusDays(dayOffset).format(DateTimeFormatter.BASIC_ISO_DATE) + hhmm;
    }

    @Test
    public void showsEightDayTabsAndTodaysProgrammes() throws Exception {
        // Eight tabs with today at position 4: Yesterday, Today and Tomorrow take positions 3 to
        // 5, and position 0 shows the date four days back as MMM-dd.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(8, tabs.getTabCount());
        assertEquals("Yesterday", tabs.getTabAt(3).getText());
        assertEquals("Today", tabs.getTabAt(4).getText());
        assertEquals("Tomorrow", tabs.getTabAt(5).getText());
        assertEquals(TvUtils.formatDateOffset(-4, "MMM-dd"), tabs.getTabAt(0).getText());
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        assertEquals("Bukedde TV 1 programme guide", activity.getSupportActionBar().getTitle());

        RecyclerView today = day(0);
        // Today has nine programmes. The first runs from midnight to 6 AM, and the ninth starts at
        // 22:00.
        assertEquals(9, today.getAdapter().getItemCount());
        View first = today.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Night Music", text(first, R.id.text_timeline_title));
        assertEquals("12:00 AM to 6:00 AM", text(first, R.id.text_timeline_date));
        assertEquals(id(0, "2200"), page(0).epgEvents.get(8).getId());
    }

    private static int filterColor(View row) throws Exception {
        // TimelineView keeps the drawable in a private field named marker, so it is read by
        // reflection. The cast fails if the colour filter is not a PorterDuffColorFilter.
        Field marker = TimelineView.class.getDeclaredField("marker");
        marker.setAccessible(true);
        Drawable drawable = (Drawable) marker.get(row.findViewById(R.id.time_marker));
        return ((PorterDuffColorFilter) drawable.getColorFilter()).getColor();
    }

    @Test
    public void pastRunningAndFutureRowsGetTheirOwnMarkersAndMenus() throws Exception {
        int accent = ContextCompat.getColor(app, R.color.colorAccent);
        // Yesterday's Night Music gets the colorIssue marker and only Record and More. Yesterday's
        // Evening News gets the accent marker and can also be played and downloaded.
        RecyclerView yesterday = day(-1);
        assertEquals(ContextCompat.getColor(app, R.color.colorIssue), filterColor(row(yesterday, "Night Music")));
        assertEquals(accent, filterColor(row(yesterday, "Evening News")));
        assertEquals(List.of("Record", "More"), titles(menu(row(yesterday, "Night Music"))));
        assertEquals(List.of("Play", "Record", "Download", "More"), titles(menu(row(yesterday, "Evening News"))));

        // A future row such as tomorrow's Late Talk is grey and offers Set reminder in place of
        // Play and Download.
        RecyclerView tomorrow = day(1);
        assertEquals(ContextCompat.getColor(app, android.R.color.darker_gray), filterColor(row(tomorrow, "Late Talk")));
        assertEquals(List.of("Record", "Set reminder", "More"), titles(menu(row(tomorrow, "Late Talk"))));

        RecyclerView today = day(0);
        // currentProgramIndex must point at the programme running at the moment the test runs, and
        // that row carries the accent marker.
        int running = page(0).currentProgramIndex;
        EpgEvent onNow = page(0).epgEvents.get(running);
        assertTrue(onNow.getStartTime() < System.currentTimeMillis() && System.currentTimeMillis() < onNow.getEndTime());
        assertEquals(accent, filterColor(today.findViewHolderForAdapterPosition(running).itemView));
    }

    @Test
    public void playBringsTheOpenPlayerForwardOnTheProgrammeAndClosesTheGuide() throws Exception {
        // The player is created first, on the live channel, so that Play has an open player to
        // bring forward.
        ActivityController<WatchDetailActivity> player = Robolectric.buildActivity(WatchDetailActivity.class,
                new Intent("ACTION_WATCH_CHANNEL").putExtra("EXTRA_CHANNEL_ID", "Bukedde1")
                        .putExtra("EXTRA_CHANNEL_URL", server.url("/media/live/Bukedde1.wav"))).setup();
        pick(row(day(-1), "Evening News"), R.string.player_play);
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatchDetailActivity.class.getName(), started.getComponent().getClassName());
        // This checks for equality, so Play must set no flag other than reorder-to-front.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());

        // Delivers the intent to the player that is already open, as reorder-to-front would,
        // instead of creating a second one.
        player.newIntent(started);
        PlayerView view = player.get().findViewById(R.id.player_view);
        String stream = server.url("/media/event/" + id(-1, "1900") + ".wav");
        // The player must switch to the event's stream, /media/event/<id>.wav, and play it until
        // it ends.
        waitFor(() -> view.getPlayer().getCurrentMediaItem() != null && view.getPlayer().getPlaybackState() == Player.STATE_ENDED
                && stream.equals(view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString()));
    }

    @Test
    public void recordTellsTheUserItIsRecordedAndThenThatItAlreadyIs() throws Exception {
        // The same row is picked twice. The first pick records it, and the second must be refused
        // with the already-recorded message.
        View row = row(day(0), "Late Talk");
        pick(row, R.string.player_record);
        // Waits, because the toast may appear only after queued main-thread work has run.
        waitFor(() -> activity.getString(R.string.program_recorded).equals(ShadowToast.getTextOfLatestToast()));
        pick(row, R.string.player_record);
        waitFor(() -> activity.getString(R.string.program_already_recorded).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aReminderFiresAtTheStartAndItsNotificationOpensThePlayerOnTheProgramme() throws Exception {
        pick(row(day(1), "Evening News"), R.string.player_set_reminder);
        // This toast is checked without waiting, so it must be shown during the click itself.
        assertEquals(activity.getString(R.string.set_successfully), ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is due at tomorrow's 19:00 start, within 1 s. LocalDate's text plus " 19:00"
        // gives the form that TvUtils.parseDateTime reads.
        assertEquals(TvUtils.parseDateTime(LocalDate.now().plusDays(1) + " 19:00"), alarm.triggerAtTime, 1000);
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(id(1, "1900"), reminder.getStringExtra("EXTRA_EVENT_ID"));
        // The extra keys are written exactly as the app uses them.
        assertEquals("Evening News", reminder.getStringExtra("EXTRA_EVENT_TTILE"));

        // Firing the alarm sends its saved intent. The notification with id 1011 may appear only
        // after the looper has run, hence the wait.
        alarms.fireAlarm(alarm);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(1011) != null);
        Notification notification = shadowOf(notifications).getNotification(1011);
        // The notification's tap intent opens the player on tomorrow's 19:00 programme of
        // Bukedde1.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WatchDetailActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("ACTION_WATCH_LIVE_TV_PROGRAM", opens.getAction());
        assertEquals(id(1, "1900"), opens.getStringExtra("EXTRA_EVENT_ID"));
        assertEquals("Bukedde1", opens.getStringExtra("EXTRA_CHANNEL_ID"));
    }

    @Test
    public void downloadHandsTheProgrammesStreamToTheDownloadServiceAndNotesItInTheDatabase() throws Exception {
        // The same event stream that Play uses is the one that gets downloaded.
        String stream = server.url("/media/event/" + id(-1, "1900") + ".wav");
        pick(row(day(-1), "Evening News"), R.string.player_download);
        waitFor(() -> activity.getString(R.string.downloadingg).equals(ShadowToast.getTextOfLatestToast()));

        // The download itself is DemoDownloadServiceTest's: ExoPlayer keeps a run service's manager in a static map.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DemoDownloadService.class.getName(), started.getComponent().getClassName());
        // Only the request sent to the download service is checked; the service itself is not
        // started here.
        assertEquals(DownloadService.ACTION_ADD_DOWNLOAD, started.getAction());
        DownloadRequest request = started.getParcelableExtra(DownloadService.KEY_DOWNLOAD_REQUEST);
        assertEquals(stream, request.uri.toString());
        // The request's data carries the programme title as UTF-8 bytes.
        assertEquals("Evening News", Util.fromUtf8Bytes(request.data));
        DownloadsDatabase database = new DownloadsDatabase(app);
        database.open();
        // The cursor is closed by the try block. Only the first incomplete download is checked,
        // and an empty result fails at moveToFirst.
        try (Cursor incomplete = database.getIncompleteDownloads()) {
            assertTrue(incomplete.moveToFirst());
            assertEquals(stream, incomplete.getString(incomplete.getColumnIndex("url")));
            assertEquals(id(-1, "1900"), incomplete.getString(incomplete.getColumnIndex("program_id")));
            assertEquals("Bukedde1", incomplete.getString(incomplete.getColumnIndex("channel_id")));
        }
        database.close();
    }

    @Test
    public void whileTheServerIsDownADayShowsNoConnectionAndRetryLoadsItOnceItIsBack() throws Exception {
        // With nothing listening on that port, the reopened guide's load is refused and today's
        // page shows its error view.
        TestSupport.pointAtClosedPort();
        open();
        View error = page(0).getView().findViewById(R.id.error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_conn), text(error, R.id.error_desc));

        // The server is restored before retry is tapped, so the retry loads the nine programmes
        // and hides the error view.
        TestSupport.useServer(server);
        error.findViewById(R.id.btn_on_error_view).performClick();
        assertEquals(9, day(0).getAdapter().getItemCount());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void pullToRefreshAfterAnErrorHidesItAndSwapsInTheNewDayOnItsOwnQueue() throws Exception {
        TestSupport.pointAtClosedPort();
        open();
        ChannelEPGActivity.EpgFragment today = page(0);
        View error = today.getView().findViewById(R.id.error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        TestSupport.useServer(server);
        // Counted after the failed load. An equal count at the end means neither reload started
        // another request queue.
        long threads = volleyDispatchers();
        today.loadEpg(); // as the pull to refresh does
        day(0);
        assertEquals(View.GONE, error.getVisibility());
        List<EpgEvent> shown = today.epgEvents;
        // A second load must swap in a new list rather than refill the old one: the wait compares
        // identity, and the old list must still hold its nine programmes.
        today.loadEpg();
        waitFor(() -> today.epgEvents != shown);
        assertEquals(9, shown.size());
        assertEquals(threads, volleyDispatchers());
    }
}
