/*
 * Loads vector drawables through the support library's VectorDrawableCompat, using the context's
 * theme. It can also tint a drawable by resolving a color resource and applying it as an SRC_IN
 * color filter.
 */
package com.tv.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;

public class DrawableHelper {

    public static Drawable getDrawable(Context context, int drawableId) {
        return VectorDrawableCompat.create(context.getResources(), drawableId, context.getTheme());
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, int colorResource) {
        Drawable drawable = getDrawable(context, drawableId);
        // SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
        drawable.setColorFilter(ContextCompat.getColor(context, colorResource), PorterDuff.Mode.SRC_IN);
        return drawable;
    }
	
}
