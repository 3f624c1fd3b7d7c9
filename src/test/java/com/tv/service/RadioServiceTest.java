/*
 * Drives the radio service through its Messenger and its start intents, each test with its own
 * stub server and a stored list of two radio channels around a TV one. setUp binds the service and
 * registers a client Messenger whose handler copies every reply into received on the main looper.
 * await clears that list, polls for the first reply with a given code and returns its Intent
 * payload. The tests cover playing a channel with its foreground notification, next and previous
 * with wrap-around, seeking in a recording still on air, and the progress thread ending on
 * destroy.
 */
package com.tv.service;

import static com.tv.TestSupport.saveChannels;
import static com.tv.TestSupport.useServer;
import static com.tv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.tv.StubServer;
import com.tv.util.TvUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    /** A server of its own for each test: a test's login thread may outlive it. */
    @Rule
    public final StubServer server = new StubServer();
    private final List<Message> received = new ArrayList<>();
    private ServiceController<RadioService> controller;
    private Messenger service;

    @Before
    public void setUp() throws Exception {
        useServer(server);
        // A TV channel between the radio ones, which next passes by.
        saveChannels(server, "RadioOne", "Bukedde1", "RadioTwo");
        controller = Robolectric.buildService(RadioService.class).create();
        // The binder from onBind is wrapped directly, so messages reach the service in process
        // without a ServiceConnection.
        service = new Messenger(controller.get().onBind(new Intent()));
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles a Message once handleMessage returns.
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                copy.obj = msg.obj;
                received.add(copy);
            }
        });
        // Code 1 with replyTo set gives the service a client to answer; without it no reply would
        // reach received.
        Message register = Message.obtain(null, 1);
        register.replyTo = client;
        service.send(register);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
    }

    private void send(int what, int arg1) throws RemoteException {
        service.send(Message.obtain(null, what, arg1, 0));
    }

    /** The first message with this code from now on. */
    private Intent await(int what) throws InterruptedException {
        // Cleared first so only replies sent after this call count; an earlier reply with the same
        // code is ignored.
        received.clear();
        Message[] found = new Message[1];
        waitFor(() -> {
            for (Message m : received) {
                if (m.what == what) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        // The payload is cast to Intent, so a reply with this code and another kind of obj fails
        // here.
        return (Intent) found[0].obj;
    }

    private void play(String channelId) {
        controller.withIntent(new Intent("ACTION_PLAY_SELECTED_CHANNEL").putExtra("EXTRA_RADIO_ID", channelId))
                .startCommand(0, 1);
    }

    @Test
    public void playsTheChosenChannelAndNextMovesToTheFollowingRadioChannel() throws Exception {
        play("RadioOne");
        // Code 7 carries the playing state; true means playback began.
        assertTrue(await(7).getBooleanExtra("EXTRA_IS_PLAYING", false));
        waitFor(() -> shadowOf(controller.get()).getLastForegroundNotification() != null);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The notification shows the channel's display name, "Radio One" for RadioOne.
        assertEquals("Radio One", notification.extras.getString(Notification.EXTRA_TITLE));

        // Code 17 is next: from RadioOne it passes over Bukedde1 and is answered with code 1
        // naming RadioTwo.
        send(17, 0);
        assertEquals("RadioTwo", await(1).getStringExtra("EXTRA_RADIO_ID"));
        // Code 13 is answered with code 8 carrying the live stream URL of the channel now
        // selected.
        send(13, 0);
        assertEquals(server.url("/media/live/RadioTwo.wav"), await(8).getStringExtra("EXTRA_STREAM_URL"));
    }

    @Test
    public void nextAfterTheLastRadioChannelAndPreviousBeforeTheFirstWrapAround() throws Exception {
        play("RadioTwo");
        // Next from the last radio channel wraps to the first; code 18, previous, then wraps from
        // the first back to the last.
        send(17, 0);
        assertEquals("RadioOne", await(1).getStringExtra("EXTRA_RADIO_ID"));
        send(18, 0);
        assertEquals("RadioTwo", await(1).getStringExtra("EXTRA_RADIO_ID"));
    }

    @Test
    public void seekingToAPercentOfAProgrammeOnAirStaysFourMinutesBehindNow() throws Exception {
        // The recording began 30 minutes ago and lasts 3600 seconds, so it is still on air; the
        // start is written to the minute as yyyy-MM-dd HH:mm.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(new Date(System.currentTimeMillis() - 30 * 60000L));
        controller.withIntent(new Intent("ACTION_PLAY_RECORDING")
                .putExtra("EXTRA_RECORDING_NAME", "Drive Time")
                .putExtra("EXTRA_RECORDING_URL", server.url("/media/live/RadioOne.wav"))
                .putExtra("EXTRA_RECORDING_START_TIME", start)
                .putExtra("EXTRA_RECORDING_DURATION_IN_SECONDS", "3600")).startCommand(0, 1);
        // The player is private, so it is read by reflection; its position is read by posting to
        // the main looper, the thread the player is used from.
        Field field = RadioService.class.getDeclaredField("player");
        field.setAccessible(true);
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(controller.get());
        long[] position = new long[1];
        Handler main = new Handler(Looper.getMainLooper());

        // A quarter of an hour in is well behind now: the seek goes there.
        send(19, 25);
        main.post(() -> position[0] = player.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15 * 60000L, position[0]);

        // The whole hour would be ahead of now: the seek stops four minutes behind now.
        send(19, 100);
        main.post(() -> position[0] = player.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idle();
        long expected = System.currentTimeMillis() - TvUtils.parseDateTime(start) - 4 * 60000L;
        assertEquals(expected, position[0], 5000);
    }

    @Test
    public void destroyingTheServiceEndsItsProgressThread() throws Exception {
        waitFor(() -> progressThreads() > 0); // the thread that create started is running
        controller.destroy();
        // Polled because the thread may still be running briefly after destroy returns.
        waitFor(() -> progressThreads() == 0);
    }

    private static long progressThreads() {
        // The thread is counted by any stack frame whose method name contains runSeekbarLoop, so
        // the count follows that method's name.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().contains("runSeekbarLoop"))).count();
    }
}
