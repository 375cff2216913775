/*
 * Keeps the user's book collection in a process-wide singleton. initialize loads the stored books
 * into a map keyed by book id, and add and remove update that map and then write the whole
 * collection back to storage. contains, add, remove, isEmpty and the retrieve worker all hold the
 * instance lock, and all of them throw IllegalStateException until initialize has run. retrieve
 * hands the list out through an AsyncWorkerTask.
 */
package com.zalmenex.development.audiocite.ui;

import com.zalmenex.development.audiocite.AsyncWorkerTask;
import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.OnError;
import com.zalmenex.development.audiocite.OnSuccess;
import com.zalmenex.development.audiocite.Util;
import com.zalmenex.development.audiocite.data.BookStorageProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class MyBooks {
    private static final MyBooks Instance = new MyBooks();

    private boolean _isInitialized;
    private HashMap<Integer,Book> _books = new HashMap<>();

    private MyBooks() {
    }

    public static MyBooks getInstance() {
        return Instance;
    }

    public synchronized void initialize() {
        // Replaces the map wholesale, so calling it again reloads the collection from storage.
        _books = Util.getAsHashMap(BookStorageProvider.getMyBooksStorage().getBooks());
        _isInitialized = true;
    }

    public synchronized boolean contains(int bookId) {
        if(!_isInitialized) throw new IllegalStateException("Object is not initialized");
        return _books.containsKey(bookId);
    }

    public synchronized void add(Book book) {
        if(!_isInitialized) throw new IllegalStateException("Object is not initialized");
        // A book whose id is already present is not replaced, so the first stored object is kept.
        // Storage is rewritten even when nothing changed.
        if(!_books.containsKey(book.getId())) {
            _books.put(book.getId(), book);
        }
        BookStorageProvider.getMyBooksStorage().saveBooks(Util.getAsList(_books));
    }

    public synchronized void remove(int bookId) {
        if(!_isInitialized) throw new IllegalStateException("Object is not initialized");
        if(_books.containsKey(bookId)) {
            _books.remove(bookId);
        }
        BookStorageProvider.getMyBooksStorage().saveBooks(Util.getAsList(_books));
    }

    public synchronized boolean isEmpty() {
        if(!_isInitialized) throw new IllegalStateException("Object is not initialized");
        return _books.isEmpty();
    }

    public void retrieve(OnSuccess<ArrayList<Book>> onSuccess, OnError onError) {
        AsyncWorkerTask.Worker<ArrayList<Book>> getResult = new AsyncWorkerTask.Worker<ArrayList<Book>>() {
            @Override
            public ArrayList<Book> getResult() {
                // Locks the same monitor as the synchronized methods, so the list is built from a
                // map that no other call is changing at that moment.
                synchronized(MyBooks.this) {
                    if(!_isInitialized) throw new IllegalStateException("Object is not initialized");
                    return Util.getAsList(_books);
                }
            }
        };
        new AsyncWorkerTask<>(getResult, onSuccess, onError).execute();
    }
}
