/*
 * Gives a ViewPager one page per fragment in the list, in the list's order.
 */
package com.lanlenix.epctrackerapp;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter of SharedFileReceiverFragment over its list of fragments (incidences, activities).
 */
public class SharedFileReceiverPagerAdapter extends FragmentPagerAdapter {

    /**
     * The list is kept by reference, not copied, so the page count follows its current size. The
     * adapter creates each position's fragment by asking getItem the first time that position is
     * needed.
     */
    private final List<Fragment> fragments;

    public SharedFileReceiverPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
