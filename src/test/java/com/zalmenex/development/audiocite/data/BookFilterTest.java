/*
 * Checks how BookFilter decides whether a book is included, given an optional search string and an
 * optional genre, using one fixed book: genre "R", by Victor Hugo.
 */
package com.zalmenex.development.audiocite.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalmenex.development.audiocite.Book;

import org.junit.Test;

public class BookFilterTest {
    private final Book _book = new Book(1, "R", "Les Misérables", "Victor Hugo", "http://localhost/1.png");

    @Test
    public void searchStringInTitleOrAuthorWinsOverGenre() {
        // A search string that matches the title or author includes the book even when the genre
        // ("SF") differs. Matching ignores case, so "MISÉR" and "hugo" both match.
        assertTrue(new BookFilter("MISÉR", "SF").toBeIncluded(_book));
        assertTrue(new BookFilter("hugo", null).toBeIncluded(_book));
        assertFalse(new BookFilter("verne", "R").toBeIncluded(_book));
    }

    @Test
    public void genreAloneFiltersAndNothingIncludesAll() {
        // With no search string the genre alone decides, and with neither given every book is
        // included.
        assertTrue(new BookFilter(null, "R").toBeIncluded(_book));
        assertFalse(new BookFilter(null, "SF").toBeIncluded(_book));
        assertTrue(new BookFilter(null, null).toBeIncluded(_book));
    }
}
