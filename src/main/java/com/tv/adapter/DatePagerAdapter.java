/*
 * Pages through eight days of one channel's programme guide, with each page an EpgListFragment for
 * the held channel id and one date.
 */
package com.tv.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.tv.epg.EpgListFragment;
import com.tv.util.TvUtils;

public class DatePagerAdapter extends FragmentStatePagerAdapter {

    String channelId;

    public DatePagerAdapter(FragmentManager fm, String channelId) {
        super(fm);
        this.channelId = channelId;
    }

    @Override
    public Fragment getItem(int position) {
        // Pages run from four days before today to three days after
        String date = TvUtils.getDateOffset(position - 4) + "+01:00";
        // For example, position 4 gives offset 0, which is today, and position 0 gives -4. The
        // "+01:00" suffix is appended to whatever string getDateOffset returns.
        return EpgListFragment.newInstance(channelId, date);
    }

    @Override
    public int getCount() {
        // This fixed count matches the offsets -4 through +3 that getItem uses.
        return 8;
    }
}
