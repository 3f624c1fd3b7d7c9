/*
 * Walks the app's launch chain the way the system would. Each pass builds the activity named by
 * the intent the previous screen started, runs its lifecycle unless it already finished,
 * screenshots it and taps the intro's skip control where one exists. The loop ends when a screen
 * has started no further activity; that last screen is shot again once the current programme name
 * is filled in. The stub server and the hosted radio service must be in place before the first
 * activity is created.
 */
package com.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tv.activity.MainActivity;
import com.tv.util.TvUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn test -Dtest=AppStart`. Starts the stub media server, points the app's server
 * setting at it and launches MainActivity on Robolectric, its host here. Like Android, it starts each
 * activity the app asks for; on the intro it taps Skip, as a first-time user may. It writes each
 * screen the app shows to target/start-N-Name.png, the last one being the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class AppStart {
    /**
     * Started once before the class's tests run and stopped after them, so its baseUrl is set by
     * the time start() reads it.
     */
    @ClassRule
    public static final StubServer server = new StubServer();
    /**
     * Counts screenshots so the files sort in the order the screens appeared.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        TestSupport.setting(TvUtils.SETTING_KEY_SERVER_URL, server.baseUrl);
        // Registers the service's binder so that MainActivity's bind receives a Messenger; without
        // it no connection would arrive.
        TestSupport.hostRadioService(null);
        Intent next = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity shown = null;
        // Each round handles one activity; next becomes null when the current one started nothing,
        // which ends the walk.
        while (next != null) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(activityClass(next), next).create();
            shown = controller.get();
            if (!shown.isFinishing()) {
                // as on Android, an activity that finishes in onCreate is never shown
                controller.start().postCreate(null).resume().visible();
                TestSupport.waitFor(() -> true);
                screenshot(shown);
            }
            // Looked up by the intro library's id, so it is null on every screen but the intro.
            View skip = shown.findViewById(com.github.paolorotolo.appintro.R.id.skip);
            if (skip != null) {
                skip.performClick();
            }
            // A screen that never finishes is not an error here: waitFor's timeout is caught and
            // the loop moves on.
            waitForNextActivity(shown);
            // Takes the intent this activity asked Android to start, or null when it asked for
            // none.
            next = shadowOf(shown).getNextStartedActivity();
        }
        // Copied to a final local because the lambda below needs it; it is the last activity
        // built, the one left showing.
        final Activity main = shown;
        // The name is only filled once the app's data has arrived, so this waits for the real
        // content before the final shot.
        TestSupport.waitFor(() -> ((android.widget.TextView) main.findViewById(
                com.appsource.bukedde.R.id.current_program_name)).getText().length() > 0);
        screenshot(main);
    }

    /**
     * Builds the class from the intent's explicit component; asSubclass throws ClassCastException
     * if that class is not an Activity.
     */
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Gives the screen up to 20 s (TestSupport.waitFor) to start the next one (the set-up fetches the playlist first). */
    private static void waitForNextActivity(Activity shown) throws InterruptedException {
        try {
            TestSupport.waitFor(() -> shown.isFinishing());
        } catch (AssertionError stays) {
            // this screen stays: it is the one the app shows
        }
    }

    /**
     * Draws the whole window, decor included, at its laid-out size; this needs the view to be
     * measured, which visible() does, since a zero width or height makes createBitmap throw.
     */
    private void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the first shot of MainActivity goes to target/start-1-MainActivity.png.
        File file = new File("target", "start-" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: " + activity.getClass().getSimpleName() + " -> " + file);
    }
}
