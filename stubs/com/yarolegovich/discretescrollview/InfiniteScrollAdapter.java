// Stand-in for DiscreteScrollView's InfiniteScrollAdapter, a library no registry serves: it repeats
// the wrapped adapter's items without end, starting in the middle so both directions scroll.
package com.yarolegovich.discretescrollview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class InfiniteScrollAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    private static final int CENTRE = Integer.MAX_VALUE / 2;

    private final RecyclerView.Adapter<T> adapter;
    private RecyclerView recyclerView;

    public static <T extends RecyclerView.ViewHolder> InfiniteScrollAdapter<T> wrap(RecyclerView.Adapter<T> adapter) {
        return new InfiniteScrollAdapter<>(adapter);
    }

    private InfiniteScrollAdapter(RecyclerView.Adapter<T> adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /** The adapter position nearest the current item that shows the wrapped adapter's item at position. */
    public int getClosestPosition(int position) {
        // No range check is made on position here, unlike the library, which throws
        // IndexOutOfBoundsException for a position at or past the wrapped adapter's count; here
        // such a position only shifts the target.
        int count = adapter.getItemCount();
        if (count == 0) {
            return position;
        }
        int current = CENTRE - CENTRE % count;
        if (recyclerView instanceof DiscreteScrollView) {
            int item = ((DiscreteScrollView) recyclerView).getCurrentItem();
            if (item != RecyclerView.NO_POSITION) {
                current = item;
            }
        }
        int target = current - current % count + position;
        if (target - current > count / 2) {
            target -= count;
        } else if (current - target > count / 2) {
            target += count;
        }
        return target;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        if (adapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(CENTRE - CENTRE % adapter.getItemCount());
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        adapter.onBindViewHolder(holder, position % adapter.getItemCount());
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position % adapter.getItemCount());
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount() == 0 ? 0 : Integer.MAX_VALUE;
    }
}
