package com.tv.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.os.Looper;
import com.tv.StubServer;
import com.tv.util.TvUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import java.lang.reflect.*;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class ZzProbeTest {
    @Test
    public void probe() throws Exception {
        try (StubServer server = StubServer.start()) {
            android.content.Context c = RuntimeEnvironment.getApplication();
            TvUtils.saveSetting(c, TvUtils.SETTING_KEY_SERVER_URL, server.baseUrl);
            TvUtils.saveSetting(c, "SETTING_KEY_LOGIN_EMAIL", "demo@example.com");
            TvUtils.saveSetting(c, "SETTING_KEY_LOGIN_PASSWORD", "password123");
            ServiceController<RadioService> sc = Robolectric.buildService(RadioService.class).create();
            RadioService s = sc.get();
            Method m = RadioService.class.getDeclaredMethod("loginAndRetry", String.class);
            m.setAccessible(true);
            Thread t = new Thread(() -> { try { m.invoke(s, "RadioOne"); } catch (Exception e) { throw new RuntimeException(e); } });
            t.start(); t.join();
            String id = "RadioOne-" + LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "2000";
            Method f = RadioService.class.getDeclaredMethod("fetchTimeshiftStream", String.class, String.class, boolean.class);
            f.setAccessible(true);
            f.invoke(s, id, "RadioOne", true);
            RadioServiceTest.idleUntil(() -> { try { Field e = RadioService.class.getDeclaredField("totalProgramDurationMilli"); e.setAccessible(true); return e.getLong(s) > 0; } catch (Exception x) { throw new RuntimeException(x); } });
            Field e = RadioService.class.getDeclaredField("programEndTime"); e.setAccessible(true);
            System.out.println("PROBE end=" + e.get(s) + " phpsess=" + TvUtils.getSettingOrDefault(c, "PHPSESSID", "-"));
            sc.destroy();
        }
    }
}
