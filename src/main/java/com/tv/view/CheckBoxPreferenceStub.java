package com.tv.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * A check box preference that preference XML can name as com.tv.view.CheckBoxPreferenceStub.
 */
public class CheckBoxPreferenceStub extends CheckBoxPreference {
    public CheckBoxPreferenceStub(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreferenceStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreferenceStub(Context context) {
        super(context);
    }
}
