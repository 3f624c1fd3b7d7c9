/*
 * Static entry points to Glide: each with(...) returns Glide's RequestManager for a Context, an
 * Activity or a support Fragment, so a load started on it follows that owner's lifecycle. Callers
 * chain load, transformations, placeholder and into on the result.
 */
package com.tv;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Loads images into views with Glide: with(...).load(url).centerCrop().placeholder(id).into(view).
 */
public final class ImageLoader {
    private ImageLoader() {
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static RequestManager with(Activity activity) {
        return Glide.with(activity);
    }

    public static RequestManager with(Fragment fragment) {
        return Glide.with(fragment);
    }
}
