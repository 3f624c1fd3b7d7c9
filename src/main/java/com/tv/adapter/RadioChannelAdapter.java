/*
 * Lists radio channels in a RecyclerView with a name filter. The adapter holds the full list and a
 * filtered list that starts as the same object. getFilter's filter builds a new match list and
 * publishResults swaps it in, and every count, bind and menu action reads the filtered list.
 * Tapping a row reports its channel to the listener once the ripple finishes. The row's more
 * button opens a popup whose program-guide item starts ChannelEPGActivity with the channel's id,
 * name and type "radio".
 */
package com.tv.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.appsource.bukedde.R;
import com.tv.ImageLoader;
import com.tv.activity.ChannelEPGActivity;
import com.tv.epg.RadioListFragment;
import com.tv.model.RadioChannel;

import java.util.ArrayList;
import java.util.List;

public class RadioChannelAdapter extends RecyclerView.Adapter<RadioChannelAdapter.RadioViewHolder> implements Filterable {

    private static final String TAG = "d";
    /**
     * Not changed here, and each filter run starts from this full list, so an earlier query does
     * not narrow a later one.
     */
    private final List<RadioChannel> channels;
    private final RadioListFragment.RadioListener listener;
    /**
     * Replaced, not edited, by publishResults.
     */
    private List<RadioChannel> filteredChannels;
    private final Context context;

    public RadioChannelAdapter(Context context, List<RadioChannel> items, RadioListFragment.RadioListener listener) {
        channels = items;
        filteredChannels = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_tv_4, parent, false);
        return new RadioViewHolder(view);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Filter runs this on a worker thread and publishResults on the UI thread, so the
                // result is built here in a local and only publishResults changes the shown list.
                // The match is a case-insensitive substring of the channel name, and an empty
                // query restores the full list.
                String charString = charSequence.toString();
                List<RadioChannel> result;

                if (charString.isEmpty()) {
                    result = channels;
                    Log.w(TAG, "charString is Empty: " + charString);
                } else {
                    Log.d(TAG, "charString is : " + charString);
                    ArrayList<RadioChannel> filteredList = new ArrayList<>();

                    for (RadioChannel channel : channels) {
                        // Both sides are lower-cased, so the query "fm" keeps a channel named
                        // "Capital FM".
                        if (channel.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(channel);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                filteredChannels = (ArrayList<RadioChannel>) filterResults.values;
                // Only the list reference is swapped, so the whole data set is reported as changed
                // and every row rebinds.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(final RadioViewHolder holder, final int position) {
        // Stored on the holder so the ripple listener reads it at tap time and reports whichever
        // channel the row shows then.
        holder.channel = filteredChannels.get(position);
        holder.title.setText(filteredChannels.get(position).getName());
        holder.detail.setText(filteredChannels.get(position).getSlogan());

        ImageLoader.with(context).load(filteredChannels.get(position).getLogoUrl()).centerCrop().placeholder(R.mipmap.ic_radio_white_48dp).into(holder.logo);

        holder.ripple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // With no listener, a tap shows only the ripple.
                if (null != listener) {
                    listener.onChannelSelected(holder.channel);
                }
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wrapper gives the popup the popupMenuStyle theme instead of the context's
                // own.
                Context wrapper = new ContextThemeWrapper(context, R.style.popupMenuStyle);
                PopupMenu popup = new PopupMenu(wrapper, holder.moreButton);
                popup.getMenuInflater().inflate(R.menu.menu_more_list, popup.getMenu());
                // The position passed is the one captured when this row was bound.
                popup.setOnMenuItemClickListener(item -> onMenuItemClicked(position, item));
                popup.show();
            }

            private boolean onMenuItemClicked(int position, MenuItem item) {
                if (item.getItemId() == R.id.program_guide) {
                    Intent intent = new Intent(context, ChannelEPGActivity.class);
                    // The channel is read from filteredChannels as it stands when the menu item is
                    // clicked.
                    intent.putExtra("EXTRA_CHANNEL_ID", filteredChannels.get(position).getId());
                    intent.putExtra("EXTRA_CHANNEL_NAME", filteredChannels.get(position).getName());
                    intent.putExtra("EXTRA_CHANNEL_TYPE", "radio");
                    context.startActivity(intent);
                } else {
                    item.getItemId();
                }
                // Returning true marks every menu item click as handled.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredChannels.size();
    }

    /**
     * Holds the row's views plus the channel last bound to it.
     */
    public class RadioViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView title;
        final ImageView moreButton;
        final TextView detail;
        RadioChannel channel;
        final ImageView logo;
        RippleView ripple;

        RadioViewHolder(View view) {
            super(view);
            itemView = view;
            title = view.findViewById(R.id.title);
            detail = view.findViewById(R.id.detail);
            logo = view.findViewById(R.id.img);
            ripple = view.findViewById(R.id.ripple);
            moreButton = view.findViewById(R.id.more);
        }

        @Override
        public String toString() {
            // Appends the detail text, which is the slogan, to the default description.
            return super.toString() + " '" + detail.getText() + "'";
        }
    }

}
