/*
 * Implements the login screen. It checks the email and password fields, then runs the login call
 * on a background thread while an indeterminate progress dialog is shown. On success it saves the
 * session id and the entered credentials in the settings database and replaces the host activity
 * with MainActivity. On failure it picks an error dialog, or an inline field error, by matching
 * substrings of the error text. The host activity must implement LoginInteractionListener, which
 * onAttach enforces, and it receives the create-account and sign-in clicks; the fields and dialog
 * exist only after initViews has run from onViewCreated.
 */
package com.tv.epg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appsource.bukedde.R;
import com.tv.activity.MainActivity;
import com.tv.database.SettingsDatabase;
import com.tv.model.PlaybackState;
import com.tv.util.TvUtils;

public class LoginFragment extends android.support.v4.app.Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = "d";
    private EditText emailField;
    private EditText passwordField;
    /**
     * A dialog that is shown while waiting for authentication to complete.
     */
    MaterialDialog progressDialog;
    /**
     * Set in onAttach and cleared in onDetach; the create-account and sign-in clicks are forwarded
     * through it.
     */
    private LoginInteractionListener listener;

    public LoginFragment() {
        // Required empty public constructor
    }

    private void initViews() {
        // Building the dialog needs the activity, and the lookups need the inflated view;
        // onViewCreated calls this right after the view exists.
        if (getActivity() == null || getView() == null) {
            return;
        }

        // progress(true, 0) makes the dialog indeterminate, because the login call reports no
        // progress.
        progressDialog = new MaterialDialog.Builder(getActivity())
                .content(R.string.wait)
                .progress(true, 0).build();

        getView().findViewById(R.id.btn_login).setOnClickListener(view -> {
            onLoginClick(view);
        });

        emailField = getView().findViewById(R.id.email);
        passwordField = getView().findViewById(R.id.password);

        getView().findViewById(R.id.create_new_account).setOnClickListener(view -> {
            onCreateAccountClick(view);
        });
        getView().findViewById(R.id.btn_sign_in).setOnClickListener(view -> {
            onSignInClick(view);
        });
    }

    private void onSignInClick(View view) {
        listener.onSignInRequested();
    }

    /**
     * Fallback for failures that match none of the network or bad-login patterns in performLogin.
     * The raw error text is appended after the server-data message. performLogin posts this to the
     * UI thread, because dialogs must be built there.
     */
    private void showServerError(PlaybackState result) {
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.error))
                .content(getString(R.string.server_data_issues) + " - " + result.getError())
                .positiveText(R.string.close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .show();
    }

    /**
     * The checks run in a fixed order: empty email, empty password, password length, then email
     * format. Only the first failing check marks a field. For example, email "abc" with an empty
     * password shows only the password-required error, and the email format is not checked until a
     * password is entered.
     */
    private void attemptLogin() {
        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        boolean cancel = false;
        // Every branch that sets cancel also sets focusView, so the requestFocus call below never
        // runs on null.
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_email_field_required));
            focusView = emailField;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_pw_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (!TvUtils.isLongEnough(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;

        } else if (!TvUtils.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress dialog and start the login on a background thread.
            progressDialog.show();

            // The login call is made off the main thread; performLogin returns to the UI thread
            // through runOnUiThread for every visible change.
            new Thread(() -> performLogin()).start();
        }
    }

    private void onCreateAccountClick(View view) {
        listener.onCreateAccountRequested();
    }

    /**
     * Runs on the worker thread started by attemptLogin. It closes the progress dialog first, then
     * either saves the session and navigates, or routes the error text to a dialog.
     */
    private void performLogin() {
        PlaybackState result = TvUtils.loginUser(getContext(), emailField.getText().toString(), passwordField.getText().toString());

        if (getActivity() != null) {
            // The dialog is closed before branching, so every outcome starts with it gone; when
            // the fragment is detached this step is skipped.
            getActivity().runOnUiThread(() -> dismissProgress());
        }
        if (result.isLoggedIn()) {
            SettingsDatabase settingsDatabase = new SettingsDatabase(getContext());
            // Settings are written only when open() returns 0. Any other value skips saving, but
            // the switch to MainActivity below still happens.
            long error = settingsDatabase.open();
            if (error == 0) {
                settingsDatabase.setSetting( getContext(), "PHPSESSID", result.getSessionId());
                settingsDatabase.setSetting( getContext(), "SETTING_KEY_LOGIN_EMAIL", String.valueOf(emailField.getText().toString()));
                settingsDatabase.setSetting( getContext(), "SETTING_KEY_LOGIN_PASSWORD", String.valueOf(passwordField.getText().toString()));
                settingsDatabase.close();
            }
            Log.d(TAG, "Login Successful");
            // A fragment detached meanwhile (the screen rotated or left) has no activity to go on from.
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }

        } else { // something failed
            // Order matters here. NoConnectionError and TimeoutError text also contains
            // "com.android.volley", so these two must be tested before the general network branch,
            // or they would get the generic network dialog.
            if (result.getError().contains("com.android.volley.NoConnectionError:")) { // connection error
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> showNoConnectionError());
            } else if (result.getError().contains("com.android.volley.TimeoutError")) { // connection timeout
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> showTimeoutError());
            } else if (result.getError().contains("java.net")
                    || result.getError().contains("com.android.volley")) {// general network error
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(() -> showNetworkError());
            } else if (result.getError().contains("bad login")) { // bad login
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> showInvalidPassword());
            } else {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showServerError(result));
                }


            }

        }
    }

    private void onLoginClick(View view) {
        attemptLogin();
    }

    /**
     * Uses the same message as the length check in attemptLogin, so a rejected login looks like a
     * local validation error.
     */
    private void showInvalidPassword() {
        passwordField.setError(getString(R.string.error_invalid_password));
        passwordField.requestFocus();
    }

    private void showNetworkError() {
        new MaterialDialog
                .Builder(getActivity())
                .title(getString(R.string.error))
                .content(R.string.network_error)
                .positiveText(R.string.close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .show();
    }

    private void showTimeoutError() {
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.error))
                .content(R.string.network_timeout)
                .positiveText(R.string.close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .show();
    }

    private void showNoConnectionError() {
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.error))
                .content(R.string.no_conn)
                .positiveText(R.string.close)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .show();
    }

    /**
     * Dismiss the progress dialog once the login attempt is finished.
     */
    private void dismissProgress() {
        progressDialog.cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails as soon as it is attached, not later
        // at the first button click.
        if (context instanceof LoginInteractionListener) {
            listener = (LoginInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLoginFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARAM1);
            getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the activity after it is
        // detached.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() is non-null only after onCreateView returns, so initViews must run here and
        // not in onCreate.
        initViews();
    }

    /**
     * Callbacks the host activity implements. The fragment only forwards the two button clicks and
     * leaves all navigation to the host.
     */
    public interface LoginInteractionListener {
        void onCreateAccountRequested();

        void onSignInRequested();
    }
}
