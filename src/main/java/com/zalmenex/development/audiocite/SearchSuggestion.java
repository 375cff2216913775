package com.zalmenex.development.audiocite;

/**
 * One suggestion for the search view: either a book or an author.
 */
public class SearchSuggestion {
    private final Book _book;
    private final String _author;
    private final String _authorId;

    public SearchSuggestion(Book book) {
        if (book == null) throw new IllegalArgumentException("book");

        _book = book;
        _author = null;
        _authorId = null;
    }

    public SearchSuggestion(String author, String authorId) {
        if (author == null) throw new IllegalArgumentException("author");

        _book = null;
        _author = author;
        _authorId = authorId;
    }

    public boolean isBook() {
        return _book != null;
    }

    /**
     * Null for an author suggestion.
     */
    public Book getBook() {
        return _book;
    }

    /**
     * Null for a book suggestion.
     */
    public String getAuthor() {
        return _author;
    }
}
