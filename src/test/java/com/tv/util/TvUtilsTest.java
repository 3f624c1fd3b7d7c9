/*
 * Robolectric tests for TvUtils and AudioFocusHelper. They cover date and time parsing and
 * formatting, the email and password checks, radio-channel lookups over rows saved through
 * TvDatabase, the server setting that rewrites request URLs, and loginUser against a StubServer.
 * The server-URL test first expects no setting, which holds because Robolectric gives each test
 * fresh preferences, so the setting saved by the login test does not carry over.
 */
package com.tv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.tv.StubServer;
import com.tv.database.TvDatabase;
import com.tv.model.PlaybackState;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvUtilsTest {
    /**
     * A class rule, so one StubServer serves every test in the class; it starts before the first
     * test and stops after the last.
     */
    @ClassRule
    public static final StubServer server = new StubServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timesRoundTripAndDayOffsets() {
        long start = TvUtils.parseDateTime("2024-03-09 20:05");
        assertEquals("2024-03-09 20:05", TvUtils.formatTimestamp(start, "yyyy-MM-dd HH:mm"));
        // Text that does not match the pattern yields 0 rather than an exception.
        assertEquals(0L, TvUtils.parseDateTime("tonight"));
        // 20:05 becomes 8:05 PM: the hour drops to 12-hour form without a leading zero.
        assertEquals("8:05 PM", TvUtils.convertTime12h(TvUtils.formatTimestamp(start, "HH:mm")));
        assertEquals("12:30 AM", TvUtils.convertTime12h("00:30"));
        // 3665000 ms is 3665 s, which is 1 h, 1 min and 5 s, giving 1:01:05 with minutes and
        // seconds padded to two digits.
        assertEquals("1:01:05", TvUtils.formatDuration(3665000L));

        // The guide's day parameter: midnight of today + offset, '+' for the space.
        String tomorrow = TvUtils.getDateOffset(1);
        // Swap the '+' back to a space so the day parameter parses as a date-time.
        long tomorrowStart = TvUtils.parseDateTime(tomorrow.replace('+', ' '));
        assertTrue(tomorrow.endsWith("+00:00"));
        long now = System.currentTimeMillis();
        // Tomorrow's midnight lies after now and at most a day ahead; at exactly 00:00:00.000 it
        // equals now plus 86400000, hence the <=.
        assertTrue(tomorrowStart > now && tomorrowStart <= now + 86400000L);
        assertEquals(TvUtils.formatTimestamp(tomorrowStart, "MMMM-dd"), TvUtils.formatDateOffset(1, "MMMM-dd"));
    }

    @Test
    public void emailAndPasswordRules() {
        assertTrue(TvUtils.isValidEmail("demo@example.com"));
        assertFalse(TvUtils.isValidEmail("demo.example.com"));
        assertFalse(TvUtils.isValidEmail("demo@"));
        // 'secret' has six characters and passes, while 'short' has five and fails.
        assertTrue(TvUtils.isLongEnough("secret"));
        assertFalse(TvUtils.isLongEnough("short"));
    }

    @Test
    public void channelLookupsWalkTheRadioChannels() {
        // Before any channel is saved, the lookups give null and false instead of throwing.
        assertNull(TvUtils.getFirstRadioChannel(context));
        assertFalse(TvUtils.hasRadioChannel(context));
        TvDatabase db = new TvDatabase(context);
        db.open();
        // One tv row and then three radio rows, with the type as the last argument; only the radio
        // rows count below.
        for (String[] c : new String[][]{{"t1", "tv"}, {"r1", "radio"}, {"r2", "radio"}, {"r3", "radio"}}) {
            db.saveChannel(c[0], "Name " + c[0], "http://s/" + c[0], "hls", "logo", "white", "0", "", "60",
                    "60", "0", "all", "g", "", "", "", "slogan " + c[0], c[1]);
        }
        db.close();

        assertTrue(TvUtils.hasRadioChannel(context));
        assertEquals(3, TvUtils.getRadioChannelList(context).size());
        assertEquals("r1", TvUtils.getFirstRadioChannel(context).getId());
        assertEquals("r3", TvUtils.getLastRadioChannel(context).getId());
        // t1 is a tv channel yet is found by key, so this lookup is not limited to radio rows.
        assertEquals("http://s/t1", TvUtils.getRadioChannelByKey(context, "t1").getUrl());
        assertEquals("slogan t1", TvUtils.getRadioChannelByKey(context, "t1").getSlogan());
        assertEquals("tv", TvUtils.getRadioChannelByKey(context, "t1").getType());
        assertNull(TvUtils.getRadioChannelByKey(context, "missing"));

        // Next and previous take the row id from getChannelRowId, not the channel id.
        String first = TvUtils.getChannelRowId(context, "r1");
        String last = TvUtils.getChannelRowId(context, "r3");
        assertEquals("r2", TvUtils.getNextRadioChannel(context, first).getId());
        assertEquals("r2", TvUtils.getPreviousRadioChannel(context, last).getId());
        // No wrap-around: past either end the result is null.
        assertNull(TvUtils.getNextRadioChannel(context, last));
        assertNull(TvUtils.getPreviousRadioChannel(context, first));
    }

    @Test
    public void aRefusedFocusRequestAfterAGrantedOneHoldsNoFocus() {
        AudioFocusHelper helper = new AudioFocusHelper(context);
        assertTrue(helper.requestFocus(change -> { }));
        // Makes the shadow AudioManager refuse the focus request that follows.
        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(helper.requestFocus(change -> { }));
    }

    @Test
    public void serverSettingRewritesSchemeHostAndPort() {
        String url = "https://epg-service.example/api/epg?duration=0&channels=r1";
        // With no server setting saved, the URL comes back unchanged.
        assertEquals(url, TvUtils.serverUrl(context, url));
        TvUtils.saveSetting(context, TvUtils.SETTING_KEY_SERVER_URL, "http://127.0.0.1:8080");
        // The setting replaces scheme, host and port and keeps path and query.
        assertEquals("http://127.0.0.1:8080/api/epg?duration=0&channels=r1", TvUtils.serverUrl(context, url));
        assertEquals("http://127.0.0.1:8080/media_app/ads/get_ads.php",
                TvUtils.serverUrl(context, "http://192.168.1.47/media_app/ads/get_ads.php"));
    }

    @Test
    public void loginUserGetsASessionOrBadLogin() throws Exception {
        TvUtils.saveSetting(context, TvUtils.SETTING_KEY_SERVER_URL, server.baseUrl);
        PlaybackState ok = TvUtils.loginUser(context, "demo@example.com", "password123");
        // The error text serves as the failure message, so a failed login shows its reason.
        assertTrue(ok.getError(), ok.isLoggedIn());
        assertFalse(ok.getSessionId().isEmpty());

        PlaybackState wrong = TvUtils.loginUser(context, "demo@example.com", "wrong-password");
        assertFalse(wrong.isLoggedIn());
        // The server's rejection of the password comes back as an error containing 'bad login',
        // not as an exception.
        assertTrue(wrong.getError().contains("bad login"));
    }
}
