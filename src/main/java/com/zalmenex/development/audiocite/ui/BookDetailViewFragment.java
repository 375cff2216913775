/*
 * Shows a swipeable pager of book detail pages and keeps the main controller told which book is on
 * screen. onCreate keeps the fragment arguments, a list of book ids and a start position.
 * onCreateView then builds a BookDetailViewPagerAdapter over the child fragment manager, opens the
 * pager at that position, and reports the selected book once at start and again on every page
 * selection.
 */
package com.zalmenex.development.audiocite.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmenex.development.audiocite.R;

import java.util.ArrayList;

public class BookDetailViewFragment extends Fragment {
    private Bundle _arguments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored here so onCreateView reads the same arguments each time the view is rebuilt.
        _arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_book_view, container, false);

        if (_arguments != null) {
            final ArrayList<Integer> bookIds = _arguments.getIntegerArrayList(BookDetailViewPageFragment.BOOK_IDS_ARGUMENT_NAME);
            // The -1 default makes a missing position fall into the log-only branch below, like an
            // absent or empty list.
            int pos = _arguments.getInt(BookDetailViewPageFragment.POSITION_ARGUMENT_NAME, -1);

            // In this branch the inflated layout is returned with no adapter set, so the pager
            // stays empty.
            if (bookIds == null || bookIds.size() == 0 || pos < 0) {
                Log.i("BookDetailViewFragment", "Book details list is empty");
            } else {
                ViewPager viewPager = rootView.findViewById(R.id.book_view_pager);

                // Child manager, so the page fragments belong to this fragment and not to the
                // activity.
                FragmentManager fragmentManager = getChildFragmentManager();
                BookDetailViewPagerAdapter bookDetailViewPagerAdapter = new BookDetailViewPagerAdapter(fragmentManager, bookIds);

                viewPager.setAdapter(bookDetailViewPagerAdapter);
                // setCurrentItem runs before the listener is added, so the first book is reported
                // by the explicit call just below and not by onPageSelected.
                viewPager.setCurrentItem(pos);

                synchronized (this) {
                    MainControllerProvider.getMainController().setCurrentBook(bookIds.get(pos));
                }

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        synchronized (this) {
                            // position indexes the same list the adapter was built from, so with
                            // ids [12, 40, 7] swiping to page 2 makes book 7 current.
                            MainControllerProvider.getMainController().setCurrentBook(bookIds.get(position));
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }
        }

        return rootView;
    }
}
