/*
 * Implements the password recovery screen. It checks one email field, then POSTs it as form
 * parameters through a lazily created Volley queue while a non-cancelable progress dialog is
 * shown. The response body is matched against known sentences to choose a success dialog, which
 * offers to open an email client, a not-found dialog or an unexpected-error dialog. Volley
 * failures are sorted into no-connection, timeout, general network or server-error dialogs. The
 * host activity must implement PasswordResetInteractionListener, which onAttach checks, and the
 * views are wired in initViews after the view exists.
 */
package com.tv.epg;

import android.content.Context;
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
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.appsource.bukedde.R;
import com.tv.util.TvUtils;

import java.util.HashMap;
import java.util.Map;

public class PasswordResetFragment extends android.support.v4.app.Fragment {
    private static final String TAG = "e";
    /**
     * A dialog that is shown while waiting for the password reset request to complete.
     */
    private MaterialDialog progressDialog;
    private PasswordResetInteractionListener listener;
    private EditText emailField;
    /**
     * Created on the first request and reused for every later one.
     */
    private RequestQueue requestQueue;


    public PasswordResetFragment() {
        // Required empty public constructor
    }

    private void initViews() {
        if (getActivity() == null || getView() == null) {
            return;
        }

        progressDialog = new MaterialDialog.Builder(getActivity())
                .progress(true, 0)
                .build();
        // The user cannot dismiss this dialog, so it closes only when showRecoveryResult or
        // handleRecoveryError cancels it. Every path that shows it must therefore end in one of
        // those two.
        progressDialog.setCancelable(false);

        // The button with id btn_login starts the recovery, not a login.
        getView().findViewById(R.id.btn_login).setOnClickListener(view -> {
            onRecoverClick(view);
        });
        getView().findViewById(R.id.btn_sign_in).setOnClickListener(view -> {
            onBackToLoginClick2(view);
        });
        getView().findViewById(R.id.create_new_account).setOnClickListener(view -> {
            onCreateAccountClick2(view);
        });

        emailField = getView().findViewById(R.id.email);

        getView().findViewById(R.id.create_new_account).setOnClickListener(view -> {
            onCreateAccountClick(view);
        });
        getView().findViewById(R.id.btn_sign_in).setOnClickListener(view -> {
            onBackToLoginClick(view);
        });
    }

    private void onBackToLoginClick(View view) {
        listener.onBackToLoginRequested();
    }

