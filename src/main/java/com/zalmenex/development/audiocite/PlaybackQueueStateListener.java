package com.zalmenex.development.audiocite;

/**
 * Told by BookMediaPlayerQueue when a book is loaded into the queue, when the queue is cleared and
 * when the playback position moves. May be called off the main thread.
 */
public interface PlaybackQueueStateListener {
    void onPlaybackQueueInitialized(String imageUrl, String author, String title);

    void onPlaybackQueueCleared();

    void onPlaybackPositionUpdated(int bookId, int position, int duration, int trackNumber, int tracksTotal);
}
