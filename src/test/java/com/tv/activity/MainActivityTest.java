/*
 * Tests MainActivity and the screens around it under Robolectric against a stub server for the
 * class. The flows covered are the first run through intro and set-up, the TV page's banner and
 * watch button, logout, binding to RadioService, the ads-scrolling thread, logging in again with
 * no session, and the error view's retry. Before each test the default cookie store is cleared and
 * useServer points the app at the stub. Most tests then save some channels and open the main
 * screen with startMain. Expected values are read back from the stub itself, so the assertions
 * follow whatever data it serves.
 */
package com.tv.activity;

import static com.tv.TestSupport.CHANNELS;
import static com.tv.TestSupport.hostRadioService;
import static com.tv.TestSupport.pointAtClosedPort;
import static com.tv.TestSupport.setting;
import static com.tv.TestSupport.startMain;
import static com.tv.TestSupport.stored;
import static com.tv.TestSupport.text;
import static com.tv.TestSupport.useServer;
import static com.tv.TestSupport.volleyDispatchers;
import static com.tv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appsource.bukedde.R;
import com.google.android.exoplayer2.Player;
import com.tv.StubServer;
import com.tv.TestSupport;
import com.tv.service.RadioService;
import com.tv.util.TvUtils;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @ClassRule
    public static final StubServer server = new StubServer();
    /**
     * Robolectric's application serves as the context for reading saved channels and the started
     * service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtTheServer() {
        // As in a fresh app process: no cookie store (RadioService sets one) keeps a session from an earlier test.
        CookieHandler.setDefault(null);
        useServer(server);
    }

    /** As after the intro and the set-up: the intro seen and the first count of the server's channels saved. */
    private void saveChannels(int count) {
        // The intro flag is stored as the string "false", so MainActivity goes past the intro.
        setting("SETTING_KEY_SHOW_INTRO_ACTIVITY", "false");
        // copyOf takes the first count rows of CHANNELS, and c[0] is a channel key. A count above
        // CHANNELS.length would pad the array with null rows.
        for (String[] c : Arrays.copyOf(CHANNELS, count)) {
            TestSupport.saveChannels(server, c[0]);
        }
    }

    private String session() {
        return stored("PHPSESSID");
    }

    /** The activity that this one started next, which must be of the given class. */
    private static Intent started(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so a second call on the same
        // activity checks the activity started after it. There must be one, or getComponent fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstRunShowsTheIntroThenTheSetUpSavesTheServersChannelsAndOpensTheMainScreen() throws Exception {
        // It finishes in onCreate, so on a phone it goes no further than create.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent intro = started(fresh, IntroActivity.class);
        assertTrue(fresh.isFinishing());

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // The done button belongs to the AppIntro library's layout, hence that library's R class.
        introActivity.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        Intent main = started(introActivity, MainActivity.class);

        // No channels saved yet: the set-up fetches them, logging in with the stored account first.
        MainActivity noChannels = Robolectric.buildActivity(MainActivity.class, main).create().get();
        // With no channels saved, the main screen sends the user to the set-up and finishes.
        Intent setUp = started(noChannels, SettingUpActivity.class);
        assertTrue(noChannels.isFinishing());
        SettingUpActivity setUpActivity = Robolectric.buildActivity(SettingUpActivity.class, setUp).setup().get();
        // The set-up finishes only after saving the channels, so every CHANNELS row must then be
        // saved under its key with its name c[1].
        waitFor(setUpActivity::isFinishing);
        for (String[] c : CHANNELS) {
            assertEquals(c[1], TvUtils.getRadioChannelByKey(app, c[0]).getName());
        }

        MainActivity mainScreen = startMain(started(setUpActivity, MainActivity.class));
        assertFalse(mainScreen.isFinishing());
        // A main screen that has its channels starts nothing further.
        assertNull(shadowOf(mainScreen).getNextStartedActivity());
    }

    @Test
    public void tvPageShowsBukedde1sProgrammeOnNowAndWatchOpensThePlayerAsItsAvailabilityAsks() throws Exception {
        saveChannels(5);
        MainActivity activity = startMain(null);
        View banner = activity.findViewById(R.id.top_channel_in_focus);
        // The banner becomes visible only once the programme data has loaded, so the test waits
        // for it.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);

        // The expected event is the first Bukedde1 event the stub gives for the current session.
        JSONObject event = new JSONObject(server.get("/api/epg?duration=0&channels=Bukedde1&PHPSESSID=" + session()))
                .getJSONObject("channels").getJSONArray("Bukedde1").getJSONObject(0);
        DateTimeFormatter twelveHours = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        assertEquals(event.getString("title"), text(banner, R.id.current_program_name));
        // substring(11) drops the date and its separator from the ISO date-time, so "14:30:00" is
        // left, and it shows as "2:30 PM".
        assertEquals(LocalTime.parse(event.getString("startTime").substring(11)).format(twelveHours),
                text(banner, R.id.start));
        assertEquals(LocalTime.parse(event.getString("endTime").substring(11)).format(twelveHours),
                text(banner, R.id.end));

        banner.findViewById(R.id.btn_watch).performClick();
        Intent watch = started(activity, WatchDetailActivity.class);
        // An event with availability "none" makes watch play the live channel URL, and any other
        // value opens that event by its id.
        if (event.getString("availability").equals("none")) {
            assertEquals("ACTION_WATCH_CHANNEL", watch.getAction());
            assertEquals(server.url("/media/live/Bukedde1.wav"), watch.getStringExtra("EXTRA_CHANNEL_URL"));
        } else {
            assertEquals("ACTION_WATCH_LIVE_TV_PROGRAM", watch.getAction());
            assertEquals(event.getString("eventId"), watch.getStringExtra("EXTRA_EVENT_ID"));
        }
    }

    @Test
    public void logoutAsksTheServerThenClearsTheSessionAndOpensTheLoginScreen() throws Exception {
        saveChannels(5);
        MainActivity activity = startMain(null);
        // The session appears once the login made at start-up has answered, so the test waits for
        // it.
        waitFor(() -> !session().isEmpty());
        String session = session();

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Right after the confirm the session is still stored: it is cleared only after the server
        // answers.
        assertEquals(session, session());
        // peek leaves the intent in place, so started() can still read it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        started(activity, LoginRegisterActivity.class);
        // Logged out on the server, the old session id gets a "not logged" answer from the stub.
        assertTrue(server.get("/api/playlist?PHPSESSID=" + session).contains("not logged"));
        assertEquals("", session());
        // The email stays stored for the next login, while the session is emptied.
        assertEquals("user@mail.example", stored("SETTING_KEY_LOGIN_EMAIL"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenBindsToThePlayingRadioServiceAndThePanelsPauseReachesIt() throws Exception {
        saveChannels(5);
        // Only created, not started, so binding waits until the service has been hosted below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        controller.get().playRadioInService(TvUtils.getRadioChannelByKey(app, "RadioOne"));
        // Robolectric records the service start rather than running it, so the intent is handed to
        // hostRadioService, and startCommand delivers it with flags 0 and start id 1.
        Intent play = shadowOf(app).getNextStartedService();
        ServiceController<RadioService> radio = hostRadioService(play).startCommand(0, 1);
        RadioService service = radio.get();

        // Started, the main screen binds to the service; the panel's pause then reaches it.
        controller.start().resume().visible();
        // The private player field is read by reflection to see whether playback is on.
        Field field = RadioService.class.getDeclaredField("player");
        field.setAccessible(true);
        Player player = (Player) field.get(service);
        assertTrue(player.getPlayWhenReady());
        controller.get().findViewById(R.id.pause_btnn_btn).performClick();
        // The pause's work posted to the main looper runs before the player is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.getPlayWhenReady());
        // The activity is paused and stopped before the service is destroyed.
        controller.pause().stop();
        radio.destroy();
    }

    /** Threads running an anonymous runnable of MainActivity: those that scroll the ads. */
    private static long adScrollers() {
        // A thread counts if any frame in its stack is run() of a numbered anonymous class of
        // MainActivity, such as MainActivity$3.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                f -> f.getClassName().matches(".*\\.MainActivity\\$\\d+") && f.getMethodName().equals("run"))).count();
    }

    @Test
    public void aNewAdsResponseTakesOverTheAdsScrollingThread() throws Exception {
        saveChannels(5);
        MainActivity activity = startMain(null);
        RecyclerView ads = activity.findViewById(R.id.ads);
        // Other threads may already match, so the count is taken relative to this baseline.
        long before = adScrollers();
        activity.requestAdsOnline("Bukedde1");
        waitFor(() -> adScrollers() == before + 1);
        RecyclerView.Adapter<?> first = ads.getAdapter();
        activity.requestAdsOnline("Bukedde2");
        // The second response installs a new adapter. The count must then come back to one above
        // the baseline, one scroller in place of two.
        waitFor(() -> ads.getAdapter() != first);
        waitFor(() -> adScrollers() == before + 1);
    }

    @Test
    public void withNoSessionThePlaylistRefreshLogsInAgainWithTheStoredAccountAndSavesTheChannels() throws Exception {
        // Only one channel is saved and no session is stored. The refresh must log in with the
        // stored account and then save the rest, RadioTwo among them.
        saveChannels(1);
        startMain(null);
        waitFor(() -> TvUtils.getRadioChannelByKey(app, "RadioTwo") != null);
        assertFalse(session().isEmpty());
    }

    @Test
    public void whileTheServerIsDownTheTvPageShowsItsErrorAndRetryLoadsItOnceTheServerIsBack() throws Exception {
        saveChannels(5);
        // The closed port makes the TV page's first load fail, and the error view replaces the
        // banner.
        pointAtClosedPort();
        MainActivity activity = startMain(null);
        View banner = activity.findViewById(R.id.top_channel_in_focus);
        View error = activity.findViewById(R.id.error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_conn), text(error, R.id.error_desc));
        assertEquals(View.GONE, banner.getVisibility());

        // The stub is back, so the retry below can succeed.
        setting(TvUtils.SETTING_KEY_SERVER_URL, server.baseUrl);
        // The dispatcher count is taken before the retry and must be the same again once the
        // banner is back.
        long dispatchers = volleyDispatchers();
        error.findViewById(R.id.btn_on_error_view).performClick();
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
        // The retry and the reload after its login go through the page's one request queue.
        waitFor(() -> volleyDispatchers() == dispatchers);
    }
}
