/*
 * Tests the TV channel switcher against a stub HTTP server shared by the class. With channels and
 * an account stored but no session, it must log in again, list the three stored channels with the
 * programme on now, and finish with the tapped channel and event as its result. The second test
 * first points the app at a closed port, expects the no-connection error in place of the list,
 * then points back at the server and taps retry. Each test stores channels and account in @Before,
 * so the tests do not depend on their order.
 */
package com.tv.activity;

import static com.tv.TestSupport.TV;
import static com.tv.TestSupport.pointAtClosedPort;
import static com.tv.TestSupport.saveChannels;
import static com.tv.TestSupport.text;
import static com.tv.TestSupport.useServer;
import static com.tv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.appsource.bukedde.R;
import com.tv.StubServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvSwitchActivityTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    /** The stub server's TV channels, as the set-up stores them, and its known account; no session yet. */
    @Before
    public void storeChannelsAndAccount() {
        saveChannels(server, TV);
        useServer(server);
    }

    @Test
    public void logsInAgainListsEachChannelWithItsProgrammeAndReturnsTheTappedOne() throws Exception {
        Activity activity = Robolectric.setupActivity(TvSwitchActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The rows come from the network after the login, so the test polls until all three are
        // bound instead of asserting at once.
        waitFor(() -> list.getChildCount() == 3);

        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
        assertEquals("Bukedde TV 1", text(list.getChildAt(0), R.id.detail));
        assertEquals("Metro TV", text(list.getChildAt(2), R.id.detail));
        // The title holds the programme on now, whose text depends on the time of day, so only its
        // presence is checked.
        assertFalse(text(list.getChildAt(2), R.id.title).isEmpty());

        list.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Bukedde2", result.getStringExtra("EXTRA_CHANNEL_ID"));
        // Event ids begin with the channel id and a dash, e.g. "Bukedde2-" followed by the date
        // and time, so only the prefix is stable.
        assertTrue(result.getStringExtra("EXTRA_EVENT_ID").startsWith("Bukedde2-"));
    }

    @Test
    public void showsTheNoConnectionErrorWhileTheServerIsDownAndRetryFetchesAgain() throws Exception {
        pointAtClosedPort();
        Activity activity = Robolectric.setupActivity(TvSwitchActivity.class);
        View error = activity.findViewById(R.id.error);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The failed fetch hides the list and shows the error view; this waits for that swap.
        waitFor(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.no_conn), text(error, R.id.error_desc));
        assertEquals(View.GONE, list.getVisibility());

        // The server address is restored before the retry tap, so the second fetch is the one that
        // succeeds.
        useServer(server);
        error.findViewById(R.id.btn_on_error_view).performClick();
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(View.GONE, error.getVisibility());
    }
}
