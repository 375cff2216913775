/*
 * Shows one list of books, chosen by the source argument. onCreate reads the arguments and the
 * feedback flag, and onCreateView reads the filter strings and sets up a two-column grid. Every
 * onResume shows the loading indicator and fetches the list again. Each source maps to one
 * retrieval call that shares a single pair of callbacks: success installs a new
 * BookListViewAdapter, and failure reports a connection error and shows the empty text.
 */
package com.zalmenex.development.audiocite.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.ErrorReporter;
import com.zalmenex.development.audiocite.OnError;
import com.zalmenex.development.audiocite.OnSuccess;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.data.BookStorage;
import com.zalmenex.development.audiocite.data.BookStorageProvider;

import java.util.ArrayList;

public class BookListViewFragment extends Fragment {

    // Fragment arguments
    private String _source;
    private String _searchString;
    private String _genreId;
    private String _author;
    private String _reader;
    private Bundle _arguments;
    /**
     * Read once when the fragment is created and used by both the adapter and the span lookup,
     * which must agree on where the feedback card sits.
     */
    private boolean _askForFeedback;

    private RecyclerView _booksView;
    private ProgressBar _loadingIndicator;
    private TextView _emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _arguments = getArguments();
        _askForFeedback = FeedbackController.getInstance().askForFeedback();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_book_list, container, false);

        if (_arguments != null)
        {
            _source = _arguments.getString(MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE, null);
            _searchString = _arguments.getString(MainController.ARGUMENT_NAME_SEARCH_STRING, null);
            _genreId = _arguments.getString(MainController.ARGUMENT_NAME_GENRE_ID, null);
            _author = _arguments.getString(MainController.ARGUMENT_NAME_AUTHOR, null);
            _reader = _arguments.getString(MainController.ARGUMENT_NAME_READER, null);
        }

        _booksView = rootView.findViewById(R.id.books_view);
        // Tells RecyclerView that its own size does not change with the adapter's contents.
        _booksView.setHasFixedSize(true); // performance improvement

        // In two columns, the feedback cell at position 6 spans both, so positions 0–5 fill three
        // rows, position 6 has row four to itself, and position 7 starts row five.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (!_askForFeedback) {
                    return 1;
                }
                if (position == 6) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        _booksView.setLayoutManager(layoutManager);

        _loadingIndicator = rootView.findViewById(R.id.books_view_loading_indicator);
        _emptyView = rootView.findViewById(R.id.books_view_empty_view);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shown on every resume and hidden in showBooks, or in the error callback, which shows the
        // empty text instead.
        _loadingIndicator.setVisibility(View.VISIBLE);
        refresh();
    }

    private void refresh() {
        // Hides empty text left over from an earlier attempt before a new request starts.
        _emptyView.setVisibility(View.GONE);

        BookStorage storage = BookStorageProvider.getBookStorage();
        OnSuccess<ArrayList<Book>> onSuccess = new OnSuccess<ArrayList<Book>>() {
            @Override
            public void call(ArrayList<Book> books) {
                showBooks(books);
            }
        };
        OnError onFailure = new OnError() {
            @Override
            public void call(Exception ex) {
                ErrorReporter.showConnectionError();
                _loadingIndicator.setVisibility(View.GONE);
                _emptyView.setVisibility(View.VISIBLE);
            }
        };
        // Each branch sets the empty text before retrieval so a callback can just make it visible;
        // search and my-books use the plain wording, and the other sources use the no-connection
        // wording.
        switch(_source) {
            case MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE_FEATURED:
                _emptyView.setText(R.string.book_list_empty_text_no_connection);
                storage.retrieveFeaturedBooks(onSuccess, onFailure);
                break;
            case MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE_SEARCH:
                _emptyView.setText(R.string.book_list_empty_text);
                storage.retrieveBooks(_searchString, _genreId, onSuccess, onFailure);
                break;
            case MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE_NEW:
                _emptyView.setText(R.string.book_list_empty_text_no_connection);
                storage.retrieveNewBooks(onSuccess, onFailure);
                break;
            // Genre lists use the same retrieveBooks call as search, with whatever _searchString
            // and _genreId the arguments held.
            case MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE_GENRE:
                _emptyView.setText(R.string.book_list_empty_text_no_connection);
                storage.retrieveBooks(_searchString, _genreId, onSuccess, onFailure);
                break;
            case MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE_BY_AUTHOR:
                _emptyView.setText(R.string.book_list_empty_text_no_connection);
                storage.retrieveBooksByAuthor(_author, onSuccess, onFailure);
                break;
            case MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE_BY_READER:
                _emptyView.setText(R.string.book_list_empty_text_no_connection);
                storage.retrieveBooksByReader(_reader, onSuccess, onFailure);
                break;
            case MainController.ARGUMENT_NAME_BOOK_LIST_SOURCE_MY_BOOKS:
                _emptyView.setText(R.string.book_list_empty_text);
                MyBooks.getInstance().retrieve(onSuccess, onFailure);
                break;
            default:
                // Thrown for any source value that matches none of the cases above.
                throw new IllegalStateException("Unknown source");
        }
    }

    private void showBooks(ArrayList<Book> books) {

        // A new adapter is built on every successful load, so each resume rebuilds the grid from
        // the fresh list.
        BookListViewAdapter adapter = new BookListViewAdapter(books, _askForFeedback);
        _booksView.setAdapter(adapter);
        _loadingIndicator.setVisibility(View.GONE);

        // Otherwise the empty view stays hidden, as refresh left it.
        if (books.isEmpty())
            _emptyView.setVisibility(View.VISIBLE);
    }
}
