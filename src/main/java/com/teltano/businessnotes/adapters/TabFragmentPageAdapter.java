/*
 * A FragmentPagerAdapter over a mutable list of TabFragment pages shared with MainActivity. Page
 * titles come from the first entry of the matching stack in MainActivity.tabStacks, so that list's
 * positions must line up with fragments. add and remove only change the list, and remove also
 * takes the fragment out of the FragmentManager. getItemPosition reports a dropped fragment as
 * POSITION_NONE, so the pager discards its page once it is notified of the change.
 */
package com.teltano.businessnotes.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.teltano.businessnotes.activitys.MainActivity;
import com.teltano.businessnotes.fragments.TabFragment;

import java.util.List;

public class TabFragmentPageAdapter extends FragmentPagerAdapter {
    private MainActivity activity;
    public List<TabFragment> fragments;

    public TabFragmentPageAdapter(MainActivity mainActivity, List<TabFragment> fragmentList) {
        super(mainActivity.getSupportFragmentManager());
        activity = mainActivity;
        fragments = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles of 8 or more characters are cut to 7 and get "...". For example, "Invoices"
        // becomes "Invoice...", while a 7-character title stays as it is.
        String title = MainActivity.tabStacks.get(position).elementAt(0).title;
        if (title.length() >= 8) {
            title = title.substring(0, 7) + "...";
        }
        return title;
    }

    /**
     * If the object the pager returns is not a TabFragment by simple class name, it is destroyed
     * and instantiated again. Any exception leads to one more attempt that is not guarded.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj;
        try {
            obj = super.instantiateItem(container, position);
            Fragment f = fragments.get(position);
            if (obj != null && f != null) {
                if (!obj.getClass().getSimpleName().equals(TabFragment.class.getSimpleName())) {
                    destroyItem(container, position, obj);
                    obj = super.instantiateItem(container, position);
                }
            }
        } catch (Exception e) {
            obj = super.instantiateItem(container, position);
        }
        return obj;
    }

    /**
     * Only appends the new page. The caller must notify the adapter before the pager shows it.
     */
    public void add(int id) {
        fragments.add(TabFragment.newInstance(id));
    }

    public void remove(int position) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fTransaction = fragmentManager.beginTransaction();
        // The fragment is read from the list before its entry is removed. commit schedules the
        // removal and does not run it at once.
        fTransaction.remove(fragments.get(position));
        fTransaction.commit();
        fragments.remove(position);
    }

    /**
     * A page's fragment tag follows its tab's base folder id, not its position, so removing a tab
     * leaves the tags of the pages after it right. The + 1 keeps the home (-1) and archive (0) tabs
     * on tags 0 and 1, which MainActivity looks up on a recreated screen.
     */
    @Override
    public long getItemId(int position) {
        return fragments.get(position).getArguments().getInt("basefolderid") + 1;
    }

    /**
     * A fragment still in the list returns its current index, so pages after a removed tab move
     * down. One that is gone returns POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = fragments.indexOf(object);
        if (index == -1) {
            index = PagerAdapter.POSITION_NONE;
        }
        return index;
    }
}
