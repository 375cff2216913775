/*
 * Checks the favorites flow through MainActivity's options menu. A book marked favorite is stored
 * in my-books storage and listed on the mybooks tab of a newly launched activity, and unfavoriting
 * removes it from memory, the menu and storage. A second test checks the text shown when no book
 * is kept. The visibility of action_favorite and action_unfavorite shows each state change.
 */
package com.zalmenex.development.audiocite.ui;

import static com.zalmenex.development.audiocite.AppHost.bookList;
import static com.zalmenex.development.audiocite.AppHost.idleUntil;
import static com.zalmenex.development.audiocite.AppHost.openBook;
import static com.zalmenex.development.audiocite.AppHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.zalmenex.development.audiocite.AppHost;
import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.BookCache;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.data.BookStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void favoriteIsListedKeptAcrossStartsAndRemoved() throws Exception {
        final MainActivity activity = AppHost.launch().get();
        openBook(activity, bookList(activity), "Le Horla");
        final Menu menu = AppHost.menu(activity);
        assertTrue(menu.findItem(R.id.action_favorite).isVisible());

        // The cached book is not loaded: its details are fetched before it is kept.
        BookCache.getInstance().updateBook(new Book(5));
        // The bare Book(5) in the cache has no reader or files, so keeping it requires its details
        // to be fetched first.
        menu.performIdentifierAction(R.id.action_favorite, 0);
        idleUntil("the unfavorite action", () -> AppHost.menu(activity).findItem(R.id.action_unfavorite).isVisible());
        assertFalse(menu.findItem(R.id.action_favorite).isVisible());
        Book kept = BookStorageProvider.getMyBooksStorage().getBooks().get(0);
        // The kept copy carries the reader and the files, which the bare cached entry lacked.
        assertEquals("Paul Durand", kept.getReader());
        assertNotNull(kept.getFiles());

        // A second launch reads favorites back from storage, so the mybooks tab, at index 2, lists
        // only Le Horla.
        final MainActivity restarted = AppHost.launch().get();
        final View myBooks = AppHost.tab(restarted, 2, "mybooks");
        assertEquals(Arrays.asList("Le Horla"), titles(bookList(myBooks)));

        AppHost.openBook(restarted, bookList(myBooks), "Le Horla");
        AppHost.menu(restarted).performIdentifierAction(R.id.action_unfavorite, 0);
        AppHost.idle();
        // Unfavoriting updates the in-memory MyBooks, the menu and storage together.
        assertFalse(MyBooks.getInstance().contains(5));
        assertTrue(AppHost.menu(restarted).findItem(R.id.action_favorite).isVisible());
        assertEquals(0, BookStorageProvider.getMyBooksStorage().getBooks().size());
    }

    @Test
    public void emptyMyBooksShowsEmptyText() throws Exception {
        final MainActivity activity = AppHost.launch().get();
        View myBooks = AppHost.tab(activity, 2, "mybooks");
        assertEquals(0, bookList(myBooks).getAdapter().getItemCount());
        // With no kept book, the empty view is visible and shows the list's empty text.
        assertEquals(View.VISIBLE, myBooks.findViewById(R.id.books_view_empty_view).getVisibility());
        assertEquals(activity.getString(R.string.book_list_empty_text),
                ((TextView) myBooks.findViewById(R.id.books_view_empty_view)).getText().toString());
    }
}
