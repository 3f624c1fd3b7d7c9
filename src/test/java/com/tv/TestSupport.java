package com.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.tv.service.RadioService;
import com.tv.util.TvUtils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests that run the app against the stub server. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper (Volley and ExoPlayer answer on it) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Stores a setting as the app does. */
    public static void setting(String key, String value) {
        TvUtils.saveSetting(RuntimeEnvironment.getApplication(), key, value);
    }

    /**
     * Does the host's part for the radio service: creates it, so that binding to it (MainActivity
     * does on start) hands over its Messenger as Android would.
     */
    public static RadioService hostRadioService() {
        Application app = RuntimeEnvironment.getApplication();
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.onBind(new Intent(app, RadioService.class)));
        return service;
    }

    /** Points the app at the server and stores the server's known account, as after a login. */
    public static void useServer(StubServer server) {
        setting(TvUtils.SETTING_KEY_SERVER_URL, server.baseUrl);
        setting("SETTING_KEY_LOGIN_EMAIL", "demo@example.com");
        setting("SETTING_KEY_LOGIN_PASSWORD", "password123");
    }
}
