/*
 * Runs the two intro slides, welcome then tv, with background colours fading between them. Skip
 * and Done both end in openMainActivity, which stores the intro as seen, starts MainActivity and
 * closes this screen so Back doesn't return to it.
 */
package com.tv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.tv.epg.TvIntroFragment;
import com.tv.epg.WelcomeIntroFragment;
import com.tv.util.TvUtils;

/**
 * The intro slides, shown on the first start and from Settings. Done or Skip marks the intro as
 * seen, so MainActivity no longer opens it, and goes on to MainActivity.
 */
public class IntroActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addSlide(new WelcomeIntroFragment());
        addSlide(new TvIntroFragment());
        // The slides give their own background colours (ISlideBackgroundColorHolder).
        setColorTransitionsEnabled(true);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        openMainActivity();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        openMainActivity();
    }

    /**
     * Settings hold strings, so the flag is stored as the text "false" rather than a boolean;
     * finish() removes the intro from the back stack.
     */
    private void openMainActivity() {
        TvUtils.saveSetting(getBaseContext(), "SETTING_KEY_SHOW_INTRO_ACTIVITY", "false");
        startActivity(new Intent(getBaseContext(), MainActivity.class));
        finish();
    }
}
