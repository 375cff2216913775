/*
 * Exercises downloads with Robolectric from several angles. It starts a download from a book's
 * details page, applies the wifi-only preference against the network type AppHost reports, and
 * uses the downloads screen's cancel, continue and remove controls. It also cancels queued books,
 * stops everything from the notification, rebinds rows in DownloadsListViewAdapter, and checks
 * DownloadUtil's progress arithmetic. Each test launches MainActivity through AppHost and queues
 * work by clicking a book's download button. It then calls AppHost.startServices and polls with
 * idleUntil, since the downloads only move once the test starts the services. Results are read
 * back through the AudioFileCache, DownloadQueue, BookCache and BookStorageProvider singletons.
 */
package com.zalmenex.development.audiocite.ui;

import static com.zalmenex.development.audiocite.AppHost.bookList;
import static com.zalmenex.development.audiocite.AppHost.detailsPage;
import static com.zalmenex.development.audiocite.AppHost.idleUntil;
import static com.zalmenex.development.audiocite.AppHost.openBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalmenex.development.audiocite.AppHost;
import com.zalmenex.development.audiocite.AudioFileCache;
import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.BookCache;
import com.zalmenex.development.audiocite.DownloadQueue;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.data.BookStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * This is book 1's first chapter on the local test server. The cache keys each file by book id
     * plus this URL.
     */
    private static final String BOOK_1_CHAPTER_1 = "http://localhost:8917/files/1/chapitre-1.wav";

    @Test
    public void detailsDownloadFetchesEveryChapterAndNotifies() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        final MainActivity activity = controller.get();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notification channels must exist right after launch, before any download is queued.
        assertNotNull(notifications.getNotificationChannel(MainController.DOWNLOADS_NOTIFICATION_CHANNEL_ID));
        assertNotNull(notifications.getNotificationChannel(MainController.PLAYBACK_NOTIFICATION_CHANNEL_ID));

        final View page = openBook(activity, bookList(activity), "Les Misérables");
        final TextView button = page.findViewById(R.id.book_view_download_button);
        assertEquals(activity.getString(R.string.download), button.getText().toString());
        button.performClick();
        AppHost.idle();
        // The label reads downloading after the click and an idle, but before the services start,
        // so the change comes from queuing alone.
        assertEquals(activity.getString(R.string.downloading), button.getText().toString());
        AppHost.startServices();
        idleUntil("the download", () -> activity.getString(R.string.downloaded).contentEquals(button.getText()));

        // The stored file name joins the book id and the chapter file name with a hash, as in
        // /1#chapitre-1.wav.
        assertTrue(AudioFileCache.getInstance().getAudioFile(1, BOOK_1_CHAPTER_1).endsWith("/1#chapitre-1.wav"));
        assertTrue(AudioFileCache.getInstance().isCached(1, "http://localhost:8917/files/1/chapitre-2.wav"));
        // A finished book is also written to downloaded-books storage; here it is the only and
        // first entry.
        assertEquals(1, BookStorageProvider.getDownloadedBooksStorage().getBooks().get(0).getId());
        // The test reads notification id 18 as the completion notice; its title and text name the
        // finished book.
        Notification done = shadowOf(notifications).getNotification(18);
        assertEquals(activity.getString(R.string.downloaded_notification), shadowOf(done).getContentTitle().toString());
        assertEquals("Les Misérables", shadowOf(done).getContentText().toString());

        // Back from the author's books gives the page a new view, which shows the state too.
        page.findViewById(R.id.book_view_context_menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the books_by_author item, just as a tap on the
        // popup entry would call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.books_by_author));
        bookList(activity);
        activity.onBackPressed();
        TextView shown = detailsPage(activity, "Les Misérables").findViewById(R.id.book_view_download_button);
        // The rebuilt view must read the downloaded state itself rather than rely on the old
        // view's label.
        assertEquals(activity.getString(R.string.downloaded), shown.getText().toString());

        ((NavigationView) activity.findViewById(R.id.nav_drawer_view)).getMenu().performIdentifierAction(R.id.nav_new, 0);
        // The saved content intent of the completion notification is delivered after moving to
        // another drawer screen. It is expected to bring back the book's details page.
        AppHost.deliver(controller, shadowOf(done.contentIntent).getSavedIntent());
        detailsPage(activity, "Les Misérables");
    }

    @Test
    public void wifiOnlyWaitsForWifiAndOffDownloadsOnMobile() throws Exception {
        final MainActivity activity = AppHost.launch().get();
        // The network is reported as mobile while the wifi-only preference is still on, so the
        // download should stop at the preparing notification and cache no chapter.
        AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        final View page = openBook(activity, bookList(activity), "Notre-Dame de Paris");
        page.findViewById(R.id.book_view_download_button).performClick();
        AppHost.startServices();
        idleUntil("the preparing notification", () -> activity.getString(R.string.preparing_download_notification)
                .contentEquals(shadowOf(shadowOf(AppHost.Downloads.get()).getLastForegroundNotification()).getContentTitle()));
        assertFalse(AudioFileCache.getInstance().isCached(2, "http://localhost:8917/files/2/chapitre-1.wav"));

        // Switching to wifi, with no further click, lets the same queued download finish.
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        idleUntil("the download", () -> activity.getString(R.string.downloaded).contentEquals(
                ((TextView) page.findViewById(R.id.book_view_download_button)).getText()));

        AppHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        // commit writes the preference synchronously, so the next download already sees wifi-only
        // turned off while the network is still mobile.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_download_wifi_only", false).commit();
        ((NavigationView) activity.findViewById(R.id.nav_drawer_view)).getMenu().performIdentifierAction(R.id.nav_catalog, 0);
        final View other = openBook(activity, bookList(activity), "Le Horla");
        other.findViewById(R.id.book_view_download_button).performClick();
        // The services are started again, so this second download runs on mobile with the
        // preference off.
        AppHost.startServices();
        idleUntil("the download on mobile", () -> activity.getString(R.string.downloaded).contentEquals(
                ((TextView) other.findViewById(R.id.book_view_download_button)).getText()));
    }

    @Test
    public void downloadsScreenCancelsContinuesAndRemoves() throws Exception {
        final MainActivity activity = AppHost.launch().get();
        openBook(activity, bookList(activity), "Vingt mille lieues sous les mers").findViewById(R.id.book_view_download_button).performClick();
        AppHost.startServices();
        // The row is fetched once, and the same View is read after every step below. The row is
        // therefore expected to update in place rather than be replaced.
        final View row = downloadsScreenRow(activity);

        // The wait needs chapter 1 cached and the cancel button visible, so a later chapter is
        // still in progress when cancel is pressed.
        idleUntil("the second chapter", () -> AudioFileCache.getInstance().isCached(3, chapter(3, 1))
                && row.findViewById(R.id.download_cancel_button).getVisibility() == View.VISIBLE);
        // While the download runs, the row's label shows a size ending in Mo.
        assertTrue(((TextView) row.findViewById(R.id.download_view_download_button)).getText().toString().endsWith("Mo"));
        row.findViewById(R.id.download_cancel_button).performClick();
        AppHost.idle();
        // Right after the click the row shows the pending indicator, because the cancellation
        // takes effect later. Continue appears only then, once book 3 has left the queue.
        assertEquals(View.VISIBLE, row.findViewById(R.id.download_cancel_pending_indicator).getVisibility());
        idleUntil("continue", () -> row.findViewById(R.id.download_continue_button).getVisibility() == View.VISIBLE);
        assertFalse(DownloadQueue.getInstance().isQueued(3));

        row.findViewById(R.id.download_continue_button).performClick();
        // Continue re-queues the book at once, before any service runs, so it is the only queue
        // entry.
        assertEquals(1, DownloadQueue.getInstance().size());
        AppHost.startServices();
        idleUntil("the whole book", () -> row.findViewById(R.id.download_remove_button).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.download_continue_button).getVisibility() == View.GONE);
        // The second chapter being cached shows the download carried on from where it was
        // cancelled, up to the whole book.
        assertTrue(AudioFileCache.getInstance().isCached(3, chapter(3, 2)));

        row.findViewById(R.id.download_remove_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        // The negative button of the removal dialog keeps the cached files and the row.
        assertTrue(AudioFileCache.getInstance().isCached(3, chapter(3, 1)));
        final RecyclerView rows = (RecyclerView) row.getParent();
        // The RecyclerView is reached as the row's parent so its adapter count can be checked
        // after each removal.
        assertEquals(1, rows.getAdapter().getItemCount());

        row.findViewById(R.id.download_remove_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button removes the row and deletes every cached chapter of the book.
        idleUntil("the row removed", () -> rows.getAdapter().getItemCount() == 0);
        assertFalse(AudioFileCache.getInstance().isCached(3, chapter(3, 1)));
        assertNull(AudioFileCache.getInstance().getAudioFile(3, chapter(3, 2)));
    }

    @Test
    public void cancellingAQueuedBookLeavesTheCurrentOneAndTheNotificationStopsAll() throws Exception {
        final MainActivity activity = AppHost.launch().get();
        openBook(activity, bookList(activity), "Vingt mille lieues sous les mers").findViewById(R.id.book_view_download_button).performClick();
        ((NavigationView) activity.findViewById(R.id.nav_drawer_view)).getMenu().performIdentifierAction(R.id.nav_catalog, 0);
        // Book 3 is queued before book 1, so book 3 is the one downloading and book 1 only waits.
        openBook(activity, bookList(activity), "Les Misérables").findViewById(R.id.book_view_download_button).performClick();
        AppHost.startServices();
        // The wait needs book 3 first in the queue, its first chapter at zero cached bytes, and
        // the foreground notification titled downloading. Downloads is checked for null before it
        // is dereferenced.
        idleUntil("the first chapter under way", () -> DownloadQueue.getInstance().isFirstInTheQueue(3)
                && AudioFileCache.getInstance().getFileSize(3, chapter(3, 1)) == 0 && AppHost.Downloads != null
                && activity.getString(R.string.downloading_notification).contentEquals(
                        shadowOf(shadowOf(AppHost.Downloads.get()).getLastForegroundNotification()).getContentTitle()));

        // Cancelling book 1, which is only queued, removes it at once and leaves book 3 queued.
        activity.scheduleDownloadCancellation(BookCache.getInstance().getBook(1));
        assertFalse(DownloadQueue.getInstance().isQueued(1));
        assertTrue(DownloadQueue.getInstance().isQueued(3));

        Notification downloading = shadowOf(AppHost.Downloads.get()).getLastForegroundNotification();
        // The first action on the foreground notification is replayed as a start command to the
        // downloads service. It is expected to stop every download, empty the queue and leave
        // chapter 1 of book 3 uncached.
        AppHost.Downloads.withIntent(shadowOf(downloading.actions[0].actionIntent).getSavedIntent()).startCommand(0, 99);
        idleUntil("every download stopped", () -> DownloadQueue.getInstance().isEmpty());
        assertFalse(AudioFileCache.getInstance().isCached(3, chapter(3, 1)));
    }

    @Test
    public void rowsShowTheirOwnBookWhenReboundAndWhenRemovedInQuickSuccession() throws Exception {
        MainActivity activity = AppHost.launch().get();
        ArrayList<Book> books = new ArrayList<>();
        // Each book gets one 10-byte cached chapter and is added to DownloadedBooks, so the
        // downloads screen later lists two rows.
        for (int id = 1; id <= 2; id++) {
            Book book = new Book(id, "R", "Livre " + id, "Auteur", "http://localhost:8917/covers/" + id + ".png");
            book.setFiles(new String[] { chapter(id, 1) });
            AudioFileCache.getInstance().streamIntoCache(id, chapter(id, 1), new ByteArrayInputStream(new byte[10]), 10, null);
            DownloadedBooks.getInstance().add(book);
            books.add(book);
        }

        // A row recycled in the middle of a chapter and bound to another book.
        DownloadsListViewAdapter adapter = new DownloadsListViewAdapter(books, activity);
        DownloadsListViewAdapter.DownloadViewHolder holder =
                (DownloadsListViewAdapter.DownloadViewHolder) adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        // The holder is bound to book 1 and told 3000000 of 6000000 bytes of a chapter are done.
        // After recycling and rebinding to book 2, the label must show book 2's own size, 1Mo, not
        // book 1's half-finished chapter.
        holder.chapterDownloadProgressUpdated(3000000, 6000000);
        adapter.onViewRecycled(holder);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("1Mo", ((TextView) holder.itemView.findViewById(R.id.download_view_download_button)).getText().toString());
        adapter.onViewRecycled(holder);

        final RecyclerView rows = (RecyclerView) downloadsScreenRow(activity).getParent();
        idleUntil("both rows", () -> rows.getChildCount() == 2);
        // Both rows are removed back to back, each confirmed with the positive button and with no
        // idle in between. Each removal must still reach its own book, so storage ends empty.
        for (int i = 0; i < 2; i++) {
            rows.getChildAt(i).findViewById(R.id.download_remove_button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idleUntil("both rows removed", () -> rows.getAdapter().getItemCount() == 0);
        assertTrue(BookStorageProvider.getDownloadedBooksStorage().getBooks().isEmpty());
    }

    @Test
    public void progressCountsOnlyTheLeadingCachedChapters() throws Exception {
        Book book = new Book(99, "R", "Essai", "Auteur", "http://localhost:8917/covers/1.png");
        book.setFiles(new String[] { chapter(99, 1), chapter(99, 2), chapter(99, 3), chapter(99, 4) });
        AudioFileCache cache = AudioFileCache.getInstance();

        cache.streamIntoCache(99, chapter(99, 3), new java.io.ByteArrayInputStream(new byte[10]), 10, null);
        // Only chapter 3 of 4 is cached, so no leading chapter counts. The expected 13 matches (0
        // + 50/100) / 4 = 12.5 percent rounded up.
        assertEquals(13, com.zalmenex.development.audiocite.DownloadUtil.getCurrentDownloadProgress(book, 50, 100));
        cache.streamIntoCache(99, chapter(99, 1), new java.io.ByteArrayInputStream(new byte[10]), 10, null);
        // With chapter 1 cached too, one leading chapter counts. The expected 38 matches (1 +
        // 50/100) / 4 = 37.5 percent rounded up, and chapter 3 still adds nothing.
        assertEquals(38, com.zalmenex.development.audiocite.DownloadUtil.getCurrentDownloadProgress(book, 50, 100));
        // The downloaded size counts every cached file, leading or not: 10 + 10 bytes.
        assertEquals(20, com.zalmenex.development.audiocite.DownloadUtil.getDownloadedFilesSize(book));
    }

    /**
     * Builds a chapter URL on the local test server; for example, chapter(3, 1) ends in
     * /files/3/chapitre-1.wav.
     */
    private static String chapter(int bookId, int number) {
        return "http://localhost:8917/files/" + bookId + "/chapitre-" + number + ".wav";
    }

    /**
     * Opens the downloads screen from the drawer and gives its first row.
     */
    private static View downloadsScreenRow(MainActivity activity) {
        ((NavigationView) activity.findViewById(R.id.nav_drawer_view)).getMenu().performIdentifierAction(R.id.nav_downloads, 0);
        // Choosing nav_downloads only records a started intent. That intent is turned into a real
        // OverlappingActivity here so the downloads screen is built and laid out.
        final OverlappingActivity downloads = Robolectric.buildActivity(OverlappingActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idleUntil("a download row", () -> ((RecyclerView) downloads.findViewById(R.id.downloads_view)).getChildCount() > 0);
        return ((RecyclerView) downloads.findViewById(R.id.downloads_view)).getChildAt(0);
    }
}
