package com.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.appsource.bukedde.R;
import com.tv.StubServer;
import com.tv.database.SettingsDatabase;
import com.tv.database.TvDatabase;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvSwitchActivityTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /** The stub server's TV channels, as the set-up stores them, and its known account; no session yet. */
    @Before
    public void storeChannelsAndAccount() {
        Context context = RuntimeEnvironment.getApplication();
        TvDatabase channels = new TvDatabase(context);
        channels.open();
        String[][] tv = {{"Bukedde1", "Bukedde TV 1"}, {"Bukedde2", "Bukedde TV 2"}, {"MetroTV", "Metro TV"}};
        for (String[] c : tv) {
            channels.saveChannel(c[0], c[1], "", "hls", "", "", "0", "", "10", "30", "", "", "", "", "", "", "", "tv");
        }
        channels.close();
        setting("SETTING_KEY_LOGIN_EMAIL", "demo@example.com");
        setting("SETTING_KEY_LOGIN_PASSWORD", "password123");
        setting("SETTING_KEY_SERVER_URL", server.baseUrl);
    }

    private static void setting(String key, String value) {
        SettingsDatabase settings = new SettingsDatabase(RuntimeEnvironment.getApplication());
        settings.open();
        settings.setSetting(RuntimeEnvironment.getApplication(), key, value);
        settings.close();
    }

    /** Runs the main looper until the condition holds; Volley answers on it. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void logsInAgainListsEachChannelWithItsProgrammeAndReturnsTheTappedOne() throws Exception {
        Activity activity = Robolectric.setupActivity(TvSwitchActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 3);

        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
        assertEquals("Bukedde TV 1", text(list.getChildAt(0), R.id.detail));
        assertEquals("Metro TV", text(list.getChildAt(2), R.id.detail));
        assertFalse(text(list.getChildAt(2), R.id.title).isEmpty());

        list.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Bukedde2", result.getStringExtra("EXTRA_CHANNEL_ID"));
        assertTrue(result.getStringExtra("EXTRA_EVENT_ID").startsWith("Bukedde2-"));
    }

    @Test
    public void showsTheNoConnectionErrorWhileTheServerIsDownAndRetryFetchesAgain() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        setting("SETTING_KEY_SERVER_URL", "http://127.0.0.1:" + closedPort);
        Activity activity = Robolectric.setupActivity(TvSwitchActivity.class);
        View error = activity.findViewById(R.id.error);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.no_conn), text(error, R.id.error_desc));
        assertEquals(View.GONE, list.getVisibility());

        setting("SETTING_KEY_SERVER_URL", server.baseUrl);
        error.findViewById(R.id.btn_on_error_view).performClick();
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(View.GONE, error.getVisibility());
    }
}
