package com.zalmenex.development.audiocite;

/**
 * Callbacks for the download of the single book given by getBookIdThatListensOn. Chapter events
 * report progress within that book's download.
 */
public interface DownloadEventsListener {
    String getListenerId();

    // The ID of the book the listener listens on
    int getBookIdThatListensOn();

    void chapterDownloadStarted();

    void chapterDownloadProgressUpdated(int currentProgress, int maxProgress);

    void chapterDownloaded();

    void chapterDownloadFailed();

    // The book has been scheduled for download
    void downloadScheduled();

    // The book cancellation is being scheduled
    void downloadCancellationScheduled();

    // The download has been cancelled
    void downloadCancelled();

    // The downloaded file was removed
    void downloadRemoved();

    // Could not remove the downloaded file
    void downloadRemovalFailed();
}
