/*
 * Supplies the detail pager with one page per book id. Each page is a new
 * BookDetailViewPageFragment given the whole id list and its own position, from which the page
 * picks its book.
 */
package com.zalmenex.development.audiocite.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class BookDetailViewPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Integer> _bookIds;

    public BookDetailViewPagerAdapter(FragmentManager fm, ArrayList<Integer> bookIds) {
        super(fm);
        // Null is rejected here; an empty list is accepted and gives a pager with no pages.
        if (bookIds == null) {
            throw new IllegalArgumentException("bookIds");
        }
        _bookIds = bookIds;
    }

    @Override
    public Fragment getItem(int position) {
        BookDetailViewPageFragment fragment = new BookDetailViewPageFragment();
        Bundle args = new Bundle();
        // Every page receives the same list, and its position selects the book.
        args.putIntegerArrayList(BookDetailViewPageFragment.BOOK_IDS_ARGUMENT_NAME, _bookIds);
        args.putInt(BookDetailViewPageFragment.POSITION_ARGUMENT_NAME, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return _bookIds.size();
    }
}
