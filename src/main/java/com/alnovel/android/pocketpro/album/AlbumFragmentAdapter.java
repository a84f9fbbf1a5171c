/*
 * Backs a fragment pager with a list of pages and an array of tab titles: the pager asks getCount
 * for the number of pages, then getItem and getPageTitle with the same position.
 */
package com.alnovel.android.pocketpro.album;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The album's pages and their tab titles, in the same order.
 */
public class AlbumFragmentAdapter extends FragmentPagerAdapter {
    private List<? extends Fragment> fragments;
    private String[] titles;

    /**
     * titles must have at least as many entries as fragments, since the pager's positions come
     * from the list's size. A shorter array throws ArrayIndexOutOfBoundsException in getPageTitle.
     */
    public AlbumFragmentAdapter(FragmentManager fm, List<? extends Fragment> fragments, String[] titles) {
        super(fm);
        // The list is held as passed, not copied.
        this.fragments = fragments;
        this.titles = titles;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
