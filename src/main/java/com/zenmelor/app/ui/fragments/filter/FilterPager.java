/*
 * Supplies a fixed number of filter tabs, each a new FilterTabFragment told its position, with
 * titles given from outside. Each fragment it creates is recorded by position so getFragment can
 * hand it back later.
 */
package com.zenmelor.app.ui.fragments.filter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FilterPager extends FragmentStatePagerAdapter {

    private List<String> titles = new ArrayList<>();
    private List<Fragment> listFragment = new ArrayList<>();
    /**
     * Fixed at construction; getCount returns it unchanged.
     */
    private int tabCount;

    public FilterPager(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // setTitles must have supplied at least getCount titles before the tabs are labelled.
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on every call, and it learns its tab index before it is shown.
        Fragment fragment = new FilterTabFragment();
        ((FilterTabFragment) fragment).setPosition(position);
        // The fragment is inserted at its tab index so getFragment(position) finds it.
        listFragment.add(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    /**
     * Returns the fragment recorded for that position by getItem.
     */
    public FilterTabFragment getFragment(int position) {
        return (FilterTabFragment) listFragment.get(position);
    }
}
