/*
 * Walks the browsing screens against the served catalog: the featured tab on launch, drawer
 * navigation, search, the details pager with its favorite action, similar-book lists from the
 * details context menu, and sharing. Lists are read through AppHost.bookList and titles. Covers,
 * lists and favorites that arrive asynchronously are awaited with idleUntil rather than asserted
 * at once.
 */
package com.zalmenex.development.audiocite.ui;

import static com.zalmenex.development.audiocite.AppHost.bookList;
import static com.zalmenex.development.audiocite.AppHost.detailsPage;
import static com.zalmenex.development.audiocite.AppHost.idleUntil;
import static com.zalmenex.development.audiocite.AppHost.openBook;
import static com.zalmenex.development.audiocite.AppHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalmenex.development.audiocite.AppHost;
import com.zalmenex.development.audiocite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    @Test
    public void featuredTabListsFeaturedBooksWithCovers() throws Exception {
        MainActivity activity = AppHost.launch().get();
        final RecyclerView list = bookList(activity);

        // The featured tab lists 7 books, starting with the two by Victor Hugo.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Les Misérables", "Notre-Dame de Paris"), titles(list).subList(0, 2));
        assertEquals("Victor Hugo", ((TextView) list.getChildAt(0).findViewById(R.id.book_author)).getText().toString());
        // The cover becomes a BitmapDrawable only after its image loads, so it is awaited.
        idleUntil("a cover", () -> ((ImageView) list.getChildAt(0).findViewById(R.id.book_artwork)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void drawerOpensNewBooksThenCatalogWithEmptyBackStack() throws Exception {
        MainActivity activity = AppHost.launch().get();
        NavigationView nav = activity.findViewById(R.id.nav_drawer_view);

        nav.getMenu().performIdentifierAction(R.id.nav_new, 0);
        RecyclerView list = bookList(activity);
        // New books list three titles, and the activity title switches to the new-books label.
        assertEquals(Arrays.asList("Notre-Dame de Paris", "De la Terre à la Lune", "Le Petit Chaperon rouge"), titles(list));
        assertEquals(activity.getString(R.string.new_books_menu_item), activity.getTitle().toString());

        nav.getMenu().performIdentifierAction(R.id.nav_catalog, 0);
        // Going to the catalog brings back the tabbed main screen with an empty back stack and the
        // app name as title, so the new-books screen is not left beneath it.
        idleUntil("the main screen", () -> activity.findViewById(R.id.tabs) != null);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void searchListsMatchesAndShowsQuery() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();

        // The lower-case "lune" matches the title word "Lune", and the search view keeps showing
        // the query.
        search(controller, "lune");
        assertEquals(Arrays.asList("De la Terre à la Lune"), titles(bookList(activity)));
        SearchView searchView = (SearchView) AppHost.menu(activity).findItem(R.id.action_search).getActionView();
        assertEquals("lune", searchView.getQuery().toString());

        // A query that matches nothing gives an empty list with the plain empty text, not the
        // no-connection text.
        search(controller, "introuvable");
        RecyclerView empty = bookList(activity);
        assertEquals(0, empty.getAdapter().getItemCount());
        assertTrue(AppHost.shows(activity, activity.getString(R.string.book_list_empty_text)));
    }

    @Test
    public void detailsShowTheBookAndSwipeFollowsThePage() throws Exception {
        MainActivity activity = AppHost.launch().get();
        final View page = openBook(activity, bookList(activity), "Les Misérables");

        // Each detail field of the opened book is shown as served, including both description
        // parts and the license.
        assertEquals("Victor Hugo", text(page, R.id.book_view_author));
        assertEquals("2h10", text(page, R.id.book_view_duration));
        assertEquals("Claire Martin", text(page, R.id.book_view_reader));
        assertEquals("Association des lecteurs", text(page, R.id.book_view_registeredby));
        assertEquals("Jean Valjean, ancien forçat, cherche la rédemption.", text(page, R.id.book_view_description));
        assertEquals("Premier tome de la grande fresque sociale.", text(page, R.id.book_view_description_ex));
        assertEquals("Domaine public", text(page, R.id.book_view_license));
        idleUntil("the cover", () -> ((ImageView) page.findViewById(R.id.book_view_artwork)).getDrawable() instanceof BitmapDrawable);

        ((ViewPager) activity.findViewById(R.id.book_view_pager)).setCurrentItem(1);
        detailsPage(activity, "Notre-Dame de Paris");
        AppHost.menu(activity).performIdentifierAction(R.id.action_favorite, 0);
        idleUntil("the favorite", () -> MyBooks.getInstance().contains(2));
        assertTrue(!MyBooks.getInstance().contains(1));
    }

    @Test
    public void sameAuthorThenSameReaderKeepsOneSimilarLevel() throws Exception {
        MainActivity activity = AppHost.launch().get();
        View page = openBook(activity, bookList(activity), "Les Misérables");

        // The author's books list Hugo's two books and put his name in the title bar.
        popupItem(activity, page, R.id.books_by_author);
        RecyclerView list = bookList(activity);
        assertEquals(Arrays.asList("Les Misérables", "Notre-Dame de Paris"), titles(list));
        assertEquals("Victor Hugo", activity.getTitle().toString());

        // Asking for the reader's books from a book inside the similar list replaces that list
        // rather than stacking another. The back stack holds one BOOK_DETAILS entry and one
        // SIMILAR_BOOKS entry.
        page = openBook(activity, list, "Notre-Dame de Paris");
        popupItem(activity, page, R.id.books_by_reader);
        list = bookList(activity);
        idleUntil("the reader's books", () -> titles(bookList(activity)).contains("Le Horla"));
        assertEquals("Paul Durand", activity.getTitle().toString());
        assertEquals(Arrays.asList("BOOK_DETAILS", "SIMILAR_BOOKS"), backStack(activity));
    }

    @Test
    public void shareSendsTheBookLink() throws Exception {
        MainActivity activity = AppHost.launch().get();
        View page = openBook(activity, bookList(activity), "Le Horla");

        // Share starts an ACTION_SEND intent: its text is the book's link built from id 5, and its
        // subject is "author - title".
        page.findViewById(R.id.book_view_share).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("https://www.audiocite.net/livre-direct/5.html", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Guy de Maupassant - Le Horla", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Delivers the query to the running activity as a new ACTION_SEARCH intent, as the search
     * widget would.
     */
    static void search(ActivityController<MainActivity> controller, String query) {
        AppHost.deliver(controller, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /**
     * Collects back-stack entry names from the bottom up; index 0 is the oldest entry.
     */
    static java.util.List<String> backStack(MainActivity activity) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < activity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
            names.add(activity.getSupportFragmentManager().getBackStackEntryAt(i).getName());
        }
        return names;
    }

    /**
     * Opens the details context menu and fires the chosen item through the popup's click listener,
     * then idles so that the navigation it starts completes. The assertion fails if no popup was
     * shown.
     */
    private static void popupItem(MainActivity activity, View page, int itemId) {
        page.findViewById(R.id.book_view_context_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        AppHost.idle();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
