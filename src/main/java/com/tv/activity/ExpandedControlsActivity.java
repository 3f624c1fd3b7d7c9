package com.tv.activity;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The cast controller screen that the player opens once a cast session plays its media.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
