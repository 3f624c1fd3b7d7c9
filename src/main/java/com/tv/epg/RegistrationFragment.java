/*
 * Drives a sign-up form: it binds the text fields and buttons once the view exists, checks the
 * input locally, and posts it as form fields to a registration endpoint with Volley. The server
 * reply is reduced to plain text and matched against known phrases to choose a dialog. Network
 * failures are sorted by the text of the Volley error. The host activity must implement the nested
 * listener, which is used to return to the login screen.
 */
package com.tv.epg;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.VolleyError;
import com.appsource.bukedde.R;
import com.tv.util.TvUtils;

import java.util.HashMap;
import java.util.Map;

public class RegistrationFragment extends Fragment {

    private static final String TAG = "g";
    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private OnRegistrationFragmentInteractionListener listener;
    private EditText firstNameInput;
    private EditText emailInput;
    private EditText lastNameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    /**
     * Built in initViews with setCancelable(false), so the user cannot dismiss it; it is shown
     * before a request and cancelled in both response paths.
     */
    private MaterialDialog progressDialog;


    public RegistrationFragment() {
        // Required empty public constructor
    }

    /**
     * Runs from onViewCreated and assigns every input field; attemptRegister and onEditorAction
     * dereference those fields, so neither may run before this has completed. It returns early
     * without binding anything if there is no activity or no view.
     */
    private void initViews() {

        if (getActivity() == null) {
            return;
        }

        if (getView() == null) {
            return;
        }

        Button backToLoginButton = getView().findViewById(R.id.create_new_account);
        backToLoginButton.setOnClickListener(view -> onBackToLoginClick(view));

        Button registerButton = getView().findViewById(R.id.btn_login);
        registerButton.setOnClickListener(view -> onRegisterClick(view));

        progressDialog = new MaterialDialog.Builder(getActivity())
                .content(R.string.wait)
                .progress(true, 0).build();
        progressDialog.setCancelable(false);

        firstNameInput = getView().findViewById(R.id.fname);

        emailInput = getView().findViewById(R.id.email);
        // The field named lastNameInput is bound to R.id.code and is later sent as the "lname"
        // parameter.
        lastNameInput = getView().findViewById(R.id.code);
        passwordInput = getView().findViewById(R.id.password);
        confirmPasswordInput = getView().findViewById(R.id.password_confirm);
        // Pressing the keyboard action on the last field submits the form in the same way as the
        // register button.
        confirmPasswordInput.setOnEditorActionListener((textView, id, keyEvent) -> onEditorAction(textView, id, keyEvent));

    }

    private void onRegisterClick(View view) {
        attemptRegister();
    }


