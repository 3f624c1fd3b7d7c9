/*
 * Answers subscription questions for its owner: each plan check asks the owner for its current
 * BillingHelper and looks up the plan's sku among that helper's verified purchases, so the answer
 * changes as the helper refreshes. A separate counter tracks consumable units.
 */
package com.tv.billing;

import com.tv.billing.client.BillingHelper;
import com.tv.billing.client.BillingListener;

/**
 * The user's subscription state, read from the owner's billing helper: the "monthly" and
 * "yearly" plans. It also supplies the billing key the helper checks purchases against.
 */
public class SubscriptionHelper {
    private final BillingListener owner;
    // Units of a consumable purchase; no product in this app grants any.
    private int units;

    public SubscriptionHelper(BillingListener owner) {
        this.owner = owner;
    }

    /**
     * The store's public key for this app. None ships with it, so no purchase passes the
     * helper's signature check.
     */
    public String getBillingKey() {
        return null;
    }

    public boolean isMonthlySubscribed() {
        return isOwned("monthly");
    }

    public boolean isYearlySubscribed() {
        return isOwned("yearly");
    }

    public boolean isUsedUp() {
        return units <= 0;
    }

    public void consume() {
        // The count never goes below zero, so isUsedUp stays true once it has reached zero.
        if (units > 0) {
            units--;
        }
    }

    private boolean isOwned(String sku) {
        // The owner may not have a helper yet; then every plan counts as not owned.
        BillingHelper billing = owner.getBillingClient();
        return billing != null && billing.isPurchased(sku);
    }
}
