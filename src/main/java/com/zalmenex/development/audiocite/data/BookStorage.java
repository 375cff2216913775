/*
 * Contract for where book data comes from: the retrieve and details methods return nothing and
 * report through OnSuccess or OnError, while getSearchSuggestions returns its list directly to the
 * caller.
 */
package com.zalmenex.development.audiocite.data;

import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.OnError;
import com.zalmenex.development.audiocite.OnSuccess;
import com.zalmenex.development.audiocite.SearchSuggestion;

import java.util.ArrayList;

public interface BookStorage {
    /**
     * In BookOnlineStorage a non-null searchString takes precedence, and genre is then ignored.
     */
    void retrieveBooks(String searchString, String genre, OnSuccess<ArrayList<Book>> onSuccess, OnError onError);

    void retrieveBooksByAuthor(String author, OnSuccess<ArrayList<Book>> onSuccess, OnError onError);

    void retrieveBooksByReader(String reader, OnSuccess<ArrayList<Book>> onSuccess, OnError onError);

    void retrieveFeaturedBooks(OnSuccess<ArrayList<Book>> onSuccess, OnError onError);

    void retrieveNewBooks(OnSuccess<ArrayList<Book>> onSuccess, OnError onError);

    void getBookDetails(int bookId, OnSuccess<Book> onSuccess, OnError onError);

    ArrayList<SearchSuggestion> getSearchSuggestions(String searchString);
}
