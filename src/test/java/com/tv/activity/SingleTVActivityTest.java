/*
 * Checks under Robolectric that the single TV screen makes its toolbar the support action bar: a
 * title set through getSupportActionBar must show up on the toolbar view found by its id.
 */
package com.tv.activity;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;

import com.appsource.bukedde.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleTVActivityTest {
    @Test
    public void startsWithItsToolbarAsTheActionBar() {
        SingleTVActivity activity = Robolectric.setupActivity(SingleTVActivity.class);
        activity.getSupportActionBar().setTitle("Now on");
        assertEquals("Now on", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }
}
