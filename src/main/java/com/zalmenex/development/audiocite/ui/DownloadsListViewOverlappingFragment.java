/*
 * Builds the downloads screen. On every resume it scans the downloaded-books storage, keeps each
 * book that has at least one file cached in AudioFileCache or is queued in DownloadManager, and
 * installs a new DownloadsListViewAdapter over that list. The loading indicator shown in onResume
 * is hidden in showBooks, and the empty-state text appears only when no book qualifies.
 */
package com.zalmenex.development.audiocite.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmenex.development.audiocite.AudioFileCache;
import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.DownloadManager;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.data.BookStorageProvider;
import com.zalmenex.development.audiocite.data.DownloadedBooksStorage;

import java.util.ArrayList;

public class DownloadsListViewOverlappingFragment extends Fragment {
    private TextView _emptyView;
    private ProgressBar _loadingIndicator;
    private RecyclerView _downloadsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_downloads_list, container, false);

        _downloadsView = rootView.findViewById(R.id.downloads_view);
        // Adapter changes do not alter the RecyclerView's own size, so it can skip relaying itself
        // out when rows are added or removed.
        _downloadsView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        _downloadsView.setLayoutManager(layoutManager);

        _loadingIndicator = rootView.findViewById(R.id.downloads_view_loading_indicator);
        _emptyView = rootView.findViewById(R.id.downloads_view_empty_view);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shown before the scan and hidden by showBooks once the adapter is set.
        _loadingIndicator.setVisibility(View.VISIBLE);

        refresh();
    }

    private void refresh() {
        // Hidden first so an earlier empty result does not stay over a list that now has rows.
        _emptyView.setVisibility(View.GONE);

        DownloadedBooksStorage storage = BookStorageProvider.getDownloadedBooksStorage();

        DownloadManager manager = DownloadManager.getInstance();
        AudioFileCache cache = AudioFileCache.getInstance();

        ArrayList<Book> books = storage.getBooks();
        ArrayList<Book> partiallyDownloadedBooks = new ArrayList<>();

        for (Book b : books) {
            boolean hasPartiallyDownloadedFiles = false;
            // Stops at the first cached file, because one is enough to list the book; a book with
            // no cached file still appears while it is queued.
            for (String f : b.getFiles()) {
                if (cache.isCached(b.getId(), f)) {
                    hasPartiallyDownloadedFiles = true;
                    break;
                }
            }
            if (hasPartiallyDownloadedFiles || manager.isQueued(b.getId())) {
                partiallyDownloadedBooks.add(b);
            }
        }

        showBooks(partiallyDownloadedBooks);
    }

    private void showBooks(ArrayList<Book> books) {
        // Each resume replaces the previous adapter with a fresh one, so the list reflects storage
        // and the queue at that moment.
        DownloadsListViewAdapter adapter = new DownloadsListViewAdapter(books, getActivity());
        _downloadsView.setAdapter(adapter);

        _loadingIndicator.setVisibility(View.GONE);
        if (books.isEmpty()) {
            _emptyView.setVisibility(View.VISIBLE);
        }
    }
}
