package com.tv.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.d.a.i;

public class DrawableHelper {

    public static Drawable getDrawable(Context context, int drawableId) {
        return i.a(context.getResources(), drawableId, context.getTheme());
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, int colorResource) {
        Drawable drawable = getDrawable(context, drawableId);
        // SRC_IN replaces the drawable's colours with the tint and keeps its alpha shape.
        drawable.setColorFilter(android.support.v4.content.a_2.c(context, colorResource), PorterDuff.Mode.SRC_IN);
        return drawable;
    }
	
}
