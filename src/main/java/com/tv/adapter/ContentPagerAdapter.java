/*
 * Supplies the fragments for a tab pager. getItem builds a TV list at position 0, and maps
 * positions 1 and 2 to radio and video-category fragments. The constant string comparison makes
 * getCount return 1 and position 1 return null. instantiateItem records created fragments in a
 * SparseArray and destroyItem removes them, so getFragment can return the kept position-1 fragment
 * while it exists.
 */
package com.tv.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.tv.epg.RadioListFragment;
import com.tv.epg.TvListFragment;
import com.tv.epg.VideoCategoriesFragment;

public class ContentPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "c";

    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public ContentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Only position 1 may be looked up, and any other position throws, because instantiateItem
     * stores null for those.
     */
    public Fragment getFragment(int position) {
        if (position == 1) {
            return fragments.get(position);
        } else {
            throw new RuntimeException("We intenstionally did not register this fragment. Register it first if you want to keep refrenece to it");
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before the superclass detaches it, so a later getFragment returns null rather
        // than a destroyed fragment.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Both sides are the same literal, so this is always true and the pager has one page.
        if ("exampletv".equals("exampletv"))
            return 1;
        else
            return 2;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return TvListFragment.newInstance(1);
        } else if (position == 1) {
            if ("exampletv".equals("exampletv"))
                return null;
            else
                return RadioListFragment.newInstance(1);
        } else if (position == 2) {
            return VideoCategoriesFragment.newInstance("", "");
        } else {
            // Reached for negative positions and for positions 3 and above.
            throw new RuntimeException("Invalid stuff....");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment the FragmentManager already holds instead of
        // calling getItem, so the map is filled here to cover both cases.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Only the fragment at position 1 is kept for later lookup
        if (position == 1) {
            fragments.put(position, fragment);
        } else {
            fragments.put(position, null);
        }
        return fragment;
    }

}
