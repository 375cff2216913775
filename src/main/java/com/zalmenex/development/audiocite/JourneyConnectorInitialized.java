/*
 * Forwards each JourneyConnector event to a Journey instance under a short event name. Many events
 * also report a move into a numbered funnel stage. Exploration covers new books, downloads,
 * settings, credits, search, and same-author or same-reader links. Engagement covers starting
 * playback, the sleep timer, downloading, sharing and favoriting. Loyalty is reported when
 * feedback is asked for, and commit when the donate link is clicked. Catalog and book-detail
 * navigation, play/pause, jumps and skips pass an extra true flag to reportEvent and change no
 * stage. Connection errors and crashes go through reportError and reportCrash instead.
 */
package com.zalmenex.development.audiocite;

import android.content.Context;

import com.zalmenex.journey3.Journey;

class JourneyConnectorInitialized implements JourneyConnector {
    /**
     * Each stage number is always passed together with the matching name below, so a new stage
     * needs both a number constant and a name constant.
     */
    private static final int STAGE_EXPLORATION = 2;
    private static final int STAGE_ENGAGEMENT = 3;
    private static final int STAGE_LOYALTY = 4;
    private static final int STAGE_COMMIT = 5;

    private static final String STAGE_EXPLORATION_NAME = "explore";
    private static final String STAGE_ENGAGEMENT_NAME = "engage";
    private static final String STAGE_LOYALTY_NAME = "stick";
    private static final String STAGE_COMMIT_NAME = "commit";

    private final Journey journey;

    /**
     * Building this connector also starts a Journey session with the given context.
     * JourneyConnectorProvider.initialize builds it at most once, so only one session is started
     * through the provider.
     */
    public JourneyConnectorInitialized(Context context) {
        journey = new Journey(
                "YOUR_JOURNEY_ACCOUNT_ID",
                "YOUR_JOURNEY_APP_ID",
                BuildConfig.VERSION_NAME,
                true
        );
        journey.startSession(context);
    }

    @Override
    public void reportNavigateToFullCatalog(Context context) {
        // Unlike most other navigation events, the full catalog passes the true flag and reports
        // no stage transition.
        journey.reportEvent("navto_cat", true, context);
    }

    @Override
    public void reportNavigateToNewBooks(Context context) {
        journey.reportEvent("navto_new", context);
        journey.reportStageTransition(STAGE_EXPLORATION, STAGE_EXPLORATION_NAME, context);
    }

    @Override
    public void reportNavigateToDownloads(Context context) {
        journey.reportEvent("navto_downloads", context);
        journey.reportStageTransition(STAGE_EXPLORATION, STAGE_EXPLORATION_NAME, context);
    }

    @Override
    public void reportNavigateToSettings(Context context) {
        journey.reportEvent("navto_settings", context);
        journey.reportStageTransition(STAGE_EXPLORATION, STAGE_EXPLORATION_NAME, context);
    }

    @Override
    public void reportNavigateToCredits(Context context) {
        journey.reportEvent("navto_credits", context);
        journey.reportStageTransition(STAGE_EXPLORATION, STAGE_EXPLORATION_NAME, context);
    }

    @Override
    public void reportNavigateToBooksInGenre(String genreId, Context context) {
        // The genre id is appended to the event name, so each genre is counted as its own event.
        // For example, id "R" gives "navto_genre_R". No stage transition is reported.
        journey.reportEvent("navto_genre_" + genreId, context);
    }

    @Override
    public void reportNavigateToBookDetails(Context context) {
        // Book details are reported like the catalog: with the true flag and no stage transition.
        journey.reportEvent("navto_book", true, context);
    }

    @Override
    public void reportNavigateToSearchResults(Context context) {
        journey.reportEvent("search", context);
        journey.reportStageTransition(STAGE_EXPLORATION, STAGE_EXPLORATION_NAME, context);
    }

    @Override
    public void reportNavigateToBookOfSameAuthor(Context context) {
        journey.reportEvent("navto_same_author", context);
        journey.reportStageTransition(STAGE_EXPLORATION, STAGE_EXPLORATION_NAME, context);
    }

    @Override
    public void reportNavigateToBookOfSameReader(Context context) {
        journey.reportEvent("navto_same_reader", context);
        journey.reportStageTransition(STAGE_EXPLORATION, STAGE_EXPLORATION_NAME, context);
    }

    @Override
    public void reportStartPlaybackFromBeginning(Context context) {
        journey.reportEvent("start_play", context);
        journey.reportStageTransition(STAGE_ENGAGEMENT, STAGE_ENGAGEMENT_NAME, context);
    }

    @Override
    public void reportPlayPause(Context context) {
        // Playback controls such as this one and the jump and skip methods below only report a
        // flagged event. They do not move the user into engagement the way starting playback does.
        journey.reportEvent("play_pause", true, context);
    }

    @Override
    public void reportJumpBack(Context context) {
        journey.reportEvent("jump_back", true, context);
    }

    @Override
    public void reportJumpForward(Context context) {
        journey.reportEvent("jump_forward", true, context);
    }

    @Override
    public void reportSkipToPrevious(Context context) {
        journey.reportEvent("skip_prev", true, context);
    }

    @Override
    public void reportSkipToNext(Context context) {
        journey.reportEvent("skip_next", true, context);
    }

    @Override
    public void reportSetSleepTimer(Context context) {
        journey.reportEvent("sleep_timer", context);
        journey.reportStageTransition(STAGE_ENGAGEMENT, STAGE_ENGAGEMENT_NAME, context);
    }

    @Override
    public void reportDownload(Context context) {
        journey.reportEvent("download", context);
        journey.reportStageTransition(STAGE_ENGAGEMENT, STAGE_ENGAGEMENT_NAME, context);
    }

    @Override
    public void reportRemoveDownload(Context context) {
        // Removing a download reports only the event, with no stage change, so it does not undo
        // the engagement stage reached by downloading.
        journey.reportEvent("remove_download", context);
    }

    @Override
    public void reportShareBook(Context context) {
        journey.reportEvent("share_book", context);
        journey.reportStageTransition(STAGE_ENGAGEMENT, STAGE_ENGAGEMENT_NAME, context);
    }

    @Override
    public void reportAddBookToFavorites(Context context) {
        journey.reportEvent("fav_book", context);
        journey.reportStageTransition(STAGE_ENGAGEMENT, STAGE_ENGAGEMENT_NAME, context);
    }

    @Override
    public void reportRemoveCurrentBookFromFavorites(Context context) {
        // Unfavoriting likewise reports only the event and changes no stage.
        journey.reportEvent("unfav_book", context);
    }

    @Override
    public void reportDonateLinkClick(Context context) {
        journey.reportEvent("donate", context);
        journey.reportStageTransition(STAGE_COMMIT, STAGE_COMMIT_NAME, context);
    }

    @Override
    public void reportAskedForFeedback(Context context) {
        // Reports only the loyalty stage transition, with no matching event name.
        journey.reportStageTransition(STAGE_LOYALTY, STAGE_LOYALTY_NAME, context);
    }

    @Override
    public void reportConnectionError(Context context) {
        // Connection errors go to Journey's error channel rather than being reported as ordinary
        // events.
        journey.reportError("conn_err", context);
    }

    @Override
    public void reportCrash(Context context) {
        // Called from MyApplication's uncaught-exception handler just before the process is handed
        // to the default handler.
        journey.reportCrash("crash", context);
    }
}
