/*
 * Exercises the player screen against a stub HTTP server whose media endpoints serve short audio
 * files. It covers live play, the play and pause buttons, timeshifted past programmes, the channel
 * switcher's result, the embedded guide's play, reminder and details actions, recording, and
 * logging in again when a stream ends. Every test stores channels and logs in first. start()
 * builds the activity, attaches a listener to its player before playback begins, and appends each
 * distinct stream URI played or finished to played. The tests then poll played for URLs built by
 * live(), event() and yesterdays().
 */
package com.tv.activity;

import static com.tv.TestSupport.setting;
import static com.tv.TestSupport.stored;
import static com.tv.TestSupport.waitFor;
import static com.tv.activity.ChannelEPGActivityTest.day;
import static com.tv.activity.ChannelEPGActivityTest.pick;
import static com.tv.activity.ChannelEPGActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appsource.bukedde.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tv.StubServer;
import com.tv.TestSupport;
import com.tv.util.TvUtils;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The player against the stub server; tall enough to show a whole day of its embedded guide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WatchDetailActivityTest {
    @ClassRule
    public static final StubServer server = new StubServer();
    /** A channel whose programme on now has a timeshift stream (Metro TV's 18:00 sports have none). */
    private static final String CHANNEL_NOW = LocalTime.now().getHour() == 18 || LocalTime.now().getHour() == 19
            ? "Bukedde2" : "MetroTV";
    private final Context app = RuntimeEnvironment.getApplication();
    /** The streams the player played, in turn. */
    private final List<String> played = new ArrayList<>();

    @Before
    public void setUp() {
        // Also stores the PHPSESSID that onNow sends with its guide query.
        TestSupport.storeChannelsAndLogIn(server);
    }

    private static String live(String channel) {
        // e.g. live("Bukedde1") is the server's /media/live/Bukedde1.wav URL, the form the player
        // is expected to play for a channel.
        return server.url("/media/live/" + channel + ".wav");
    }

    private static String event(String eventId) {
        return server.url("/media/event/" + eventId + ".wav");
    }

    private static String yesterdays(String hhmm) {
        // Builds a Bukedde1 event id for yesterday: channel, dash, date in BASIC_ISO_DATE form
        // (yyyyMMdd), then the given HHmm, so yesterdays("1900") is yesterday's 19:00 programme.
        return "Bukedde1-" + LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + hhmm;
    }

    /** The id of the channel's programme on now, as the channel switcher hands it back. */
    private static String onNow(String channel) throws IOException {
        // Asks the guide for the one channel with the stored session and takes the first eventId
        // in the JSON reply by regex.
        String epg = server.get("/api/epg?duration=0&channels=" + channel + "&PHPSESSID=" + stored("PHPSESSID"));
        Matcher id = Pattern.compile("\"eventId\":\"([^\"]+)\"").matcher(epg);
        // Fails the test outright when the reply holds no eventId, instead of returning null.
        assertTrue(id.find());
        return id.group(1);
    }

    /** Starts the player with this intent and notes each stream it plays (ended ones too: they are short). */
    private WatchDetailActivity start(Intent intent) {
        ActivityController<WatchDetailActivity> controller = Robolectric.buildActivity(WatchDetailActivity.class,
                intent.setClass(app, WatchDetailActivity.class)).create();
        // The player exists once create has run, so attaching here, before start, lets the
        // listener see the first stream.
        Player player = ((PlayerView) controller.get().findViewById(R.id.player_view)).getPlayer();
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onEvents(Player p, Player.Events events) {
                String uri = p.getCurrentMediaItem() == null ? "" : p.getCurrentMediaItem().playbackProperties.uri.toString();
                // A URI is added only while playing or ended and only when it differs from the
                // last entry, so the many events of one stream add it once, but a stream played
                // again after another is added again.
                if ((p.isPlaying() || p.getPlaybackState() == Player.STATE_ENDED)
                        && (played.isEmpty() || !played.get(played.size() - 1).equals(uri))) {
                    played.add(uri);
                }
            }
        };
        player.addListener(listener);
        // Called once by hand, so a stream already playing at attach time is recorded too; the
        // body never reads the events argument, so null is passed.
        listener.onEvents(player, null);
        // Runs the rest of the lifecycle up to visible, so the activity returned is resumed with
        // its views attached.
        return controller.start().postCreate(null).resume().visible().get();
    }

    private WatchDetailActivity startOnPastProgramme(String eventId) {
        return start(new Intent("ACTION_PLAY_EPG_PROGRAM").putExtra("EXTRA_CHANNEL_ID", "Bukedde1")
                .putExtra("EXTRA_PROGRAM_ID", eventId).putExtra("EXTRA_PROGRAM_NAME", "Evening News"));
    }

    @Test
    public void playsTheChannelFromItsUrl() throws Exception {
        start(new Intent("ACTION_WATCH_CHANNEL").putExtra("EXTRA_CHANNEL_ID", "Bukedde1")
                .putExtra("EXTRA_CHANNEL_URL", live("Bukedde1")));
        waitFor(() -> played.contains(live("Bukedde1")));
    }

    @Test
    public void thePlayButtonPlaysAgainAfterThePauseButton() throws Exception {
        Activity activity = start(new Intent("ACTION_WATCH_CHANNEL").putExtra("EXTRA_CHANNEL_ID", "Bukedde1")
                .putExtra("EXTRA_CHANNEL_URL", live("Bukedde1")));
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        activity.findViewById(R.id.exo_pause).performClick();
        // getPlayWhenReady follows the buttons at once, so no waiting is needed between click and
        // check.
        assertFalse(player.getPlayWhenReady());
        activity.findViewById(R.id.exo_play).performClick();
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void aPlayerThatTheStreamAnswerMakesAfterStopIsReleasedAtDestroy() throws Exception {
        // Built by hand instead of through start() because this test must stop and destroy the
        // activity itself.
        ActivityController<WatchDetailActivity> controller = Robolectric.buildActivity(WatchDetailActivity.class,
                new Intent("ACTION_PLAY_EPG_PROGRAM", null, app, WatchDetailActivity.class)
                        .putExtra("EXTRA_CHANNEL_ID", "Bukedde1").putExtra("EXTRA_PROGRAM_ID", yesterdays("1900")))
                .create().start().resume();
        PlayerView view = controller.get().findViewById(R.id.player_view);
        Player first = view.getPlayer();
        controller.pause().stop();
        // After stop, the answer for the past programme's stream gives the view a new player; the
        // wait ends when that player differs from the first and has left idle.
        waitFor(() -> view.getPlayer() != first && view.getPlayer().getPlaybackState() != Player.STATE_IDLE);
        controller.destroy();
        // Destroy must release that later player as well, which leaves it idle.
        assertEquals(Player.STATE_IDLE, view.getPlayer().getPlaybackState());
    }

    @Test
    public void playsAPastProgrammeFromItsTimeshiftStreamWithThePlayersOwnTimeBar() throws Exception {
        String eventId = yesterdays("1900");
        Activity activity = startOnPastProgramme(eventId);
        waitFor(() -> played.contains(event(eventId)));
        // A past programme shows the player's own position display and hides the screen's progress
        // seek bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_position).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_seekbar).getVisibility());
    }

    @Test
    public void theChannelSwitchersChoicePlaysThatChannelsProgrammeOnNowAsLive() throws Exception {
        Activity activity = startOnPastProgramme(yesterdays("1900"));
        activity.findViewById(R.id.fab_change_channel).performClick();
        // The switcher is started for a result; the request is captured here instead of running
        // TvSwitchActivity.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TvSwitchActivity.class.getName(), request.intent.getComponent().getClassName());

        String eventId = onNow(CHANNEL_NOW);
        // Hands back the same extras TvSwitchActivity returns for a tapped row: the channel and
        // its programme on now.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("EXTRA_CHANNEL_ID", CHANNEL_NOW).putExtra("EXTRA_EVENT_ID", eventId));
        waitFor(() -> played.contains(event(eventId)));
        // A programme on now shows the screen's own seek bar, the opposite of the past-programme
        // case; the duration is checked only for its hh:mm:00 shape because the programme changes
        // with the time of day.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_seekbar).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.txt_duration)).getText().toString().matches("\\d\\d:\\d\\d:00"));
    }

    @Test
    public void theEmbeddedGuidePlaysAndRemindsOfProgrammesAndItsButtonOpensTheFullGuide() throws Exception {
        Activity activity = start(new Intent("ACTION_WATCH_CHANNEL").putExtra("EXTRA_CHANNEL_ID", "Bukedde1")
                .putExtra("EXTRA_CHANNEL_URL", live("Bukedde1")));
        pick(row(day(activity, -1), "Evening News"), R.string.player_play);
        // Playing yesterday's Evening News from the embedded guide must start the same event
        // stream that yesterdays("1900") names.
        waitFor(() -> played.contains(event(yesterdays("1900"))));

        pick(row(day(activity, 1), "Late Talk"), R.string.player_set_reminder);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent is unwrapped to read the extras the reminder
        // carries.
        Intent reminder = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("Late Talk", reminder.getStringExtra("EXTRA_EVENT_TTILE"));
        assertEquals("tv", reminder.getStringExtra("EXTRA_CHANNEL_TYPE"));
        assertEquals("Bukedde1", reminder.getStringExtra("EXTRA_CHANNEL_ID"));
        pick(row(day(activity, 1), "Late Talk"), R.string.player_more);
        // The details action opens a MaterialDialog whose custom view holds the programme
        // description.
        View details = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertEquals("Conversation with the day's guests.", TestSupport.text(details, R.id.prog_desc));

        activity.findViewById(R.id.fab_epg).performClick();
        // The guide button starts ChannelEPGActivity directly, not for a result, carrying the
        // current channel id.
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelEPGActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("Bukedde1", guide.getStringExtra("EXTRA_CHANNEL_ID"));
    }

    @Test
    public void recordRecordsTheProgrammeWatchedAndThenSaysItIsAlreadyRecorded() throws Exception {
        Activity activity = startOnPastProgramme(yesterdays("1900"));
        activity.findViewById(R.id.fab_record).performClick();
        // The toast comes once recording has run, so its text is polled; the second tap on the
        // same programme must give the already-recorded message.
        waitFor(() -> activity.getString(R.string.program_recorded).equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.fab_record).performClick();
        waitFor(() -> activity.getString(R.string.program_already_recorded).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void atTheEndOfTheChannelsStreamItLogsInAgainAndPlaysTheProgrammeOnNow() throws Exception {
        // A stale session id is stored, so reaching the next programme needs a fresh login.
        setting("PHPSESSID", "expired");
        start(new Intent("ACTION_WATCH_CHANNEL").putExtra("EXTRA_CHANNEL_ID", CHANNEL_NOW)
                .putExtra("EXTRA_CHANNEL_URL", live(CHANNEL_NOW)));
        // Exactly two entries are expected: the short live file, which ends, then the event stream
        // of the programme on now.
        waitFor(() -> played.size() == 2);
        // Using "expired" as the default also makes a missing setting fail this check.
        assertNotEquals("expired", TvUtils.getSettingOrDefault(app, "PHPSESSID", "expired"));
        // onNow runs after the re-login, so its guide query uses the new session id.
        assertEquals(List.of(live(CHANNEL_NOW), event(onNow(CHANNEL_NOW))), played);
    }
}
