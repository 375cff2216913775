/*
 * Drives audiobook playback end to end under Robolectric. A book page's play button starts the
 * playback service, and each test then acts through the player panel's views, the service's audio
 * and error callbacks, media intents or the uncaught-exception handler. Progress is read from the
 * BookMediaPlayerQueue and BookMediaPlayer singletons, and waitForState idles until the queue
 * reports a given PlaybackStateCompat state. Time advances only when the shadow main looper is
 * moved, so positions, sleep timers and chapter ends follow simulated time. play must run before
 * any panel control is used.
 */
package com.zalmenex.development.audiocite.playback;

import static com.zalmenex.development.audiocite.AppHost.bookList;
import static com.zalmenex.development.audiocite.AppHost.idleUntil;
import static com.zalmenex.development.audiocite.AppHost.openBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalmenex.development.audiocite.AppHost;
import com.zalmenex.development.audiocite.AudioFileCache;
import com.zalmenex.development.audiocite.BookListeningPositions;
import com.zalmenex.development.audiocite.MyApplication;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void playShowsThePanelAndPlays() throws Exception {
        MainActivity activity = AppHost.launch().get();
        play(activity, "Les Misérables");

        assertEquals("Les Misérables", text(activity, R.id.book_play_view_title));
        assertEquals("Victor Hugo", text(activity, R.id.book_play_view_author));
        // The panel shows the book's title, author and chapter duration once playback starts.
        assertEquals("10:00", text(activity, R.id.book_play_duration));
        // While playing, the small play/pause button shows the pause drawable, and the service
        // holds a foreground notification.
        assertEquals(R.drawable.ic_action_pause_black, shadowOf(((ImageView) activity.findViewById(R.id.book_play_view_playpause)).getDrawable()).getCreatedFromResId());
        assertNotNull(shadowOf(AppHost.PlaybackService.get()).getLastForegroundNotification());
        // The artwork loads asynchronously, so it is awaited rather than asserted.
        AppHost.idleUntil("the artwork", () -> ((ImageView) activity.findViewById(R.id.book_play_view_artwork)).getDrawable() != null);
    }

    @Test
    public void controlsMoveThePositionAndTheChapter() throws Exception {
        MainActivity activity = AppHost.launch().get();
        play(activity, "Les Misérables");

        // Pausing first freezes the position, so the skips can be checked as exact offsets from
        // it.
        activity.findViewById(R.id.book_play_view_playpause).performClick();
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        int paused = BookMediaPlayer.getInstance().getCurrentPosition();
        activity.findViewById(R.id.book_play_view_forward30).performClick();
        AppHost.idle();
        // Forward adds 30000 ms; replay then takes off 10000 ms, so the player sits at paused +
        // 20000.
        assertEquals(paused + 30000, BookMediaPlayer.getInstance().getCurrentPosition());
        activity.findViewById(R.id.book_play_view_replay10).performClick();
        AppHost.idle();
        assertEquals(paused + 20000, BookMediaPlayer.getInstance().getCurrentPosition());

        SeekBar seekBar = activity.findViewById(R.id.position_seek_bar);
        // The seek bar's listener gets a user change to 120000 followed by a stop-tracking event,
        // as a drag would send, and the player lands exactly on 120000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 120000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        AppHost.idle();
        assertEquals(120000, BookMediaPlayer.getInstance().getCurrentPosition());

        // On chapter 1, prev rewinds to position 0 and the track number stays 0.
        activity.findViewById(R.id.book_play_view_prev).performClick();
        AppHost.idle();
        assertEquals(0, BookMediaPlayer.getInstance().getCurrentPosition());
        assertEquals(0, BookMediaPlayerQueue.getInstance().getCurrentTrackNumber());

        activity.findViewById(R.id.book_play_view_next).performClick();
        // Next loads chapter 2 of 2 and keeps playback paused, because it was paused before; prev
        // then goes back to chapter 1.
        idleUntil("chapter 2", () -> "Chapitre 2/2".equals(text(activity, R.id.book_play_chapter_number)));
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        activity.findViewById(R.id.book_play_view_prev).performClick();
        idleUntil("chapter 1", () -> "Chapitre 1/2".equals(text(activity, R.id.book_play_chapter_number)));

        // The big play/pause button resumes playback as well.
        activity.findViewById(R.id.book_play_view_playpause_big).performClick();
        waitForState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void downloadedChapterPlaysFromTheCache() throws Exception {
        // Chapters 1 and 2 are streamed into the AudioFileCache before launch, under book id 1 and
        // the same URLs that the book's files use, 100 bytes each.
        for (int chapter = 1; chapter <= 2; chapter++) {
            AudioFileCache.getInstance().streamIntoCache(1, "http://localhost:8917/files/1/chapitre-" + chapter + ".wav",
                    new ByteArrayInputStream(new byte[100]), 100, null);
        }
        MainActivity activity = AppHost.launch().get();
        play(activity, "Les Misérables");

        // The player's data source is the cached file for chapter 1 rather than its URL, and the
        // panel annotation says it plays from the cache.
        assertEquals(DataSource.toDataSource(AudioFileCache.getInstance().getAudioFile(1, "http://localhost:8917/files/1/chapitre-1.wav")),
                shadowOf(AppHost.player()).getDataSource());
        idleUntil("the cache note", () -> activity.getString(R.string.from_cache).equals(text(activity, R.id.book_play_view_annotation)));
    }

    @Test
    public void pauseSavesThePositionThatProgressShowsAndTheNextStartRestores() throws Exception {
        MainActivity activity = AppHost.launch().get();
        play(activity, "Les Misérables");

        // Sixty-five simulated seconds of play give the pause a real position to save.
        AppHost.shadowMainLooper().idleFor(Duration.ofSeconds(65));
        activity.findViewById(R.id.book_play_view_playpause).performClick();
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        // The position timer goes on storing the paused player's own position; only the pause
        // writes the queue, so the queue holds what the pause saved.
        int saved = BookMediaPlayer.getInstance().getCurrentPosition() - BookMediaPlayer.POSITION_OVERLAP;
        assertEquals(saved, BookMediaPlayerQueue.getInstance().getCurrentTrackPosition());
        // The pause also writes the queue to "media_player_queue1.0.json" in the app's files dir,
        // from which the restarted activity below comes up paused at the saved point.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "media_player_queue1.0.json").isFile());

        MainActivity restarted = AppHost.launch().get();
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        // A timer tick that ran before the restore seek landed stored 0; the seek bar shows a
        // later tick, which stored the restored position, as a user sees it before tapping.
        SeekBar seekBar = restarted.findViewById(R.id.position_seek_bar);
        idleUntil("the restored position", () -> seekBar.getProgress() == saved);
        assertEquals(saved, BookMediaPlayer.getInstance().getCurrentPosition());
        idleUntil("the restored book", () -> "Les Misérables".equals(text(restarted, R.id.book_play_view_title)));
        // Listening progress is a percentage of the whole book, two chapters of CHAPTER_MILLIS
        // each. For example, if saved were 60000 and CHAPTER_MILLIS 600000, then 60000 * 100 /
        // 600000 / 2 = 5.
        int progress = Math.round(saved * 100f / AppHost.CHAPTER_MILLIS / 2);
        // Both the list card and the details page show that percentage, and each updates
        // asynchronously.
        ProgressBar card = bookList(restarted).getChildAt(0).findViewById(R.id.book_listen_progress_bar);
        idleUntil("the card's listening progress", () -> card.getProgress() == progress);
        View page = openBook(restarted, bookList(restarted), "Les Misérables");
        ProgressBar listened = page.findViewById(R.id.book_view_listen_progress_bar);
        idleUntil("the listening progress", () -> listened.getProgress() == progress);

        page.findViewById(R.id.play_book).performClick();
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        // Playing from the page resumes from the saved point, not from 0, hence the check against
        // saved.
        assertTrue(BookMediaPlayer.getInstance().getCurrentPosition() >= saved);
    }

    @Test
    public void crashWhilePlayingSavesThePositionAndReportsBeforeHandingOn() throws Exception {
        MainActivity activity = AppHost.launch().get();
        play(activity, "Les Misérables");
        AppHost.shadowMainLooper().idleFor(Duration.ofSeconds(30));
        final Throwable[] handedOn = new Throwable[1];
        // The app keeps the earlier default handler in a private field. That field is replaced by
        // reflection with a recorder, so the handed-on crash is captured instead of ending the
        // test run.
        Field previous = MyApplication.class.getDeclaredField("_defaultUncaughtExceptionHandler");
        previous.setAccessible(true);
        previous.set(RuntimeEnvironment.getApplication(), (Thread.UncaughtExceptionHandler) (thread, ex) -> handedOn[0] = ex);

        RuntimeException crash = new RuntimeException("crash");
        // Calling the current default handler simulates an uncaught exception on this thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // The same exception is handed on only after the handler has done three things: stored the
        // book position, which is past 20000 ms after 30 s of play; written
        // "bookpositions1.0.json"; and logged "crash crash" under the tag "Journey".
        assertEquals(crash, handedOn[0]);
        assertTrue(BookListeningPositions.getInstance().getBookPosition(1).getCurrentTrackPosition() > 20000);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bookpositions1.0.json").isFile());
        assertTrue(ShadowLog.getLogsForTag("Journey").stream().anyMatch(log -> log.msg.equals("crash crash")));
    }

    @Test
    public void lastChapterEndFinishesTheBookAndEarlyEndReloadsIt() throws Exception {
        MainActivity activity = AppHost.launch().get();
        play(activity, "Les Misérables");

        // A completion reported at 10000 ms into chapter 1 is an early end: the chapter is
        // reloaded and playback goes on, still on track 0.
        AppHost.player().seekTo(10000);
        AppHost.PlaybackService.get().onCompletion(AppHost.player());
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals(0, BookMediaPlayerQueue.getInstance().getCurrentTrackNumber());

        activity.findViewById(R.id.book_play_view_next).performClick();
        idleUntil("chapter 2", () -> "Chapitre 2/2".equals(text(activity, R.id.book_play_chapter_number)));
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        // Advancing one chapter length lets chapter 2 play out. The end of the last chapter
        // empties the queue, marks book 1 finished and hides the panel.
        AppHost.shadowMainLooper().idleFor(Duration.ofMillis(AppHost.CHAPTER_MILLIS));
        idleUntil("the end of the book", () -> BookMediaPlayerQueue.getInstance().isEmpty());
        assertTrue(BookListeningPositions.getInstance().getBookPosition(1).isFinished());
        idleUntil("the panel hidden", () -> {
            AppHost.drawFrame(activity);
            return ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN;
        });
    }

    @Test
    public void sleepTimerPausesWhenDueAndResetEndsIt() throws Exception {
        MainActivity activity = AppHost.launch().get();
        play(activity, "Les Misérables");

        // Option 0 starts a sleep timer whose note begins "Sommeil après: 0", and five simulated
        // minutes later playback is paused.
        chooseSleepTime(activity, 0);
        idleUntil("the timer note", () -> text(activity, R.id.book_play_view_annotation).startsWith("Sommeil après: 0"));
        AppHost.shadowMainLooper().idleFor(Duration.ofMinutes(5));
        waitForState(PlaybackStateCompat.STATE_PAUSED);

        activity.findViewById(R.id.book_play_view_playpause).performClick();
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        // Choosing option 1 and then option 6 leaves no timer: the note goes away, and playback is
        // still on after ten simulated minutes.
        chooseSleepTime(activity, 1);
        chooseSleepTime(activity, 6);
        idleUntil("the timer note gone", () -> !text(activity, R.id.book_play_view_annotation).startsWith("Sommeil"));
        AppHost.shadowMainLooper().idleFor(Duration.ofMinutes(10));
        AppHost.idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, BookMediaPlayerQueue.getInstance().getPlaybackState());
    }

    @Test
    public void focusLossAndNoisyOutputPauseAndDuckingEndsWithTheFocus() throws Exception {
        MainActivity activity = AppHost.launch().get();
        play(activity, "Les Misérables");

        // A duckable transient loss lowers the volume to VOLUME_DUCK and a gain restores
        // VOLUME_NORMAL. Both take effect at once, since no idling happens between the calls and
        // the checks.
        AppHost.PlaybackService.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(BookMediaPlayer.VOLUME_DUCK, shadowOf(AppHost.player()).getLeftVolume(), 0f);
        AppHost.PlaybackService.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(BookMediaPlayer.VOLUME_NORMAL, shadowOf(AppHost.player()).getLeftVolume(), 0f);

        // A permanent focus loss pauses; after playback resumes, the noisy-output broadcast pauses
        // it too.
        AppHost.PlaybackService.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitForState(PlaybackStateCompat.STATE_PAUSED);

        activity.findViewById(R.id.book_play_view_playpause).performClick();
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitForState(PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void playerErrorsRetryTheBookThreeTimesThenShowTheError() throws Exception {
        MainActivity activity = AppHost.launch().get();
        View page = openBook(activity, bookList(activity), "Les Misérables");
        // The device's player never gets ready, so each error uses up a retry.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source ->
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(AppHost.CHAPTER_MILLIS, Integer.MAX_VALUE));
        page.findViewById(R.id.play_book).performClick();

        // Each of the first three errors is retried, bringing the queue back to buffering. The
        // fourth error ends in STATE_ERROR, and the panel button then shows the red error icon.
        for (int attempt = 0; attempt < 3; attempt++) {
            waitForState(PlaybackStateCompat.STATE_BUFFERING);
            AppHost.PlaybackService.get().onError(AppHost.player(), 1, 0);
            AppHost.idle();
            // A retry keeps the service: with no client bound, stopping would destroy it.
            assertFalse(shadowOf(AppHost.PlaybackService.get()).isStoppedBySelf());
        }
        waitForState(PlaybackStateCompat.STATE_BUFFERING);
        AppHost.PlaybackService.get().onError(AppHost.player(), 1, 0);
        waitForState(PlaybackStateCompat.STATE_ERROR);
        idleUntil("the error icon", () -> shadowOf(((ImageView) activity.findViewById(R.id.book_play_view_playpause)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_error_red);
    }

    @Test
    public void unreachableChapterRetriesThenShowsTheError() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // The shadow player throws IOException whenever chapter 1's URL is set as its source, so
        // playback can never start and the queue ends in STATE_ERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8917/files/1/chapitre-1.wav"), new IOException("unreachable"));
        openBook(activity, bookList(activity), "Les Misérables").findViewById(R.id.play_book).performClick();
        waitForState(PlaybackStateCompat.STATE_ERROR);
    }

    @Test
    public void mediaButtonAndPlayBeforeAnyBookKeepTheServiceRunning() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // A media play key arriving before any book was chosen still puts the service in the
        // foreground. A transport play sent through the activity's media controller then reaches
        // PLAYING.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        // startCommand passes flags 0 and start id 1.
        AppHost.PlaybackService.withIntent(button).startCommand(0, 1);
        assertNotNull(shadowOf(AppHost.PlaybackService.get()).getLastForegroundNotification());

        MediaControllerCompat.getMediaController(activity).getTransportControls().play();
        waitForState(PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Opens the book from the current list, presses play, and returns only when it is playing
     * chapter "1/2" with the panel collapsed, so that later controls exist and are laid out. Each
     * panel check draws a frame first.
     */
    private static View play(MainActivity activity, String title) {
        View page = openBook(activity, bookList(activity), title);
        page.findViewById(R.id.play_book).performClick();
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        idleUntil("the chapter", () -> "Chapitre 1/2".equals(text(activity, R.id.book_play_chapter_number)));
        idleUntil("the player panel", () -> {
            AppHost.drawFrame(activity);
            return ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
        });
        return page;
    }

    /**
     * Opens the sleep-timer dialog and clicks the list row at the given position; option is used
     * as the row index, position and id.
     */
    private static void chooseSleepTime(MainActivity activity, int option) {
        activity.findViewById(R.id.book_play_view_sleep_timer).performClick();
        AppHost.idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(option), option, option);
        AppHost.idle();
    }

    /**
     * The state number goes into the wait's failure message.
     */
    private static void waitForState(int state) {
        idleUntil("playback state " + state, () -> BookMediaPlayerQueue.getInstance().getPlaybackState() == state);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
