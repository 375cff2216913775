/*
 * JourneyConnector whose methods all do nothing, so events reported before
 * JourneyConnectorProvider.initialize are silently dropped instead of failing. The provider checks
 * for this type to decide whether initialization has already happened, so it must remain a class
 * of its own. Whenever the interface gains a method, an empty implementation must be added here
 * too.
 */
package com.zalmenex.development.audiocite;

import android.content.Context;

class JourneyConnectorUninitialized implements JourneyConnector {
    @Override
    public void reportNavigateToFullCatalog(Context context) {
    }

    @Override
    public void reportNavigateToNewBooks(Context context) {
    }

    @Override
    public void reportNavigateToDownloads(Context context) {
    }

    @Override
    public void reportNavigateToSettings(Context context) {
    }

    @Override
    public void reportNavigateToCredits(Context context) {
    }

    @Override
    public void reportNavigateToBooksInGenre(String genreId, Context context) {
    }

    @Override
    public void reportNavigateToBookDetails(Context context) {
    }

    @Override
    public void reportNavigateToSearchResults(Context context) {
    }

    @Override
    public void reportNavigateToBookOfSameAuthor(Context context) {
    }

    @Override
    public void reportNavigateToBookOfSameReader(Context context) {
    }

    @Override
    public void reportStartPlaybackFromBeginning(Context context) {
    }

    @Override
    public void reportPlayPause(Context context) {
    }

    @Override
    public void reportJumpBack(Context context) {
    }

    @Override
    public void reportJumpForward(Context context) {
    }

    @Override
    public void reportSkipToPrevious(Context context) {
    }

    @Override
    public void reportSkipToNext(Context context) {
    }

    @Override
    public void reportSetSleepTimer(Context context) {
    }

    @Override
    public void reportDownload(Context context) {
    }

    @Override
    public void reportRemoveDownload(Context context) {
    }

    @Override
    public void reportShareBook(Context context) {
    }

    @Override
    public void reportAddBookToFavorites(Context context) {
    }

    @Override
    public void reportRemoveCurrentBookFromFavorites(Context context) {
    }

    @Override
    public void reportDonateLinkClick(Context context) {
    }

    @Override
    public void reportAskedForFeedback(Context context) {
    }

    /**
     * Connection errors shown by ErrorReporter before initialization end here and are not recorded
     * by Journey.
     */
    @Override
    public void reportConnectionError(Context context) {
    }

    /**
     * A crash before initialization is not reported. MyApplication still hands the exception to
     * the previous default handler afterwards.
     */
    @Override
    public void reportCrash(Context context) {
    }
}
