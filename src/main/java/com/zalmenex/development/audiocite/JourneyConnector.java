/*
 * Every user-journey event the app can report, each taking a Context for the reporter.
 * JourneyConnectorProvider hands out either a connector that forwards these events to the Journey
 * library or one that ignores them, so callers can report without checking whether reporting has
 * been set up. Any method added here must also be added to both implementations.
 */
package com.zalmenex.development.audiocite;

import android.content.Context;

public interface JourneyConnector {
    void reportNavigateToFullCatalog(Context context);
    void reportNavigateToNewBooks(Context context);
    void reportNavigateToDownloads(Context context);
    void reportNavigateToSettings(Context context);
    void reportNavigateToCredits(Context context);
    void reportNavigateToBooksInGenre(String genreId, Context context);
    void reportNavigateToBookDetails(Context context);
    void reportNavigateToSearchResults(Context context);
    void reportNavigateToBookOfSameAuthor(Context context);
    void reportNavigateToBookOfSameReader(Context context);
    void reportStartPlaybackFromBeginning(Context context);
    void reportPlayPause(Context context);
    void reportJumpBack(Context context);
    void reportJumpForward(Context context);
    void reportSkipToPrevious(Context context);
    void reportSkipToNext(Context context);
    void reportSetSleepTimer(Context context);
    void reportDownload(Context context);
    void reportRemoveDownload(Context context);
    void reportShareBook(Context context);
    void reportAddBookToFavorites(Context context);
    void reportRemoveCurrentBookFromFavorites(Context context);
    void reportDonateLinkClick(Context context);
    void reportAskedForFeedback(Context context);
    void reportConnectionError(Context context);
    void reportCrash(Context context);
}