    /**
     * Picks the first matching branch from error.toString(). The NoConnectionError and
     * TimeoutError checks must come before the broad "com.android.volley" check, or that check
     * would catch them. For example, a string that starts with "com.android.volley.TimeoutError"
     * shows the timeout dialog.
     */
    private void onRegisterError(VolleyError error) {
        progressDialog.cancel();
        Log.d(TAG, "Onresponse error: " + error.toString());

        if (error.toString().contains("com.android.volley.NoConnectionError:")) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> showNoConnectionError());
            return;
        }

        if (error.toString().contains("com.android.volley.TimeoutError")) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> showTimeoutError());
            return;
        }

        // Any other error whose text names a java.net or Volley class is shown as a network error,
        // with the error text appended.
        if (error.toString().contains("java.net") || error.toString().contains("com.android.volley")) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(() -> showNetworkError(error));
            return;
        }

        // Whatever is left, such as an error from a custom response type, is reported as a server
        // data problem.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> showServerDataError(error));

    }

    /**
     * Returns without cancelling the progress dialog if the fragment has lost its context or
     * activity.
     */
    private void onRegisterResponse(String response) {

        if (getContext() == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        progressDialog.cancel();

        Log.d(TAG, "Called sendRegisterRequest() respose: " + response);
        // Html.fromHtml removes the markup, so the phrase checks below run against the visible
        // text of the server's HTML page.
        String text = Html.fromHtml(response).toString();

        Log.d(TAG, "[sendRegisterRequest()] Response in epg onResponse: " + text);

        progressDialog.cancel();


        MaterialDialog.Builder dialog;

        // The outcome depends entirely on fixed English phrases in the page. If the server's
        // wording changes, every reply falls through to the unknown-error dialog.
        if (text.contains("We have sent you an email with a confirmation link")) {
            Log.d(TAG, "We have sent you an email with a confirmation link");

            dialog = new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.confirm_email))
                    .content(R.string.sent_email_with_link)
                    .positiveText(R.string.open_email)
                    .onPositive(new SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Opens an email app so the user can find the confirmation link, then
                            // sends the user back to the login screen.
                            TvUtils.openEmailClient(getContext(), getString(R.string.confirm_email));
                            listener.onBackToLoginRequested();
                        }
                    })
                    .negativeText(R.string.close)
                    .onNegative(new SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    });


        } else if (text.contains("This email is already in use, please select different one")) {
            Log.d(TAG, "This email is already in use, please select different one\"");

            dialog = new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.error))
                    .content(R.string.email_in_use)
                    .positiveText(R.string.close)
                    .onPositive(new SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    });


        } else {
            Log.d(TAG, "Error unknown...");


            // Any reply that contains neither known phrase, including an empty one, is treated as
            // a failed registration.
            dialog = new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.error))
                    .content(R.string.unexpected_error_during_reg)
                    .positiveText(R.string.close)
                    .onPositive(new SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    });

        }

        // Each of the three branches only configures a builder; the chosen dialog is shown here.
        dialog.cancelable(true).show();
    }


    /**
     * The code argument is sent as the last name. The password is sent twice because the server
     * form expects a confirmation field, which attemptRegister has already checked.
     */
    private void sendRegisterRequest(final String firstName, final String email,
                                      final String password, final String code) {

        if (getContext() == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // Failures while showing the progress dialog are only printed, so the request is still
        // sent.
        try {
            progressDialog.setContent(getString(R.string.registering));
            progressDialog.show();
        } catch (Exception mExc) {
            mExc.printStackTrace();
        }

        Log.d(TAG, "Called sendRegisterRequest()");

        // A call off the main thread is only logged; execution continues either way.
        if (!TvUtils.isMainThread()) {
            Log.e(TAG, "-");
            Log.e(TAG, "Call this on UI thread");
            Log.e(TAG, "-");
        }

        // The base address is passed through TvUtils.serverUrl with the context before use. The
        // success and error callbacks are routed to onRegisterResponse and onRegisterError.
        StringRequest sr = new StringRequest(Request.Method.POST, TvUtils.serverUrl(getContext(), "https://registration.example/registration/"),
                response -> onRegisterResponse(response),
                error -> onRegisterError(error)) {
            // Volley calls this to build the URL-encoded POST body. The fixed fields reproduce the
            // hidden inputs and submit button of the web registration form.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fname", firstName);
                params.put("lname", code);
                params.put("email", email);
                params.put("password", password);
                params.put("password2", password);
                params.put("agree", "checked");
                params.put("_submit", "Create an Account");
                params.put("id", "frm-registrationFormControl-registrationForm");
                params.put("_do", "registrationFormControl-registrationForm-submit");

                return params;
            }
        };

        // A new request queue is created for each submission rather than reusing a shared one.
        Volley.newRequestQueue(getContext()).add(sr);

    }

    /**
     * IME_NULL covers the Enter key on a hardware keyboard. Returning true consumes the event, so
     * the keyboard takes no default action.
     */
    private boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
            attemptRegister();
            return true;
        }
        return false;
    }

    /**
     * The else-if chain stops at the first failed check, so only one field gets an error per
     * attempt. The checks run in this order: first name, password length, email, then password
     * match. For example, an empty first name together with a bad email marks only the first name
     * field.
     */
    private void attemptRegister() {

        // Reset errors.
        firstNameInput.setError(null);
        emailInput.setError(null);
        passwordInput.setError(null);
        confirmPasswordInput.setError(null);

        boolean cancel = false;
        View focusView = null;


        // The last name field is not validated and may be sent empty.
        if (TextUtils.isEmpty(firstNameInput.getText().toString())) {
            firstNameInput.setError(getString(R.string.error_field_required));
            focusView = firstNameInput;
            cancel = true;
            }
        else    if (!TvUtils.isLongEnough(passwordInput.getText().toString())) {
                passwordInput.setError(getString(R.string.error_invalid_password));
                focusView = passwordInput;
                cancel = true;

            } else if (!TvUtils.isValidEmail(emailInput.getText().toString())) {
                emailInput.setError(getString(R.string.error_invalid_email));
                focusView = emailInput;
                cancel = true;
            } else {
                // A mismatch is reported on the password field, not on the confirmation field.
                if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                    passwordInput.setError(getString(R.string.error_password_not_match));
                    focusView = passwordInput;
                    cancel = true;
                }
            }


        // Exactly one check sets cancel and focusView together, so focusView is non-null whenever
        // cancel is true.
        if (cancel) {
            // There was an error; don't attempt registration and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            sendRegisterRequest(firstNameInput.getText().toString(), emailInput.getText().toString(), passwordInput.getText().toString(), lastNameInput.getText().toString());
        }

    }

    /**
     * Needs an attached host, because listener is null after onDetach.
     */
    private void onBackToLoginClick(View view) {
        listener.onBackToLoginRequested();
    }


    /**
     * Appends the raw error text to the message so the cause can be seen in the dialog.
     */
    private void showServerDataError(VolleyError error) {

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.error))
                .content(getString(R.string.server_data_issues) + " - " + error.toString())
                .positiveText(R.string.close)
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                });


        dialog.cancelable(true)
                .show();
    }

    private void showTimeoutError() {

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.error))
                .content(R.string.network_timeout)
                .positiveText(R.string.close)
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                });


        dialog.cancelable(true)
                .show();
    }

    private void showNetworkError(VolleyError error) {

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.error))
                .content(getString(R.string.network_error) + " - " + error.toString())
                .positiveText(R.string.close)
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                });


        dialog.cancelable(true)
                .show();
    }

    private void showNoConnectionError() {

        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.error))
                .content(R.string.no_conn)
                .positiveText(R.string.close)
                .onPositive(new SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                });


        dialog.cancelable(true)
                .show();
    }

    /**
     * Only inflates the layout; views are bound later, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_registeration, container, false);
    }

    /**
     * Fails fast with a RuntimeException if the host context does not implement the listener, so
     * later listener calls can assume it is present while attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnRegistrationFragmentInteractionListener) {
            listener = (OnRegistrationFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRegistrationFragmentInteractionListener");
        }
    }

    /**
     * The two argument strings are read, but their values are not stored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The view now exists, so initViews can look up its children.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();
    }

    /**
     * Must be implemented by activities that contain this fragment.
     */
    public interface OnRegistrationFragmentInteractionListener {
        /**
         * Called when the user taps the back-to-login button, and after the confirmation-email
         * dialog opens the email client.
         */
        void onBackToLoginRequested();
    }
}
