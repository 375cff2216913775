/*
 * Serves book queries from the network when the device is online and from books kept on the device
 * otherwise, deciding afresh on every call through Util.isOnline. Online calls are passed
 * unchanged to a BookOnlineStorage instance. Offline, the search and details calls read a merged
 * in-memory catalog built from the downloaded-books and my-books file storages, while the author,
 * reader, featured and new lists yield an empty list. All offline retrieve results reach the
 * caller's callbacks through an AsyncWorkerTask. A toast announces offline mode once per run of
 * offline calls, and any online call rearms it.
 */
package com.zalmenex.development.audiocite.data;

import android.content.Context;
import android.widget.Toast;

import com.zalmenex.development.audiocite.AsyncWorkerTask;
import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.MyApplication;
import com.zalmenex.development.audiocite.OnError;
import com.zalmenex.development.audiocite.OnSuccess;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.SearchSuggestion;
import com.zalmenex.development.audiocite.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

public class BookOfflineEnabledStorage implements BookStorage {
    private final BookStorage _bookOnlineStorage = new BookOnlineStorage();
    /**
     * Merged offline catalog in load order, with _booksById indexing the same objects; both stay
     * null until the first offline search or details call and are replaced together by
     * loadCatalog.
     */
    private List<Book> _books = null;
    private HashMap<Integer, Book> _booksById = null;

    /**
     * Set by the first offline call and cleared by every online call, so three offline calls in a
     * row show one toast, and an online call in between lets the next offline call show it again.
     */
    private boolean _offlineModeReported = false;
    /**
     * Created on first use and reused for every later show.
     */
    private Toast _offlineModeToast;

    @Override
    public void retrieveBooks(String searchString, String selectedGenre, final OnSuccess<ArrayList<Book>> onSuccess, final OnError onError) {
        if (Util.isOnline()) {
            // Rearms the offline toast before delegating; the online call's results and errors
            // pass straight to the given callbacks.
            resetToOnlineMode();
            _bookOnlineStorage.retrieveBooks(searchString, selectedGenre, onSuccess, onError);
        }
        else
        {
            reportOfflineMode();
            retrieveDownloadedBooks(searchString, selectedGenre, onSuccess, onError);
        }
    }

    @Override
    public void retrieveBooksByAuthor(String author, final OnSuccess<ArrayList<Book>> onSuccess, final OnError onError) {
        if (Util.isOnline()) {
            resetToOnlineMode();
            _bookOnlineStorage.retrieveBooksByAuthor(author, onSuccess, onError);
        }
        else
        {
            reportOfflineMode();
            // Only search and details have an offline source, so this query answers with an empty
            // list rather than an error.
            retrieveEmptyListOfBooks(onSuccess, onError);
        }
    }

    @Override
    public void retrieveBooksByReader(String reader, final OnSuccess<ArrayList<Book>> onSuccess, final OnError onError) {
        if (Util.isOnline()) {
            resetToOnlineMode();
            _bookOnlineStorage.retrieveBooksByReader(reader, onSuccess, onError);
        }
        else
        {
            reportOfflineMode();
            retrieveEmptyListOfBooks(onSuccess, onError);
        }
    }

    @Override
    public void retrieveFeaturedBooks(final OnSuccess<ArrayList<Book>> onSuccess, final OnError onError) {
        if (Util.isOnline()) {
            resetToOnlineMode();
            _bookOnlineStorage.retrieveFeaturedBooks(onSuccess, onError);
        }
        else
        {
            reportOfflineMode();
            retrieveEmptyListOfBooks(onSuccess, onError);
        }
    }

    @Override
    public void retrieveNewBooks(final OnSuccess<ArrayList<Book>> onSuccess, final OnError onError) {
        if (Util.isOnline()) {
            resetToOnlineMode();
            _bookOnlineStorage.retrieveNewBooks(onSuccess, onError);
        }
        else
        {
            reportOfflineMode();
            retrieveEmptyListOfBooks(onSuccess, onError);
        }
    }

    @Override
    public void getBookDetails(final int bookId, final OnSuccess<Book> onSuccess, final OnError onError) {
        if (Util.isOnline()) {
            resetToOnlineMode();
            _bookOnlineStorage.getBookDetails(bookId, onSuccess, onError);
        }
        else
        {
            reportOfflineMode();
            getLastLoadedBookDetails(bookId, onSuccess, onError);
        }
    }

    @Override
    public ArrayList<SearchSuggestion> getSearchSuggestions(String partialWord) {
        // Unlike the retrieve methods this one is synchronous and returns its list directly to the
        // caller.
        if (Util.isOnline()) {
            resetToOnlineMode();
            return _bookOnlineStorage.getSearchSuggestions(partialWord);
        }
        else
        {
            reportOfflineMode();
            return getSearchSuggestionsFromDownloadedBooks(partialWord);
        }
    }

