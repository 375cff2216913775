/*
 * Tests how MainActivity answers intents. It covers search suggestion rows from the suggestions
 * content provider and the intents they carry, links to audiocite.net book pages, and the intent
 * that opens the downloads screen. Each test launches through AppHost and passes intents to the
 * running activity with AppHost.deliver. It then checks the visible list or page, the back stack,
 * or the next started activity.
 */
package com.zalmenex.development.audiocite.ui;

import static com.zalmenex.development.audiocite.AppHost.bookList;
import static com.zalmenex.development.audiocite.AppHost.detailsPage;
import static com.zalmenex.development.audiocite.AppHost.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;

import com.zalmenex.development.audiocite.AppHost;
import com.zalmenex.development.audiocite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

    @Test
    public void suggestionsGiveBookAndAuthorRowsThatOpenTheirScreens() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();

        // The selection " ?" with argument vi queries suggestions; the expected rows are one book,
        // then one author.
        Cursor cursor = activity.getContentResolver().query(
                Uri.parse("content://com.zalmenex.development.audiocite.suggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[] { "vi" }, null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Vingt mille lieues sous les mers", column(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
        assertEquals(Intent.ACTION_VIEW, column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
        // The book row carries the book id as intent extra data, which is reused below to open
        // that book.
        String bookId = column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
        cursor.moveToNext();
        assertEquals(MainController.INTENT_SEARCH_BY_AUTHOR, column(cursor, SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
        String author = column(cursor, SearchManager.SUGGEST_COLUMN_QUERY);
        assertEquals("Victor Hugo", author);

        // Delivering the author-search intent lists the author's two books and also fills the
        // search view's query with the author.
        AppHost.deliver(controller, new Intent(MainController.INTENT_SEARCH_BY_AUTHOR).putExtra(SearchManager.QUERY, author));
        assertEquals(Arrays.asList("Les Misérables", "Notre-Dame de Paris"), titles(bookList(activity)));
        AppHost.idle();
        assertEquals(author, ((SearchView) AppHost.menu(activity).findItem(R.id.action_search).getActionView()).getQuery().toString());

        // An ACTION_VIEW intent carrying the book id under EXTRA_DATA_KEY opens that book's
        // details page.
        AppHost.deliver(controller, new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, bookId));
        detailsPage(activity, "Vingt mille lieues sous les mers");
    }

    @Test
    public void appLinkOpensTheBookAndOtherLinksChangeNothing() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        MainActivity activity = controller.get();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.audiocite.net/livre-direct/5.html"));
        List<ResolveInfo> handlers = activity.getPackageManager().queryIntentActivities(link, 0);
        // The package manager resolves book links to MainActivity first.
        assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);

        Fragment before = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        AppHost.deliver(controller, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.audiocite.net/livre-direct/auteurs.html")));
        // A link that is not a book page leaves the same fragment in place and the back stack
        // empty.
        assertSame(before, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        AppHost.deliver(controller, link);
        detailsPage(activity, "Le Horla");
        // Opening a book from a link pushes a single BOOK_DETAILS entry.
        assertEquals(Arrays.asList("BOOK_DETAILS"), BrowsingTest.backStack(activity));
    }

    @Test
    public void downloadsIntentOpensTheDownloadsScreen() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();

        AppHost.deliver(controller, new Intent(MainController.INTENT_VIEW_DOWNLOADS));
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        // The downloads screen lives in OverlappingActivity, and the fragment extra selects the
        // downloads fragment.
        assertEquals(OverlappingActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(MainController.OVERLAPPING_ACTIVITY_FRAGMENT_DOWNLOADS.equals(
                started.getStringExtra(MainController.OVERLAPPING_ACTIVITY_FRAGMENT)));
    }

    /**
     * Reads a string column by name; getColumnIndexOrThrow throws if the cursor lacks that column.
     */
    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }
}
