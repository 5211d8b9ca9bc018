/*
 * Feeds a ViewPager2 from a fixed list of popup fragments given by the caller. It returns those
 * same instances rather than building new ones, and tells each one its place in the list.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class PopUpAdapter extends FragmentStateAdapter {

    private List<Fragment> fragments;

    public PopUpAdapter(FragmentActivity activity, List<Fragment> lsFrag ) {
        super(activity);
        this.fragments = lsFrag;

    }


    @Override
    public int getItemCount() {
        return fragments.size();
    }

    @Override
    @NonNull
    public PopUpFragmentBase createFragment(int position) {
        // Every list entry must be a PopUpFragmentBase, or this cast throws.
        PopUpFragmentBase fragment = (PopUpFragmentBase) fragments.get(position);
        // The pre-increment turns the zero-based page into a one-based index: position 0 of 3
        // pages gives pos 1 and the label "1 / 3".
        int pos = ++position;
        fragment.setOneOf(pos+" / " + getItemCount());
        fragment.setTotal( getItemCount());
        fragment.setIndex( pos);

        return fragment;
    }




}
