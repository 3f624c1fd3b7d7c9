// Stand-in for the Google Cast framework's expanded controller screen, a service that is not
// rebuilt: a plain activity, since no cast session ever plays.
package com.google.android.gms.cast.framework.media.widget;

import android.support.v7.app.AppCompatActivity;

public class ExpandedControllerActivity extends AppCompatActivity {
}
