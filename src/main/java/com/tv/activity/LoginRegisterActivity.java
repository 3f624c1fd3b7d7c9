/*
 * Shows one form at a time in form_container, starting with login. Each listener callback from a
 * form swaps in a new form fragment: create account opens registration, onSignInRequested opens
 * password reset, and back to login opens a new login form.
 */
package com.tv.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.appsource.bukedde.R;
import com.tv.epg.LoginFragment;
import com.tv.epg.PasswordResetFragment;
import com.tv.epg.RegistrationFragment;

/**
 * Hosts the login, registration and password reset forms and moves between them as their buttons
 * ask. LoginFragment opens MainActivity itself once the user is logged in.
 */
public class LoginRegisterActivity extends AppCompatActivity implements LoginFragment.LoginInteractionListener,
        RegistrationFragment.OnRegistrationFragmentInteractionListener,
        PasswordResetFragment.PasswordResetInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        // After a recreation the fragment manager restores the form that was showing; adding login
        // again here would replace it.
        if (savedInstanceState == null) {
            showForm(new LoginFragment());
        }
    }

    private void showForm(Fragment form) {
        // replace keeps a single form in the container, and nothing goes on the back stack, so
        // Back leaves the activity instead of returning to the previous form.
        getSupportFragmentManager().beginTransaction().replace(R.id.form_container, form).commit();
    }

    @Override
    public void onCreateAccountRequested() {
        showForm(new RegistrationFragment());
    }

    /** The login form's third button, "forgot password". */
    @Override
    public void onSignInRequested() {
        showForm(new PasswordResetFragment());
    }

    @Override
    public void onBackToLoginRequested() {
        showForm(new LoginFragment());
    }
}
