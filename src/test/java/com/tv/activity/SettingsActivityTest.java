/*
 * Checks SettingsActivity's preference pages. Reached from the main screen's menu, it shows the
 * general page with its list summaries and an item that opens the intro. Started directly, it
 * lists four headers, each opening its own page. page() idles the main looper so the pending
 * fragment is in place, then takes the first fragment.
 */
package com.tv.activity;

import static com.tv.TestSupport.TV;
import static com.tv.TestSupport.saveChannels;
import static com.tv.TestSupport.setting;
import static com.tv.TestSupport.startMain;
import static com.tv.TestSupport.useServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.appsource.bukedde.R;
import com.tv.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @ClassRule
    public static final StubServer server = new StubServer();

    private static PreferenceFragment page(Activity settings) {
        // Opening a page posts its fragment to the main looper, so it is run before the fragment
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    private static CharSequence summary(PreferenceFragment page, String key) {
        return page.findPreference(key).getSummary();
    }

    @Test
    public void theMainMenuOpensTheGeneralPreferencesWithTheirSummaries() {
        useServer(server);
        setting("SETTING_KEY_SHOW_INTRO_ACTIVITY", "false");
        saveChannels(server, TV);
        // With the intro marked as seen and a channel saved, startMain leads to the main screen,
        // whose menu holds the settings item.
        Activity main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment general = page(settings);

        assertTrue(general instanceof SettingsActivity.GeneralPreferenceFragment);
        assertEquals("Automatic", summary(general, "stream_quality"));
        assertEquals("Always", summary(general, "example_list"));

        ListView list = general.getView().findViewById(android.R.id.list);
        // The item at position 3 of the general page opens the intro again.
        list.performItemClick(null, 3, 0);
        assertEquals(IntroActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachHeaderOpensItsPage() {
        Activity settings = Robolectric.setupActivity(SettingsActivity.class);
        ListView headers = ((PreferenceActivity) settings).getListView();
        // The header list has exactly four entries, and positions 1 to 3 are opened below.
        assertEquals(4, headers.getAdapter().getCount());

        // performItemClick takes the view, the position and the id, and null stands in for the row
        // view.
        headers.performItemClick(null, 1, 1);
        PreferenceFragment notification = page(settings);
        assertTrue(notification instanceof SettingsActivity.NotificationPreferenceFragment);

        headers.performItemClick(null, 2, 2);
        PreferenceFragment dataSync = page(settings);
        assertEquals("3 hours", summary(dataSync, "sync_frequency"));

        headers.performItemClick(null, 3, 3);
        PreferenceFragment appearance = page(settings);
        ((ListView) appearance.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        assertTrue(((CheckBoxPreference) appearance.findPreference("KEY_SWITCH_TO_LIGHT_MODE")).isChecked());
    }
}
