/*
 * Keeps a single, process-wide map of downloaded books keyed by book id. initialize loads it from
 * downloaded-books storage and must run before add or remove, which otherwise throw. Both add and
 * remove write the entire list back to storage.
 */
package com.zalmenex.development.audiocite.ui;

import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.Util;
import com.zalmenex.development.audiocite.data.BookStorageProvider;

import java.util.HashMap;

// Initially populated from storage
public class DownloadedBooks {

    private HashMap<Integer, Book> _books;
    private boolean _isInitialized;

    // NOTE:
    // Singleton
    private DownloadedBooks() {
        _books = new HashMap<>();
    }

    private static final DownloadedBooks Instance = new DownloadedBooks();

    public static DownloadedBooks getInstance() {
        return Instance;
    }

    public synchronized void initialize() {
        // Replaces the map with exactly what storage holds.
        _books = Util.getAsHashMap(BookStorageProvider.getDownloadedBooksStorage().getBooks());
        _isInitialized = true;
    }

    public synchronized void add(Book book) {
        if (!_isInitialized) {
            throw new IllegalStateException("Object is not initialized");
        }

        // A duplicate id keeps the existing entry, yet the list is still saved.
        if (!_books.containsKey(book.getId())) {
            _books.put(book.getId(), book);
        }
        BookStorageProvider.getDownloadedBooksStorage().saveBooks(Util.getAsList(_books));
    }

    public synchronized void remove(int bookId) {
        if (!_isInitialized) {
            throw new IllegalStateException("Object is not initialized");
        }

        // Removing an unknown id leaves the map unchanged, but still triggers a save.
        if (_books.containsKey(bookId)) {
            _books.remove(bookId);
        }
        BookStorageProvider.getDownloadedBooksStorage().saveBooks(Util.getAsList(_books));
    }
}
