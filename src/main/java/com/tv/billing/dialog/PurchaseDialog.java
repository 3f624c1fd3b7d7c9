/*
 * Shows the two plans with a buy button each. Its state comes only from the BillingListener:
 * refresh() reads whether billing is ready and which plans are owned, and runs from both
 * setListener and onCreateView, so either order of setting the listener and showing the dialog
 * ends drawn correctly. A click starts a subscription purchase for that button's sku through the
 * listener's BillingHelper.
 */
package com.tv.billing.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.appsource.bukedde.R;
import com.tv.billing.client.BillingListener;

/**
 * Offers the monthly and yearly plans, each with a button that starts its purchase. It waits
 * until a billing listener is set; refresh() brings it up to date after each billing refresh.
 */
public class PurchaseDialog extends DialogFragment {
    private BillingListener listener;
    private TextView statusText;
    private Button monthlyButton;
    private Button yearlyButton;

    public void setListener(BillingListener listener) {
        this.listener = listener;
        refresh();
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "dialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_purchase, container, false);
        statusText = view.findViewById(R.id.purchase_status);
        monthlyButton = view.findViewById(R.id.btn_buy_monthly);
        yearlyButton = view.findViewById(R.id.btn_buy_yearly);
        monthlyButton.setOnClickListener(v -> buy("monthly"));
        yearlyButton.setOnClickListener(v -> buy("yearly"));
        refresh();
        return view;
    }

    /** An owned plan's button is disabled; both are while billing is not ready. */
    public void refresh() {
        // Before onCreateView the views don't exist; the refresh at the end of onCreateView
        // catches up later.
        if (statusText == null) {
            return;
        }
        // Ready needs both a listener and its helper; without them both buttons stay disabled and
        // the wait text shows, so buy() can only be reached while ready.
        boolean ready = listener != null && listener.getBillingClient() != null;
        statusText.setText(ready ? R.string.choose_plan : R.string.wait);
        monthlyButton.setEnabled(ready && !listener.isMonthlySubscribed());
        yearlyButton.setEnabled(ready && !listener.isYearlySubscribed());
    }

    private void buy(String sku) {
        listener.getBillingClient().initiatePurchaseFlow(sku, "subs");
    }
}
