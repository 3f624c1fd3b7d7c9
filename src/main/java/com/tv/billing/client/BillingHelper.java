/*
 * Wraps a Play Billing client for one activity. The constructor connects, and after a successful
 * set-up queryPurchases replaces the owned sku set with the purchases whose signature verifies;
 * purchases made later reach onPurchasesUpdated directly and are added to the set. Every update,
 * failed or not, ends by telling a BillingListener activity to refresh, and isPurchased answers
 * from the set. destroy() ends the connection once the activity is done with billing.
 */
package com.tv.billing.client;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Connects to Play Billing, reads the subscriptions the user owns and starts purchases and plan
 * changes. A purchase counts only when its signature verifies against the billing key; without a
 * key none does. The activity, when it is a BillingListener, hears of every refresh.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    private static final String TAG = BillingHelper.class.getSimpleName();

    private final Activity activity;
    private final String billingKey;
    private final BillingClient billingClient;
    /**
     * Skus of purchases that passed isSignatureValid; the only thing isPurchased reads.
     */
    private final Set<String> ownedSkus = new HashSet<>();
    // -1 until the set-up has answered; then the billing library's response code (0 is OK).
    private int setupResponseCode = -1;

    public BillingHelper(Activity activity, String billingKey) {
        this.activity = activity;
        this.billingKey = billingKey;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // Purchases are read only after the connection reports OK; until then the set is empty and
        // isPurchased is false for every sku.
        billingClient.startConnection(responseCode -> {
            setupResponseCode = responseCode;
            if (responseCode == BillingClient.BillingResponse.OK) {
                queryPurchases();
            }
        });
    }

    public int getSetupResponseCode() {
        return setupResponseCode;
    }

    public boolean isPurchased(String sku) {
        return ownedSkus.contains(sku);
    }

    /** Reads the owned subscriptions again; they replace the ones known so far. */
    public void queryPurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // On a failed query the previous set stays as it was and no listener is told.
        if (result.getResponseCode() != BillingClient.BillingResponse.OK) {
            Log.w(TAG, "Querying purchases failed: " + result.getResponseCode());
            return;
        }
        // Cleared first so a subscription that has lapsed or been cancelled drops out;
        // onPurchasesUpdated itself only ever adds.
        ownedSkus.clear();
        onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
    }

    public void initiatePurchaseFlow(String sku, String skuType) {
        replaceSubscription(sku, null, skuType);
    }

    /** Buys sku in place of the subscriptions in oldSkus (none when null). */
    public void replaceSubscription(String sku, ArrayList<String> oldSkus, String skuType) {
        // With oldSkus null the flow is a plain purchase; with a list it is a plan change away
        // from those skus. The outcome comes back through onPurchasesUpdated.
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(sku).setType(skuType).setOldSkus(oldSkus).build();
        billingClient.launchBillingFlow(activity, params);
    }

    public void destroy() {
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // An OK response with a null list is handled like a failure; a cancelled or failed flow
        // leaves the set unchanged.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (isSignatureValid(purchase)) {
                    ownedSkus.add(purchase.getSku());
                } else {
                    Log.w(TAG, "Purchase of " + purchase.getSku() + " failed the signature check");
                }
            }
        } else {
            Log.w(TAG, "Purchase flow ended with response " + responseCode);
        }
        // Reached on success and on failure alike, so a screen waiting on the listener can redraw
        // either way.
        if (activity instanceof BillingListener) {
            ((BillingListener) activity).onBillingRefreshed();
        }
    }

    /** SHA1withRSA over the purchase JSON with the base64 X.509 billing key, as the store signs it. */
    private boolean isSignatureValid(Purchase purchase) {
        // Without a key or a signature the purchase is rejected before any crypto runs.
        if (TextUtils.isEmpty(billingKey) || TextUtils.isEmpty(purchase.getSignature())) {
            return false;
        }
        try {
            // The key is decoded again for each purchase; a malformed key or signature throws and
            // is caught below as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(billingKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        }
    }
}
