/*
 * Shows who is signed in: it reads the stored login e-mail and puts it into the signed_in_as text,
 * which shows an empty address when no login has stored one.
 */
package com.tv.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.appsource.bukedde.R;
import com.tv.util.TvUtils;

/**
 * My account: the e-mail the login stored.
 */
public class MyAccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        String email = TvUtils.getSettingOrDefault(getBaseContext(), "SETTING_KEY_LOGIN_EMAIL", "");
        ((TextView) findViewById(R.id.email)).setText(getString(R.string.signed_in_as, email));
    }
}
