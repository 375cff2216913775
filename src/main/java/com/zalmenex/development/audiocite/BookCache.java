/*
 * Maps book ids to shared Book objects in memory, so every caller asking for the same id gets the
 * same instance. The map is not synchronized.
 */
package com.zalmenex.development.audiocite;

import java.util.HashMap;

public final class BookCache {
    public static BookCache getInstance() {
        return Instance;
    }

    private BookCache() {}

    /**
     * The first request for an id stores a stub Book(id) and returns it; later requests return
     * that stored object.
     */
    public Book getBook(int id) {
        if (_books.containsKey(id)) {
            return _books.get(id);
        }
        else {
            Book book = new Book(id);
            _books.put(id, book);
            return book;
        }
    }

    /**
     * Replaces the entry, so objects handed out earlier for that id are no longer the stored one.
     */
    public void updateBook(Book book) {
        _books.put(book.getId(), book);
    }

    private static final BookCache Instance = new BookCache();
    private final HashMap<Integer, Book> _books = new HashMap<Integer, Book>();
}
