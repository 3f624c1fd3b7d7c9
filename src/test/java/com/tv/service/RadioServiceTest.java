package com.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.tv.StubServer;
import com.tv.database.TvDatabase;
import com.tv.util.TvUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    private final List<Message> received = new ArrayList<>();
    private StubServer server;
    private ServiceController<RadioService> controller;
    private Messenger service;

    /** Runs the main looper, moving the clock on, until done holds (network and ExoPlayer work meanwhile). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            fail("timed out");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        TvUtils.saveSetting(context, TvUtils.SETTING_KEY_SERVER_URL, server.baseUrl);
        TvUtils.saveSetting(context, "SETTING_KEY_LOGIN_EMAIL", "demo@example.com");
        TvUtils.saveSetting(context, "SETTING_KEY_LOGIN_PASSWORD", "password123");
        TvDatabase database = new TvDatabase(context);
        database.open();
        for (String[] channel : new String[][]{{"RadioOne", "radio"}, {"Bukedde1", "tv"}, {"RadioTwo", "radio"}}) {
            database.saveChannel(channel[0], channel[0], server.url("/media/live/" + channel[0] + ".wav"), "hls",
                    server.url("/media/logo/" + channel[0] + ".png"), "", "0", "", "0", "60", "", "all", "",
                    "stereo", "", "", "", channel[1]);
        }
        database.close();
        controller = Robolectric.buildService(RadioService.class).create();
        service = new Messenger(controller.get().onBind(new Intent()));
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                copy.obj = msg.obj;
                received.add(copy);
            }
        });
        Message register = Message.obtain(null, 1);
        register.replyTo = client;
        service.send(register);
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        server.close();
    }

    private void send(int what, int arg1) throws RemoteException {
        service.send(Message.obtain(null, what, arg1, 0));
    }

    /** The first message with this code from now on. */
    private Intent await(int what) throws InterruptedException {
        received.clear();
        Message[] found = new Message[1];
        idleUntil(() -> {
            for (Message m : received) {
                if (m.what == what) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        return (Intent) found[0].obj;
    }

    private void play(String channelId) {
        controller.withIntent(new Intent("ACTION_PLAY_SELECTED_CHANNEL").putExtra("EXTRA_RADIO_ID", channelId))
                .startCommand(0, 1);
    }

    @Test
    public void playsTheChosenChannelAndNextMovesToTheFollowingRadioChannel() throws Exception {
        play("RadioOne");
        assertTrue(await(7).getBooleanExtra("EXTRA_IS_PLAYING", false));
        idleUntil(() -> shadowOf(controller.get()).getLastForegroundNotification() != null);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("RadioOne", notification.extras.getString(Notification.EXTRA_TITLE));

        send(17, 0);
        assertEquals("RadioTwo", await(1).getStringExtra("EXTRA_RADIO_ID"));
        send(13, 0);
        assertEquals(server.url("/media/live/RadioTwo.wav"), await(8).getStringExtra("EXTRA_STREAM_URL"));
    }

    @Test
    public void nextAfterTheLastRadioChannelAndPreviousBeforeTheFirstWrapAround() throws Exception {
        play("RadioTwo");
        send(17, 0);
        assertEquals("RadioOne", await(1).getStringExtra("EXTRA_RADIO_ID"));
        send(18, 0);
        assertEquals("RadioTwo", await(1).getStringExtra("EXTRA_RADIO_ID"));
    }

    @Test
    public void seekingToAPercentOfAProgrammeOnAirStaysFourMinutesBehindNow() throws Exception {
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(new Date(System.currentTimeMillis() - 30 * 60000L));
        controller.withIntent(new Intent("ACTION_PLAY_RECORDING")
                .putExtra("EXTRA_RECORDING_NAME", "Drive Time")
                .putExtra("EXTRA_RECORDING_URL", server.url("/media/live/RadioOne.wav"))
                .putExtra("EXTRA_RECORDING_START_TIME", start)
                .putExtra("EXTRA_RECORDING_DURATION_IN_SECONDS", "3600")).startCommand(0, 1);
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
}
