/*
 * Steps shared by the Robolectric tests. They store settings and channels the way the app does,
 * host RadioService for binding, and run the main looper until a condition holds. Most steps use
 * the Robolectric application, and server-related steps take a StubServer that is already running.
 * storeChannelsAndLogIn combines useServer, saveChannels and a real login, so a test begins
 * already logged in.
 */
package com.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.tv.activity.MainActivity;
import com.tv.database.TvDatabase;
import com.tv.service.RadioService;
import com.tv.util.TvUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Shared steps of the tests that run the app against the stub server. */
public final class TestSupport {
    /** The stub server's channels (stubs/mediaserver/channels.tsv), in its order: id, name, type. */
    public static final String[][] CHANNELS = {{"Bukedde1", "Bukedde TV 1", "tv"}, {"Bukedde2", "Bukedde TV 2", "tv"},
            {"MetroTV", "Metro TV", "tv"}, {"RadioOne", "Radio One", "radio"}, {"RadioTwo", "Radio Two", "radio"}};
    /** Its TV channels. */
    public static final String[] TV = {"Bukedde1", "Bukedde2", "MetroTV"};

    /**
     * Holds only static members, so it is never instantiated.
     */
    private TestSupport() {
    }

    /** Runs the main looper (Volley and ExoPlayer answer on it) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked first, so one that already holds returns without running the
        // looper. Otherwise each round runs 20 ms of queued main-thread work and then sleeps 20 ms
        // of real time, so that network threads can post their answers. After 20 s the assertion
        // throws an AssertionError saying "timed out".
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Stores a setting as the app does. */
    public static void setting(String key, String value) {
        // Goes through TvUtils so the value is stored where the app itself looks for it.
        TvUtils.saveSetting(RuntimeEnvironment.getApplication(), key, value);
    }

    /** A stored setting, "" when there is none. */
    public static String stored(String key) {
        // "" is passed as the default, so a missing setting is returned as "".
        return TvUtils.getSettingOrDefault(RuntimeEnvironment.getApplication(), key, "");
    }

    /** The text of the parent's TextView with this id. */
    public static String text(View parent, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Does the host's part for the radio service: creates it with this intent, so that binding to it
     * (MainActivity does on start) hands over its Messenger as Android would.
     */
    public static ServiceController<RadioService> hostRadioService(Intent intent) {
        // Calls onBind directly with the same intent. The binder it returns is registered for
        // RadioService's component, so a later bindService from the app connects to this service
        // instance.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.get().onBind(intent));
        return service;
    }

    /**
     * MainActivity as it starts while no radio plays: it binds to RadioService without auto-create, so no
     * connection comes (Robolectric would otherwise connect it to a null binder).
     */
    public static MainActivity startMain(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Declaring the component unbindable makes bindService fail, so MainActivity gets no
        // service connection at all.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RadioService.class));
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown when it is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Points the app at the server and stores the server's known account, as after a login. */
    public static void useServer(StubServer server) {
        setting(TvUtils.SETTING_KEY_SERVER_URL, server.baseUrl);
        // The account the stub server accepts; storeChannelsAndLogIn logs in with the same pair.
        setting("SETTING_KEY_LOGIN_EMAIL", "demo@example.com");
        setting("SETTING_KEY_LOGIN_PASSWORD", "password123");
    }

    /** Volley's live network threads: each request queue starts its own. */
    public static long volleyDispatchers() {
        // Counts live NetworkDispatcher threads across all request queues. If the count is
        // unchanged around a load, that load started no new queue.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Points the app's server setting at a loopback port that nothing listens on: the server is down. */
    public static void pointAtClosedPort() throws IOException {
        // Reserves a free port and releases it when the try block ends, so nothing is left
        // listening there and connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            setting(TvUtils.SETTING_KEY_SERVER_URL, "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /** Stores the server's channels with these ids, in this order, as the set-up does. */
    public static void saveChannels(StubServer server, String... ids) {
        TvDatabase database = new TvDatabase(RuntimeEnvironment.getApplication());
        database.open();
        // The outer loop keeps the caller's order of ids. An id not in CHANNELS saves nothing, and
        // a repeated id calls saveChannel again.
        for (String id : ids) {
            for (String[] c : CHANNELS) {
                if (c[0].equals(id)) {
                    // The stream is /media/live/<id>.wav and the logo is /media/logo/<id>.png on
                    // the stub server. The name is passed again just before the type, and the type
                    // ("tv" or "radio") is passed last.
                    database.saveChannel(c[0], c[1], server.url("/media/live/" + c[0] + ".wav"), "hls",
                            server.url("/media/logo/" + c[0] + ".png"), "", "0", "", "10", "30", "", "all", "",
                            "stereo", "", "", c[1], c[2]);
                }
            }
        }
        database.close();
    }

    /** The server's TV channels, the account and a session: the player's and the guide's set-up. */
    public static void storeChannelsAndLogIn(StubServer server) {
        // The server and account are stored first, so they are in place before the channels are
        // saved and loginUser runs.
        useServer(server);
        saveChannels(server, TV);
        // The login happens synchronously here, and the returned session id is stored under
        // PHPSESSID.
        setting("PHPSESSID", TvUtils.loginUser(RuntimeEnvironment.getApplication(), "demo@example.com", "password123")
                .getSessionId());
    }
}
