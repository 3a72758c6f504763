/*
 * Shows a tabbed library dashboard. onCreateView inflates the layout, keeps the host activity and
 * fragment manager, sets the action bar title, then calls setupTabs. setupTabs builds five
 * LabeledCount entries and passes them to a pager adapter that turns each entry's numeric label
 * into a child fragment. It then binds the TabLayout to the ViewPager and gives the tabs icons and
 * a bundled font. The adapter and the page-change listener share the tabItems list, and the
 * listener retitles the action bar with the selected entry's title.
 */
package app.ui.library;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.music.sdab.MainActivity;
import com.music.sdab.R;

import app.model.LabeledCount;

import java.util.ArrayList;
import java.util.List;

public class DashboardFragment extends Fragment {

    private View rootView;
    private TabLayout mTabLayout;
    /**
     * List order sets each tab's position, while each entry's string label decides which fragment
     * getItem builds.
     */
    private List<LabeledCount> tabItems;
    private FragmentManager fragmentManager;
    private Context context;

    /**
     * Needs rootView, context and fragmentManager to be set already; onCreateView assigns them
     * before calling this.
     */
    private void setupTabs() {
        final ViewPager viewPager = rootView.findViewById(R.id.view_pager);
        mTabLayout = rootView.findViewById(R.id.tab_layout);
        tabItems = new ArrayList<>();

        // Position and label differ on purpose: position 0 carries label "2", so getItem gives it
        // the new-songs list, and position 2 carries "0", the most-viewed list.
        tabItems.add(new LabeledCount("2", getString(R.string.tab_new), R.drawable.ic_new_releases_black_24dp));
        tabItems.add(new LabeledCount("1", getString(R.string.tab_request), R.drawable.ic_transfer_within_24dp));
        tabItems.add(new LabeledCount("0", getString(R.string.tab_most_view), R.drawable.ic_hearing_black_24dp));
        tabItems.add(new LabeledCount("3", getString(R.string.tab_popular), R.drawable.ic_trending_up_black_24dp));
        tabItems.add(new LabeledCount("4", getString(R.string.tab_download), R.drawable.ic_file_download_black_24dp));

        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(fragmentManager, tabItems);
        // With the limit equal to the item count (5), every page stays alive once built, so
        // switching tabs does not recreate the lists.
        viewPager.setOffscreenPageLimit(tabItems.size());
        viewPager.setAdapter(tabPagerAdapter);
        mTabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Icons are set only after this call because setupWithViewPager rebuilds the tabs from the
        // adapter's page titles, which drops icons set earlier.
        mTabLayout.setupWithViewPager(viewPager);
        // These indexed calls assume exactly five tabs exist; adding or removing an item in
        // tabItems means editing this block too, or getTabAt(index) will run past the tab count.
        mTabLayout.getTabAt(0).setIcon(tabItems.get(0).getIcon());
        mTabLayout.getTabAt(1).setIcon(tabItems.get(1).getIcon());
        mTabLayout.getTabAt(2).setIcon(tabItems.get(2).getIcon());
        mTabLayout.getTabAt(3).setIcon(tabItems.get(3).getIcon());
        mTabLayout.getTabAt(4).setIcon(tabItems.get(4).getIcon());

        applyTabFont(mTabLayout);
    }

    /**
     * Walks the TabLayout's view tree: child 0 holds one view per tab, and every TextView directly
     * inside a tab view gets the font in bold. This relies on that nesting and on context being
     * set.
     */
    private void applyTabFont(TabLayout tabLayout) {
        final ViewGroup vgTab = (ViewGroup) tabLayout.getChildAt(0);
        final int tabsCount = vgTab.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            final ViewGroup vgTabChild = (ViewGroup) vgTab.getChildAt(j);
            final int tabChildrenCount = vgTabChild.getChildCount();
            for (int i = 0; i < tabChildrenCount; i++) {
                final View tabViewChild = vgTabChild.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    // The font asset is loaded again for each TextView found, so once per tab
                    // label.
                    final Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
                    ((TextView) tabViewChild).setTypeface(font, Typeface.BOLD);
                }
            }
        }
    }

    private void setActionBarTitle(String title) {
        // Requires the host activity to be MainActivity, or the cast throws.
        ActionBar actionBar = ((MainActivity) context).getSupportActionBar();
        if (actionBar != null) {
            // The concatenation turns a null title into the text "null" rather than passing null.
            actionBar.setTitle("" + title);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
        setHasOptionsMenu(true);
        context = getActivity();
        // The adapter gets the manager that holds this fragment, not this fragment's child
        // manager.
        fragmentManager = getFragmentManager();
        // The first tab is the new-songs tab, so the title starts with its string; onPageSelected
        // fires only on later page changes.
        setActionBarTitle(getString(R.string.tab_new));
        setupTabs();
        return rootView;
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageSelected(int selectedItem) {
            // Uses the tab's code as the title, so the title matches the tab label shown by
            // getPageTitle(position).
            setActionBarTitle(tabItems.get(selectedItem).getTitle());
        }
    };

    /**
     * A state-saving pager adapter whose page count and titles come straight from the shared list.
     */
    private final class TabPagerAdapter extends FragmentStatePagerAdapter {
        private List<LabeledCount> tabItems;

        public TabPagerAdapter(FragmentManager fm, List<LabeledCount> tabs) {
            super(fm);
            this.tabItems = tabs;
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabItems.get(position).getTitle();
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            String tab = "";
            String view = "";
            // The label string is read as a number: 0 to 3 give song lists with a tab key and
            // layout name, and 4 gives the download screen.
            int labelID = tabItems.get(i).getLabelAsInt();
            switch (labelID) {
                case 0://most view
                    tab = "view";
                    view = "layout_tab_most_view";
                    fragment = SongListFragment.newInstance(tab, view);
                    break;
                case 1://request
                    tab = "request";
                    view = "layout_tab_user_request";
                    fragment = SongListFragment.newInstance(tab, view);
                    break;
                case 2://new
                    // The new-songs list is the only song tab that passes an empty tab key.
                    tab = "";
                    view = "layout_tab_new";
                    fragment = SongListFragment.newInstance(tab, view);
                    break;
                case 3://popular
                    tab = "popular";
                    view = "layout_tab_popular";
                    fragment = SongListFragment.newInstance(tab, view);
                    break;
                case 4://download
                    fragment = DownloadFragment.newInstance();
                    break;
                // Any other label leaves fragment null, so every entry must carry a label from 0
                // to 4.
                default:
                    break;
            }
            return fragment;
        }
    }
}
