/*
 * Fixes the support library's divider decoration to vertical orientation, so a caller passes only
 * a context to get a line between list rows.
 */
package com.tv.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A line between the rows of a vertical list.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context) {
        super(context, LinearLayoutManager.VERTICAL);
    }
}