    private void retrieveDownloadedBooks(final String searchString, final String genreId,
                                         final OnSuccess<ArrayList<Book>> onSuccess, final OnError onError) {

        AsyncWorkerTask.Worker<ArrayList<Book>> worker = new AsyncWorkerTask.Worker<ArrayList<Book>>() {
            @Override
            public ArrayList<Book> getResult() {
                ArrayList<Book> result = new ArrayList<Book>();

                synchronized (this) {
                    // Reloads when either file storage was saved since it was last read;
                    // loadCatalog reads both through getBooks, which clears their dirty flags, so
                    // later calls reuse the cache until another save.
                    if (_books == null ||
                            BookStorageProvider.getDownloadedBooksStorage().isDirty() ||
                            BookStorageProvider.getMyBooksStorage().isDirty()) {
                        loadCatalog();
                    }
                }

                BookFilter filter = new BookFilter(searchString, genreId);
                for (Book book : _books) {
                    if (filter.toBeIncluded(book)) {
                        // Results are new Book objects built from the five summary fields only, so
                        // the list carries no detail fields such as files or description.
                        result.add(new Book(book.getId(), book.getGenreId(), book.getTitle(), book.getAuthor(), book.getImageUrl()));
                    }
                }
                return result;
            }
        };

        AsyncWorkerTask<ArrayList<Book>> task = new AsyncWorkerTask<>(worker, onSuccess, onError);
        task.execute();
    }

    /**
     * Goes through AsyncWorkerTask like the other offline paths, so onSuccess is reached the same
     * way instead of being called inline.
     */
    private void retrieveEmptyListOfBooks(final OnSuccess<ArrayList<Book>> onSuccess, final OnError onError) {
        AsyncWorkerTask.Worker<ArrayList<Book>> worker = new AsyncWorkerTask.Worker<ArrayList<Book>>() {
            @Override
            public ArrayList<Book> getResult() {
                return new ArrayList<Book>();
            }
        };

        AsyncWorkerTask<ArrayList<Book>> task = new AsyncWorkerTask<>(worker, onSuccess, onError);
        task.execute();
    }

    private void getLastLoadedBookDetails(final int bookId, final OnSuccess<Book> onSuccess, final OnError onError) {
        AsyncWorkerTask.Worker<Book> worker = new AsyncWorkerTask.Worker<Book>() {
            @Override
            public Book getResult() {

                synchronized (this) {
                    // Same reload check as the search path, so details include books saved after
                    // the last offline search.
                    if (_books == null ||
                            BookStorageProvider.getDownloadedBooksStorage().isDirty() ||
                            BookStorageProvider.getMyBooksStorage().isDirty()) {
                        loadCatalog();
                    }
                }

                // Offline, details exist only for books that are stored in one of the two files.
                // Any other book reaches onError as not found.
                Book book = _booksById.get(bookId);
                if (book == null) {
                    throw new NoSuchElementException("Book " + bookId + " is not stored for offline use");
                }

                // Builds a separate Book and copies each detail field onto it, so the caller gets
                // a fully populated object distinct from the cached entry.
                Book result = new Book(
                        book.getId(),
                        book.getGenreId(),
                        book.getTitle(),
                        book.getAuthor(),
                        book.getImageUrl()
                );

                result.setDuration(book.getDuration());
                result.setDownloads(book.getDownloads());
                result.setRegisteredBy(book.getRegisteredBy());
                result.setReader(book.getReader());
                result.setFiles(book.getFiles());
                result.setDescription(book.getDescription());
                result.setDescriptionEx(book.getDescriptionEx());
                result.setLicense(book.getLicense());
                result.setTags(book.getTags());

                // Flags the copy as loaded once all detail fields are set.
                result.setIsLoaded(true);

                return result;
            }
        };

        AsyncWorkerTask<Book> task = new AsyncWorkerTask<>(worker, onSuccess, onError);
        task.execute();
    }

    private ArrayList<SearchSuggestion> getSearchSuggestionsFromDownloadedBooks(String partialWord) {
        return new ArrayList<SearchSuggestion>();
    }

    private void loadCatalog() {
        // Fresh collections on each load, so books removed from either file since the last load
        // drop out of the catalog.
        _books = new ArrayList<Book>();
        _booksById = new HashMap<Integer, Book>();

        for (Book book : BookStorageProvider.getDownloadedBooksStorage().getBooks()) {
            _books.add(book);
            _booksById.put(book.getId(), book);
        }

        // Downloaded books take precedence over entries with the same id in "my books"
        for (Book book : BookStorageProvider.getMyBooksStorage().getBooks()) {
            if (!_booksById.containsKey(book.getId())) {
                _books.add(book);
                _booksById.put(book.getId(), book);
            }
        }
    }

    private void resetToOnlineMode() {
        _offlineModeReported = false;
    }

    private void reportOfflineMode() {
        // Returns early after the first report so a run of offline calls shows the toast only
        // once.
        if (_offlineModeReported) {
            return;
        }

        _offlineModeReported = true;

        if (_offlineModeToast == null) {
            Context applicationContext = MyApplication.getGlobalApplicationContext();
            // Uses the application context, so the toast is not tied to the screen that happened
            // to trigger it.
            _offlineModeToast = Toast.makeText(applicationContext, applicationContext.getText(R.string.offline_mode), Toast.LENGTH_LONG);
        }

        _offlineModeToast.show();
    }
}
