/*
 * Drives one download of a book through the UI while AppHost.Primary is stopped, and checks what
 * the app shows once the download has failed. It expects a failure notification naming the book,
 * an empty DownloadQueue, and a book page whose button reads the plain download label again.
 */
package com.zalmenex.development.audiocite.ui;

import static com.zalmenex.development.audiocite.AppHost.bookList;
import static com.zalmenex.development.audiocite.AppHost.idleUntil;
import static com.zalmenex.development.audiocite.AppHost.openBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.zalmenex.development.audiocite.AppHost;
import com.zalmenex.development.audiocite.DownloadQueue;
import com.zalmenex.development.audiocite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest {

    @Test
    public void chapterFailingThreeTimesGivesUpTheBook() throws Exception {
        final MainActivity activity = AppHost.launch().get();
        final TextView button = openBook(activity, bookList(activity), "Les Misérables").findViewById(R.id.book_view_download_button);

        // Primary is stopped before the click and the services are started only after it, so the
        // queued download meets the stopped state from its first attempt.
        AppHost.Primary.stop();
        button.performClick();
        AppHost.startServices();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test reads notification id 19 as the failure notice. Polling for it keeps the
        // assertions below from running before that notice is posted.
        idleUntil("the failure", () -> shadowOf(notifications).getNotification(19) != null);

        Notification failed = shadowOf(notifications).getNotification(19);
        assertEquals(activity.getString(R.string.download_failed_notification), shadowOf(failed).getContentTitle().toString());
        assertEquals("Les Misérables", shadowOf(failed).getContentText().toString());
        // After giving up on the book, nothing is left queued.
        assertTrue(DownloadQueue.getInstance().isEmpty());
        // The button goes back to the download label instead of staying on downloading, so the
        // book can be queued again.
        idleUntil("the download button", () -> activity.getString(R.string.download).contentEquals(button.getText()));
    }
}
