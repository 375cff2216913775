/*
 * Answers the search view's suggestion query by asking the book storage for matches to the trimmed
 * typed text and turning each match into one row of an in-memory MatrixCursor. Book and author
 * suggestions fill the same six columns differently, so every row array must follow the order of
 * COLUMNS. The writing operations all throw UnsupportedOperationException.
 */
package com.zalmenex.development.audiocite;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.zalmenex.development.audiocite.data.BookStorageProvider;
import com.zalmenex.development.audiocite.ui.MainController;

/**
 * Suggestions for the search view. A book row opens the book's details (ACTION_VIEW with its id as
 * extra data); an author row lists the author's books (INTENT_SEARCH_BY_AUTHOR with the author as
 * query). Read-only.
 */
public class SearchSuggestionsProvider extends ContentProvider {
    /**
     * Each addRow array gives its values in this order: row id, main text, second text, intent
     * action, intent extra data, query.
     */
    private static final String[] COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            SearchManager.SUGGEST_COLUMN_QUERY
    };

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded; nothing is prepared here, and storage is
        // reached on each query.
        return true;
    }

    /**
     * The searchable config passes the typed text as the first selection argument.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // A null or empty argument array counts as no text; trimming turns "  hugo " into "hugo",
        // and whitespace alone gives an empty cursor without touching storage.
        String searchString = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0].trim() : "";
        if (searchString.isEmpty()) {
            return cursor;
        }

        // Row ids count from 0 in every query, in the order storage returns suggestions, so they
        // are unique only within one cursor.
        int id = 0;
        for (SearchSuggestion suggestion : BookStorageProvider.getBookStorage().getSearchSuggestions(searchString)) {
            if (suggestion.isBook()) {
                Book book = suggestion.getBook();
                // The book id travels as a string, so id 42 becomes "42"; the query column stays
                // null because a book row needs none.
                cursor.addRow(new Object[] { id++, book.getTitle(), book.getAuthor(),
                        Intent.ACTION_VIEW, String.valueOf(book.getId()), null });
            } else {
                // No second line; the author's name is both the text shown and the query sent with
                // the author intent. The author id is not put in the row.
                cursor.addRow(new Object[] { id++, suggestion.getAuthor(), null,
                        MainController.INTENT_SEARCH_BY_AUTHOR, null, suggestion.getAuthor() });
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
