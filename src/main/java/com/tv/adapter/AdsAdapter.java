/*
 * Shows a list of ad images in a RecyclerView. Each row inflates list_item_ads, and binding loads
 * the AdItem's image URL into the row's ImageView with center-crop and a logo placeholder. The
 * item list is held by reference, so changes the caller makes appear only after the adapter is
 * notified.
 */
package com.tv.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.appsource.bukedde.R;
import com.tv.ImageLoader;
import com.tv.model.AdItem;

import java.util.ArrayList;

public class AdsAdapter extends RecyclerView.Adapter<AdsAdapter.AdViewHolder> {
    private static final String TAG = "a";
    /**
     * Kept as passed in, not copied; getItemCount and binding read it directly.
     */
    private final ArrayList<AdItem> items;
    private final Context context;

    public AdsAdapter(Context context, ArrayList<AdItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ads, parent, false);
        return new AdViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AdViewHolder holder, int position) {

        // The placeholder is shown while the image at this position's URL loads.
        ImageLoader.with(context).load(items.get(position).getImageUrl()).centerCrop().placeholder(R.drawable.logo_transparent_smaller).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Finds the ImageView once, so binding does not search the view tree for every row.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final ImageView image;

        AdViewHolder(View view) {
            super(view);
            this.view = view;
            image = view.findViewById(R.id.img);
        }

    }
}
