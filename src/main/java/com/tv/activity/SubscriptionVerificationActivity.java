/*
 * Gates entry to the app on a Google Play subscription: subscribed users are sent on to
 * MainActivity, and others get a monthly or yearly plan picker that starts or replaces a
 * subscription. onCreate only builds the SubscriptionHelper and a BillingHelper with its billing
 * key. No layout is set until onBillingRefreshed calls updateUi, which chooses between the two
 * outcomes. The helper answers isMonthlySubscribed and isYearlySubscribed, and the BillingHelper,
 * reached through getBillingClient, runs the purchase flows.
 */
package com.tv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.appsource.bukedde.R;
import com.tv.billing.SubscriptionHelper;
import com.tv.billing.client.BillingHelper;
import com.tv.billing.client.BillingListener;
import com.tv.billing.dialog.PurchaseDialog;

import java.util.ArrayList;

public class SubscriptionVerificationActivity extends AppCompatActivity implements BillingListener {

    private static final String TAG = SubscriptionVerificationActivity.class.getSimpleName();
    private View mainScreen;
    private View waitScreen;

    private PurchaseDialog purchaseDialog;

    private SubscriptionHelper subscriptionHelper;
    private BillingHelper billingClient;

    RadioGroup planGroup;
    AppCompatRadioButton monthlyRadio;
    AppCompatRadioButton yearlyRadio;
    Button activateButton;
    RelativeLayout subscribeLayout;
    ImageView logoView;


