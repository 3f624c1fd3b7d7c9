/*
 * Shows the single-TV screen: onCreate inflates activity_single_tv and makes the layout's toolbar
 * the support action bar. It keeps no other state or behavior.
 */
package com.tv.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.appsource.bukedde.R;

public class SingleTVActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_tv);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }



}
