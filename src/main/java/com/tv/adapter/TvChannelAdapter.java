/*
 * Lists channel events in a RecyclerView with a name filter. Each ChannelEvent row either pairs a
 * channel with an event or holds an event alone, and binding chooses the row's texts by whether
 * the channel is null. allChannels is the full list and filteredChannels the shown one. The filter
 * builds matches on a worker thread and publishResults swaps them in. Ripple taps ask the listener
 * to watch the row's entry, and the more button's program-guide item reports it as a selected
 * channel; both look the entry up by the holder's current adapter position.
 */
package com.tv.adapter;

import android.content.Context;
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
import com.tv.epg.TvListFragment;
import com.tv.model.ChannelEvent;
import com.tv.util.TvUtils;

import java.util.ArrayList;

public class TvChannelAdapter extends RecyclerView.Adapter<TvChannelAdapter.TvViewHolder> implements Filterable {

    private static final String TAG = "e";
    /**
     * Held by reference and not modified here, and each filter run starts from it.
     */
    private final ArrayList<ChannelEvent> allChannels;
    private final TvListFragment.OnChannelActionListener listener;
    /**
     * The same object as allChannels until the first publishResults.
     */
    private ArrayList<ChannelEvent> filteredChannels;
    private final Context context;

    public TvChannelAdapter(Context context, ArrayList<ChannelEvent> items, TvListFragment.OnChannelActionListener listener, boolean isChannelList) {
        allChannels = items;
        filteredChannels = items;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public TvViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_tv_4, parent, false);
        return new TvViewHolder(view);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // Built on the filter's worker thread, so only publishResults changes the shown list.
                ArrayList<ChannelEvent> result;

                if (charString.isEmpty()) {
                    result = allChannels;
                    Log.w(TAG, "charString is Empty: " + charString);
                } else {
                    Log.d(TAG, "charString is : " + charString);
                    ArrayList<ChannelEvent> filteredList = new ArrayList<>();

                    for (ChannelEvent event : allChannels) {
                        // Entries without a channel never match a non-empty query, so only an
                        // empty query shows them. For example, "sport" keeps a channel named
                        // "Sport One".
                        if (event.channel != null && event.channel.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(event);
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
                filteredChannels = (ArrayList<ChannelEvent>) filterResults.values;
                // Only the reference changes, so the whole data set is reported as changed and
                // every row rebinds.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(final TvViewHolder holder, final int position) {
        // Rows without a channel show the event itself. For example, a description "news: tonight"
        // becomes "News: tonight", and the detail text shows "News"; one without a ':' shows whole.
        if (filteredChannels.get(position).channel == null) {
            // Capitalize the description and keep only the part before the first ':'
            String description = filteredChannels.get(position).event.getDescription();
            // The empty check guards substring(0, 1), which would throw on an empty description.
            String capitalized = description.isEmpty() ? "" : (description.substring(0, 1).toUpperCase() + description.substring(1));
            holder.detail.setText(capitalized.contains(":") ? capitalized.substring(0, capitalized.indexOf(':')) : capitalized);
            holder.title.setText(filteredChannels.get(position).event.getTitle());
        } else {
            // For a channel row, the detail shows the event title and the title shows the channel
            // name.
            holder.detail.setText(filteredChannels.get(position).event.getTitle());
            holder.title.setText(filteredChannels.get(position).channel.getName());

            TvUtils.passThrough(filteredChannels.get(position).channel.getLogoUrl(), filteredChannels.get(position).channel.getId());
        }
        ImageLoader.with(context).load("").centerCrop().placeholder(R.mipmap.ic_tv_white_48dp).into(holder.logo);

        // The position is read when the tap completes, not at bind, so a row moved by later
        // filtering reports the entry it shows now.
        holder.ripple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (null != listener) {
                    // Any exception from the lookup or the listener is printed and not propagated.
                    // That includes the out-of-range index from a row with no adapter position.
                    try {
                        listener.onWatchRequested(filteredChannels.get(holder.getAdapterPosition()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context wrapper = new ContextThemeWrapper(context, R.style.popupMenuStyle);
                PopupMenu popup = new PopupMenu(wrapper, holder.moreButton);
                popup.getMenuInflater().inflate(R.menu.menu_more_list, popup.getMenu());
                popup.setOnMenuItemClickListener(item -> onMenuItemClicked(holder, item));
                popup.show();
            }

            // Every menu item is reported as handled, because this always returns true. The
            // program guide goes to the event at the row's current adapter position, if the row
            // still has one (none while it is being removed).
            private boolean onMenuItemClicked(TvViewHolder holder, MenuItem item) {
                if (item.getItemId() == R.id.program_guide) {
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onChannelSelected(filteredChannels.get(holder.getAdapterPosition()));
                    }
                } else {
                    item.getItemId();
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredChannels.size();
    }

    /**
     * Keeps no bound item, unlike the radio holder, so the listeners look entries up by adapter
     * position.
     */
    public class TvViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView title;
        final TextView detail;
        final ImageView logo;
        final ImageView moreButton;
        final RippleView ripple;

        TvViewHolder(View view) {
            super(view);
            itemView = view;
            title = view.findViewById(R.id.title);
            detail = view.findViewById(R.id.detail);
            logo = view.findViewById(R.id.img);
            ripple = view.findViewById(R.id.ripple);
            moreButton = view.findViewById(R.id.more);
        }
    }

}
