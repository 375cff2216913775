/*
 * Exercises the app without a network. Books saved beforehand in the my-books and downloaded-books
 * storages are the only source for search, genre lists and details, while the new, author and
 * featured lists come back empty. The first test walks one activity through these screens in turn.
 * The second counts offline-mode toasts across network changes, calling the BookStorage from
 * BookStorageProvider directly. The helpers build fully loaded books and save one per storage
 * call.
 */
package com.zalmenex.development.audiocite.data;

import static com.zalmenex.development.audiocite.AppHost.bookList;
import static com.zalmenex.development.audiocite.AppHost.openBook;
import static com.zalmenex.development.audiocite.AppHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalmenex.development.audiocite.AppHost;
import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.BookCache;
import com.zalmenex.development.audiocite.OnSuccess;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Test
    public void offlineListsAndDetailsComeFromStoredBooks() throws Exception {
        // One book goes into each storage before launch, so the search below, which finds book 1,
        // and the genre list, which finds book 4, show that both storages are read.
        store(BookStorageProvider.getMyBooksStorage(), book(1, "R", "Les Misérables", "Victor Hugo"));
        store(BookStorageProvider.getDownloadedBooksStorage(), book(4, "SF", "De la Terre à la Lune", "Jules Verne"));
        ActivityController<MainActivity> controller = AppHost.launch();
        // The network is switched after launch, so every navigation below runs in that state.
        AppHost.setNetwork(-1);
        MainActivity activity = controller.get();

        ((NavigationView) activity.findViewById(R.id.nav_drawer_view)).getMenu().performIdentifierAction(R.id.nav_new, 0);
        // New books have no stored source, so the list is empty. It shows the no-connection text
        // rather than the plain empty text, and the offline-mode toast is raised.
        assertEquals(0, bookList(activity).getAdapter().getItemCount());
        assertTrue(AppHost.shows(activity, activity.getString(R.string.book_list_empty_text_no_connection)));
        assertEquals(activity.getString(R.string.offline_mode), ShadowToast.getTextOfLatestToast());

        NavigationView nav = activity.findViewById(R.id.nav_drawer_view);
        nav.getMenu().performIdentifierAction(R.id.nav_catalog, 0);
        // The search arrives as an ACTION_SEARCH intent, and "HUGO" finds the stored book through
        // its author, so offline search also ignores case.
        AppHost.deliver(controller, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "HUGO"));
        assertEquals(Arrays.asList("Les Misérables"), titles(bookList(activity)));
        View page = openBook(activity, bookList(activity), "Les Misérables");
        assertEquals("Claire Martin", ((TextView) page.findViewById(R.id.book_view_reader)).getText().toString());
        // The stored copy was saved with its details and marked loaded, so the details page fills
        // in with no network, reader included.
        assertTrue(BookCache.getInstance().getBook(1).getIsLoaded());
        page.findViewById(R.id.book_view_context_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.books_by_author));
        AppHost.idle();
        // A books-by-author list is not served from storage: it stays empty with the no-connection
        // text even though the author's book is stored.
        assertEquals(0, bookList(activity).getAdapter().getItemCount());
        assertTrue(AppHost.shows(activity, activity.getString(R.string.book_list_empty_text_no_connection)));

        nav.getMenu().performIdentifierAction(R.id.nav_catalog, 0);
        // Genre lists are served from storage: genre "SF" gives only the downloaded Verne book.
        activity.navigateToBooksInGenre("SF");
        AppHost.idle();
        assertEquals(Arrays.asList("De la Terre à la Lune"), titles(bookList(activity)));

        // Offline search suggestions are empty, even for a prefix of the stored author's first
        // name.
        assertTrue(BookStorageProvider.getBookStorage().getSearchSuggestions("vi").isEmpty());
        // A one-element array lets the lambda record the failure, since captured locals must be
        // effectively final.
        final Exception[] failure = new Exception[1];
        // Id 5 is in neither storage, so the details request fails through the error callback with
        // NoSuchElementException.
        BookStorageProvider.getBookStorage().getBookDetails(5, book -> { }, ex -> failure[0] = ex);
        AppHost.idleUntil("the details error", () -> failure[0] != null);
        assertTrue(failure[0] instanceof java.util.NoSuchElementException);

        nav.getMenu().performIdentifierAction(R.id.nav_catalog, 0);
        AppHost.idle();
        // Tab 0, the featured tab, has no stored source either: its list is empty and its empty
        // view is visible.
        View featured = AppHost.tab(activity, 0, "featured");
        assertEquals(0, bookList(featured).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, featured.findViewById(R.id.books_view_empty_view).getVisibility());
    }

    @Test
    public void offlineToastShowsOncePerOfflineStretch() throws Exception {
        // The app is launched only so that the storages and toasts are set up; the test then calls
        // the storage directly.
        AppHost.launch();
        BookStorage storage = BookStorageProvider.getBookStorage();
        final int[] results = new int[1];
        // Counts successful list deliveries so that the waits below know when every request has
        // finished. Failures are ignored.
        OnSuccess<ArrayList<Book>> count = books -> results[0]++;

        AppHost.setNetwork(-1);
        storage.retrieveNewBooks(count, ex -> { });
        storage.retrieveFeaturedBooks(count, ex -> { });
        AppHost.idleUntil("both lists", () -> results[0] == 2);
        // Two list requests in one offline stretch give a single toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // Going online and then offline again starts a new stretch, so the next offline request
        // shows exactly one more toast, making two.
        AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        storage.retrieveNewBooks(count, ex -> { });
        AppHost.setNetwork(-1);
        storage.retrieveNewBooks(count, ex -> { });
        AppHost.idleUntil("both lists", () -> results[0] == 4);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.offline_mode), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a book with every detail field set and marked loaded, so a stored copy can fill the
     * details page by itself. The cover and file URLs are built from the id, so book 1's first
     * file is "chapitre-1.wav" under "/files/1/".
     */
    private static Book book(int id, String genre, String title, String author) {
        Book book = new Book(id, genre, title, author, "http://localhost:8917/covers/" + id + ".png");
        book.setReader("Claire Martin");
        book.setDuration("1h");
        book.setRegisteredBy("Association des lecteurs");
        book.setDescription("Description");
        book.setDescriptionEx("Suite");
        book.setLicense("Domaine public");
        book.setTags(new String[] { "classique" });
        book.setFiles(new String[] { "http://localhost:8917/files/" + id + "/chapitre-1.wav" });
        book.setIsLoaded(true);
        return book;
    }

    /**
     * Wraps the single book in a list because saveBooks takes a list.
     */
    private static void store(BookFileStorage storage, Book book) {
        ArrayList<Book> books = new ArrayList<>();
        books.add(book);
        storage.saveBooks(books);
    }
}