    /**
     * Presents an error dialog matching the kind of failure
     *
     * @param error the exception caught trying to reset the password
     */
    private void handleRecoveryError(final VolleyError error) {
        // Volley delivers this callback on the main thread. The progress dialog is cancelled
        // before anything else, so it never stays up behind an error dialog.
        progressDialog.cancel();
        // As in LoginFragment, the specific Volley error types are tested before the broad
        // "com.android.volley" match, which would also catch them.
        if (error.toString().contains("com.android.volley.NoConnectionError:")) { // connection error
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> showNoConnectionError());

        } else if (error.toString().contains("com.android.volley.TimeoutError")) { // connection timeout
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> showTimeoutError());

        } else if (error.networkResponse == null
                && (error.toString().contains("java.net") || error.toString().contains("com.android.volley"))) {// general network error
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> showNetworkError());

        } else if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showServerError(error));

        }
    }

    private void requestPasswordReset(final String email) {
        // Without a context, neither the queue nor the server URL can be built, so the request is
        // not sent.
        if ((getContext() == null) || (getActivity() == null)) {
            return;
        }

        // This only logs a warning; the request is still queued from whatever thread called it.
        if (!TvUtils.isMainThread()) {
            Log.e(TAG, "-");
            Log.e(TAG, "Call this on UI thread");
            Log.e(TAG, "-");
        }


        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getContext());
        }
        // The address is obtained from TvUtils.serverUrl with the given string as its argument. A
        // successful body goes to showRecoveryResult and a failure goes to handleRecoveryError;
        // both cancel the progress dialog.
        requestQueue
                .add(new StringRequest(StringRequest.Method.POST, TvUtils.serverUrl(getContext(), "https://registration.provider.example/recover-password/"),
                        response -> {
                            showRecoveryResult(response);

                        },
                        error -> {
                          handleRecoveryError(error);
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // The parameters are sent form-encoded in the POST body: the user's email
                        // plus two fixed fields that are identical in every request.
                        Map<String, String> params = new HashMap<>();
                        params.put("email", email);
                        params.put("_do", "recoverPasswordFormControl-recoverPasswordForm-submit");
                        params.put("_submit", "Recover");
                        return params;
                    }

                });
    }

    /**
     * The empty check comes before the format check, so a blank field shows "required" rather than
     * "invalid".
     */
    private void submitRecovery() {
        // clean up
        emailField.setError(null);

        // set
        String email = emailField.getText().toString();

        // validate
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_email_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!TvUtils.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the reset and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The dialog was built without content in initViews, so its text is set here before
            // each show.
            progressDialog.setContent(getString(R.string.logging__in));
            progressDialog.show();
            // call the function
            requestPasswordReset(emailField.getText().toString());

        }

    }

    private void onCreateAccountClick(View view) {
        listener.onCreateAccountRequested();
    }

    private void showServerError(VolleyError error) {
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.error))
                .content(getString(R.string.server_data_issues) + " - " + error.toString())
                .positiveText(R.string.ok)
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
     * The result is chosen by searching the response body for fixed sentences. A body containing
     * neither sentence, such as a page with different wording, falls through to the
     * unexpected-error dialog.
     */
    private void showRecoveryResult(final String response) {
        progressDialog.cancel();
        // The progress dialog is cancelled before this check, so it is closed even when the screen
        // is gone and no result dialog can be shown.
        if (getActivity() == null) { // the screen was left before the answer came
            return;
        }
        if (response.contains("We have sent you an email")) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.complete_password_reset)
                    .content(R.string.sent_email_with_pass_reset_link)
                    .positiveText(R.string.open_email)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Passes the complete_password_reset string to TvUtils.openEmailClient
                            // together with the context.
                            TvUtils.openEmailClient(getContext(), getString(R.string.complete_password_reset));
                        }
                    })
                    .negativeText(R.string.close)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .cancelable(true)
                    .show();
        } else if (response.contains("We have not found an account")) {
            new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.error))
                    .content(getString(R.string.not_found_account_with_email))
                    .positiveText(R.string.close)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .cancelable(true)
                    .show();
        } else {
            new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.error))
                    .content(getString(R.string.unexpected_network_error))
                    .positiveText(R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .cancelable(true)
                    .show();
        }
    }

    private void showNetworkError() {
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.error))
                .content(getString(R.string.network_error))
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .show();
    }

    private void onCreateAccountClick2(View view) {
        listener.onCreateAccountRequested();
    }

    private void showTimeoutError() {
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.error))
                .content(getString(R.string.network_timeout))
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .show();
    }

    private void onBackToLoginClick2(View view) {
        listener.onBackToLoginRequested();
    }

    private void showNoConnectionError() {
        new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.error))
                .content(getString(R.string.no_conn))
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .show();
    }

    private void onRecoverClick(View view) {
        submitRecovery();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time instead of at the first
        // button click.
        if (context instanceof PasswordResetInteractionListener) {
            listener = (PasswordResetInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPasswordResetFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the view into the container
        // itself.
        return inflater.inflate(R.layout.fragment_password_reset, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to the detached activity.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews needs getView(), which is available only from this point on.
        initViews();
    }

    /**
     * Callbacks the host implements to leave this screen; the fragment itself performs no
     * navigation.
     */
    public interface PasswordResetInteractionListener {
        void onCreateAccountRequested();

        void onBackToLoginRequested();
    }


}
