/*
 * Tests the in-app feedback card. It checks where the card is placed in the featured and genre
 * lists once enough usage points are stored, and what two yes or two no answers record and start.
 * It also checks when FeedbackController decides to ask. Each test saves FeedbackData through
 * BookStorageProvider before launching, and a step before each test clears the controller's
 * in-memory copy so the saved data is read.
 */
package com.zalmenex.development.audiocite.ui;

import static com.zalmenex.development.audiocite.AppHost.bookList;
import static com.zalmenex.development.audiocite.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalmenex.development.audiocite.AppHost;
import com.zalmenex.development.audiocite.FeedbackData;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.data.BookStorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Each test is a new process for the usage points, which the controller keeps in memory.
     */
    @Before
    public void newProcess() throws Exception {
        // The private _feedbackData field is set to null on the singleton so the next read goes to
        // storage. If the field is renamed, getDeclaredField throws and every test fails here.
        Field data = FeedbackController.class.getDeclaredField("_feedbackData");
        data.setAccessible(true);
        data.set(FeedbackController.getInstance(), null);
    }

    @Test
    public void cardShowsInListsAndYesYesOpensTheStorePage() throws Exception {
        // 301 points with no feedback given is enough for the card to appear; the threshold test
        // shows 300 is not.
        BookStorageProvider.getFeedbackDataStorage().saveFeedbackData(new FeedbackData(301, false));
        MainActivity activity = AppHost.launch().get();

        RecyclerView featured = bookList(activity);
        // The card adds one item: 7 books plus the card make 8. The card sits at position 6 and
        // spans 2 columns, and the next book moves to position 7.
        assertEquals(8, featured.getAdapter().getItemCount());
        assertTrue(featured.getChildAt(6) instanceof FeedbackView);
        assertEquals(2, ((GridLayoutManager) featured.getLayoutManager()).getSpanSizeLookup().getSpanSize(6));
        assertEquals("Les Contes du lundi", ((android.widget.TextView) featured.getChildAt(7).findViewById(R.id.book_title)).getText().toString());

        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        idleUntil("genres", () -> activity.findViewById(R.id.genres_view) != null
                && ((RecyclerView) activity.findViewById(R.id.genres_view)).getChildCount() > 3);
        RecyclerView genres = activity.findViewById(R.id.genres_view);
        // In the genre list the card sits at position 3 and pushes Science-fiction to position 4;
        // the count of 17 includes the card.
        assertEquals(17, genres.getAdapter().getItemCount());
        assertTrue(genres.getChildAt(3) instanceof FeedbackView);
        assertEquals("Science-fiction", ((android.widget.TextView) genres.getChildAt(4).findViewById(R.id.genre_title)).getText().toString());

        View card = featured.getChildAt(6);
        card.findViewById(R.id.feedback_yes_button).performClick();
        // Two yes answers record feedback as given, restart MainActivity, open the store page and
        // finish this activity.
        card.findViewById(R.id.feedback_yes_button).performClick();
        assertTrue(BookStorageProvider.getFeedbackDataStorage().getFeedbackData().getWasFeedbackGiven());
        // Started intents are read in order: the MainActivity restart first, then the store view
        // intent.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.zalmenex.development.audiocite", store.getDataString());
        assertTrue(activity.isFinishing());

        // Once feedback is given, a new launch lists the 7 books without the card.
        assertEquals(7, bookList(AppHost.launch().get()).getAdapter().getItemCount());
    }

    @Test
    public void noNoRestartsWithoutTheStore() throws Exception {
        BookStorageProvider.getFeedbackDataStorage().saveFeedbackData(new FeedbackData(400, false));
        MainActivity activity = AppHost.launch().get();

        View card = bookList(activity).getChildAt(6);
        card.findViewById(R.id.feedback_no_button).performClick();
        // Two no answers also record feedback as given but start only the MainActivity restart;
        // the next read of started intents is null.
        card.findViewById(R.id.feedback_no_button).performClick();
        assertTrue(BookStorageProvider.getFeedbackDataStorage().getFeedbackData().getWasFeedbackGiven());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void askingNeedsMoreThanThresholdPointsAndNetwork() throws Exception {
        // A file cut short, as by an interrupted write, reads as no points yet.
        try (java.io.FileOutputStream damaged = RuntimeEnvironment.getApplication().openFileOutput("feedbackdata1.0.json", 0)) {
            // The JSON lacks its closing brace.
            damaged.write("{\"usagePoints\":3".getBytes("UTF-8"));
        }
        // The truncated file reads as 0 points instead of failing.
        assertEquals(0, BookStorageProvider.getFeedbackDataStorage().getFeedbackData().getUsagePoints());
        BookStorageProvider.getFeedbackDataStorage().saveFeedbackData(new FeedbackData(300, false));
        AppHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        FeedbackController controller = FeedbackController.getInstance();

        // 300 points is not enough. One more point makes 301, which asks and is also saved to
        // storage.
        assertFalse(controller.askForFeedback());
        controller.countUsagePoints(1);
        assertTrue(controller.askForFeedback());
        assertEquals(301, BookStorageProvider.getFeedbackDataStorage().getFeedbackData().getUsagePoints());
        // After setNetwork(-1), asking is refused despite the 301 points.
        AppHost.setNetwork(-1);
        assertFalse(controller.askForFeedback());
    }
}
