/*
 * Implements the welcome slide of the app intro. It inflates its own layout and implements
 * ISlideBackgroundColorHolder, so the intro pager can read this slide's default color and later
 * set a color on the slide's root view.
 */
package com.tv.epg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appsource.bukedde.R;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;

public class WelcomeIntroFragment extends android.support.v4.app.Fragment implements ISlideBackgroundColorHolder {

    private String mParam1;
    private String mParam2;

    @Override
    public int getDefaultBackgroundColor() {
        // The color is read from resources on every call rather than cached.
        return getResources().getColor(R.color.color_welcome_intro);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager attaches the slide view itself.
        return inflater.inflate(R.layout.fragment_intro_welcom, container, false);
    }

    /**
     * The intro pager calls this while it changes slides. getView() must already be non-null,
     * which holds only after onCreateView has returned.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Applies the color to the slide's root view, if present
        if (getView().findViewById(R.id.root) != null) {
            getView().findViewById(R.id.root).setBackgroundColor(backgroundColor);
        }
    }
}
