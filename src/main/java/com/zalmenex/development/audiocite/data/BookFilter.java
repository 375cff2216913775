package com.zalmenex.development.audiocite.data;

import com.zalmenex.development.audiocite.Book;

import java.util.Locale;

/**
 * Picks books as the catalog does: a non-null search string, found in the title or the author
 * whatever the case, wins over the genre; with neither, every book is included.
 */
public class BookFilter {
    private final String _searchString;
    private final String _genreId;

    public BookFilter(String searchString, String genreId) {
        _searchString = searchString == null ? null : searchString.toLowerCase(Locale.FRENCH);
        _genreId = genreId;
    }

    public boolean toBeIncluded(Book book) {
        if (_searchString != null) {
            return contains(book.getTitle()) || contains(book.getAuthor());
        }
        if (_genreId != null) {
            return _genreId.equals(book.getGenreId());
        }
        return true;
    }

    private boolean contains(String text) {
        return text != null && text.toLowerCase(Locale.FRENCH).contains(_searchString);
    }
}