    /**
     * Each unsubscribed call inflates the layout afresh, so the plan views and any radio selection
     * are rebuilt. The subscribed path finishes without ever inflating it, so plan views exist
     * only after this has taken the unsubscribed branch.
     */
    private void updateUi() {
        Log.d(TAG, "Updating the UI. Thread: " + Thread.currentThread().getName());

        boolean accepted = true;
        if(isMonthlySubscribed()){
            Log.d(TAG, "Subscription_Info::2 isMonthlySubscribed");
            accepted = true;
        }else if(isYearlySubscribed()){
            Log.d(TAG, "Subscription_Info::2 isYearlySubscribed");
            accepted = true;
        }else{
            Log.e(TAG, "Subscription_Info::2 Not subscribed to any");
            accepted = false;
        }

        // Subscribed users go straight to the main screen, others get the plan picker
        if(accepted) {
            startActivity(new Intent(getBaseContext(), MainActivity.class));
            finish();
        }else{
            setContentView(R.layout.activity_subscription_verification);
            // initViews hides the subscribe panel and shows the logo, and the next two lines
            // reverse that, so in this order the picker ends up visible.
            initViews();
            subscribeLayout.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after setContentView, because every lookup reads the current layout. It also binds
     * the activate listener to the newly inflated button.
     */
    void initViews(){

        subscribeLayout = (RelativeLayout) findViewById(R.id.subscribe);
        subscribeLayout.setVisibility(View.GONE);
        logoView = (ImageView) findViewById(R.id.logo_sub);
        logoView.setVisibility(View.VISIBLE);
        waitScreen = findViewById(R.id.screen_wait);
        mainScreen = findViewById(R.id.screen_main);
        planGroup = (RadioGroup) this.findViewById(R.id.radio_group);
        monthlyRadio = (AppCompatRadioButton) this.findViewById(R.id.radio_monthly);
        yearlyRadio = (AppCompatRadioButton) this.findViewById(R.id.radio_year);
        activateButton = (Button) this.findViewById(R.id.btn_activate);
        activateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Toast toast;
                // Picking the plan the user already holds only shows a warning, for example
                // monthly checked while isMonthlySubscribed() is true.
                if(isActiveSubscription()){
                    toast = es.dmoral.toasty.Toasty.warning(getBaseContext(), getString(R.string.is_avtive_sub), Toast.LENGTH_LONG);
                    toast.show();
                }else{
                    String selectedPlanName = selectedPlanName();
                    if(selectedPlanName != null) {
                        // An existing subscription is handed over so it gets replaced
                        ArrayList<String> items = null;
                        if(isMonthlySubscribed()){
                            items = new ArrayList<String>();
                            items.add("monthly");
                        }else if(isYearlySubscribed()){
                            items = new ArrayList<String>();
                            items.add("yearly");
                        }
                        // Example: a monthly subscriber who checks yearly gets
                        // replaceSubscription("yearly", ["monthly"], "subs"). With no
                        // subscription, the plain purchase flow starts for the chosen plan. The
                        // "subs" type marks both as subscriptions.
                        if(items != null){
                            getBillingClient().replaceSubscription(selectedPlanName, items, "subs");
                        }else {
                            getBillingClient().initiatePurchaseFlow(selectedPlanName, "subs");
                        }
                    }else{
                        toast = es.dmoral.toasty.Toasty.info(getBaseContext(), getString(R.string.please_select_plan), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        });
    }

    /**
     * Refreshes both the screen and an open purchase dialog, so both reflect the same billing
     * state.
     */
    public void onBillingRefreshed() {
        updateUi();
        if(purchaseDialog != null) {
            purchaseDialog.refresh();
        }
    }

    void attachDialogListener(){
        if(purchaseDialog != null){
            purchaseDialog.setListener(this);
        }
    }

    public boolean isPurchaseDialogShowing(){
        return purchaseDialog != null && purchaseDialog.isVisible();
    }

    /**
     * Reads planGroup, so initViews must have run first. With nothing checked, the id matches
     * neither plan and the result is false.
     */
    boolean isActiveSubscription(){
        int radioButtonId = planGroup.getCheckedRadioButtonId();
        if((radioButtonId == R.id.radio_monthly && isMonthlySubscribed()) ||
                (radioButtonId == R.id.radio_year && isYearlySubscribed())){
            return true;
        }
        return false;
    }

    /**
     * Maps the checked radio button to the plan id passed to billing. Null means no plan is
     * checked, which the activate handler turns into a prompt.
     */
    String selectedPlanName(){
        int radioButtonId = planGroup.getCheckedRadioButtonId();
        if(radioButtonId == R.id.radio_monthly){
            return "monthly";
        }else if(radioButtonId == R.id.radio_year){
            return "yearly";
        }else{
            return null;
        }

    }

    @Override
    public BillingHelper getBillingClient(){
        return billingClient;
    }

    @Override
    public boolean isMonthlySubscribed(){
        return subscriptionHelper.isMonthlySubscribed();
    }

    @Override
    public boolean isYearlySubscribed(){
        return subscriptionHelper.isYearlySubscribed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        subscriptionHelper = new SubscriptionHelper(this);

        // Built after the helper because the billing key comes from it.
        billingClient = new BillingHelper(this, subscriptionHelper.getBillingKey());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying billing helper.");
        // Billing is released before super.onDestroy. The null check covers a destroy that happens
        // before onCreate reached this assignment.
        if (billingClient != null) {
            billingClient.destroy();
        }

        super.onDestroy();
    }

    public void onDriveButtonClicked(View view) {
        Log.d(TAG, "Drive button clicked.");
        // Consumes only while isUsedUp() is false, then redraws from the new subscription state.
        if (!subscriptionHelper.isUsedUp()) {
            subscriptionHelper.consume();
            updateUi();
        }
    }

    public void onPurchaseButtonClicked(View view) {
        Log.d(TAG, "Purchase button clicked.");
        // The dialog is created once and reused. It is shown only when not already visible, and it
        // gets this activity as listener only when getSetupResponseCode() is non-negative.
        if(purchaseDialog ==  null) {
            purchaseDialog = new PurchaseDialog();
        }
        if(!isPurchaseDialogShowing()) {
            purchaseDialog.show(getSupportFragmentManager(), "dialog");
            if(billingClient != null && billingClient.getSetupResponseCode() > -1) {
                attachDialogListener();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-querying on every resume picks up billing state that changed while the activity was
        // paused. It runs only when setup returned 0.
        if (billingClient != null && billingClient.getSetupResponseCode() == 0) {
            billingClient.queryPurchases();
        }
    }

}
