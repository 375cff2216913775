package com.zalmenex.development.audiocite.playback;

import static com.zalmenex.development.audiocite.AppHost.bookList;
import static com.zalmenex.development.audiocite.AppHost.idleUntil;
import static com.zalmenex.development.audiocite.AppHost.openBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalmenex.development.audiocite.AppHost;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void playShowsThePanelAndPlays() throws Exception {
        final MainActivity activity = AppHost.launch().get();
        View page = openBook(activity, bookList(activity), "Les Misérables");

        page.findViewById(R.id.play_book).performClick();
        idleUntil("playing", () -> BookMediaPlayerQueue.getInstance().getPlaybackState() == PlaybackStateCompat.STATE_PLAYING
                && text(activity, R.id.book_play_chapter_number).equals("Chapitre 1/2"));
        idleUntil("the player panel", () -> {
            AppHost.drawFrame(activity);
            return ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
        });
        assertEquals("Les Misérables", text(activity, R.id.book_play_view_title));
        assertEquals("Victor Hugo", text(activity, R.id.book_play_view_author));
        assertEquals("01:00", text(activity, R.id.book_play_duration));
        assertEquals(R.drawable.ic_action_pause_black, shadowOf(((ImageView) activity.findViewById(R.id.book_play_view_playpause)).getDrawable()).getCreatedFromResId());
        assertNotNull(shadowOf(AppHost.PlaybackService.get()).getLastForegroundNotification());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
