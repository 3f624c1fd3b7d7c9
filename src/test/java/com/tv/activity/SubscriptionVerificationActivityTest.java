/*
 * Drives the subscription check screen through three unpaid paths and expects each to leave the
 * user on it, with the subscribe view shown, neither plan flag set, the activity not finishing and
 * nothing started. The paths are opening the plans dialog, activating the monthly plan through the
 * store, and a reported purchase whose signature does not verify. BillingClient holds its test
 * purchases in static state, so they are emptied after every test.
 */
package com.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appsource.bukedde.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionVerificationActivityTest {

    @After
    public void clearPurchases() {
        // Without this reset a later test would start already holding the purchase set below,
        // because the list lives on the class and not on the activity.
        BillingClient.setPurchasesForTest(Collections.emptyList());
    }

    private static void assertUnpaid(SubscriptionVerificationActivity activity) {
        // Runs queued main-looper work first, so the checks see the screen after any posted
        // billing callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscribe).getVisibility());
        assertFalse(activity.isMonthlySubscribed() || activity.isYearlySubscribed());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unpaidShowsThePlansAndNoPurchaseGetsPastTheCheck() throws Exception {
        ActivityController<SubscriptionVerificationActivity> controller =
                Robolectric.buildActivity(SubscriptionVerificationActivity.class).setup();
        SubscriptionVerificationActivity activity = controller.get();
        assertUnpaid(activity);

        activity.findViewById(R.id.btn_plans).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The plans fragment is looked up by its tag "dialog" only after idling, because the click
        // commits the fragment and the commit runs later on the main looper.
        View plans = activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        assertTrue(plans.findViewById(R.id.btn_buy_monthly).isEnabled() && plans.findViewById(R.id.btn_buy_yearly).isEnabled());

        // Buying through the store: the billing stand-in answers unavailable.
        ((RadioButton) activity.findViewById(R.id.radio_monthly)).setChecked(true);
        // Activating goes through the store, which answers unavailable in this run, so the screen
        // must stay exactly as unpaid.
        activity.findViewById(R.id.btn_activate).performClick();
        assertUnpaid(activity);

        // A purchase the store reports, but whose signature no billing key vouches for.
        BillingClient.setPurchasesForTest(Collections.singletonList(
                new Purchase("{\"productId\":\"monthly\"}", "c2lnbmVk")));
        View shown = activity.findViewById(R.id.subscribe);
        // Pausing and resuming makes the screen read purchases again; the check below proves this
        // by finding a new subscribe view in place of the one held before.
        controller.pause().resume();
        assertUnpaid(activity);
        assertTrue("purchases read again", shown != activity.findViewById(R.id.subscribe));
    }
}
