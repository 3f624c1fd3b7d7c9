/*
 * Lets billing code reach the owning activity's BillingHelper, which may be null before it exists,
 * and its plan state; BillingHelper calls onBillingRefreshed after each purchase update, and
 * implementers that don't need it keep the empty default.
 */
package com.tv.billing.client;

/**
 * Implemented by the activities that own a BillingHelper: it hands the helper and the
 * subscription state to the billing classes and the purchase dialog.
 */
public interface BillingListener {
    BillingHelper getBillingClient();

    boolean isMonthlySubscribed();

    boolean isYearlySubscribed();

    /** Called on the main thread each time the billing helper has read the purchases again. */
    default void onBillingRefreshed() {
    }
}
