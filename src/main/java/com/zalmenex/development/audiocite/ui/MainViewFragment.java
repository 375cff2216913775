/*
 * Builds the main screen as three swipeable tabs: a ViewPager filled by SectionsPagerAdapter and a
 * TabLayout that takes its labels from that adapter. Position 0 shows featured books, 1 the genre
 * list and 2 the user's own books. Both book tabs reuse BookListViewFragment, and the source
 * argument tells each which list to load.
 */
package com.zalmenex.development.audiocite.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmenex.development.audiocite.R;

public class MainViewFragment extends Fragment {
    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MainViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_view, container, false);

        // The child fragment manager is used because the tab fragments are nested inside this
        // fragment.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager viewPager = rootView.findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        // The tabs are created from the pager's page count and get their titles from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The pager calls this only when it has no fragment yet for a position. Each tab therefore
         * gets a new fragment with its arguments set before it is attached, and positions outside
         * 0 to 2 yield null.
         */
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            switch(position) {
                case 0:
                    args.putString(MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE,
                            MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE_FEATURED);
                    BookListViewFragment fragment = new BookListViewFragment();
                    fragment.setArguments(args);
                    return fragment;
                case 1:
                    return new GenreListViewFragment();
                case 2:
                    args.putString(MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE,
                            MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE_MY_BOOKS);
                    BookListViewFragment fragment2 = new BookListViewFragment();
                    fragment2.setArguments(args);
                    return fragment2;
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch(position) {
                case 0:
                    return getActivity().getText(R.string.tab_featured);
                case 1:
                    return getActivity().getText(R.string.tab_genres);
                case 2:
                    return getActivity().getText(R.string.tab_mybooks);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Must match the cases handled by getItem and getPageTitle.
            return 3;
        }
    }
}
