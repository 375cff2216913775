package com.zalmenex.development.audiocite;

/**
 * Holds the one listener of the playback queue. A later initialize replaces it.
 */
public final class PlaybackQueueStateListenerProvider {
    private static volatile PlaybackQueueStateListener Listener;

    private PlaybackQueueStateListenerProvider() {
    }

    public static void initialize(PlaybackQueueStateListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener");

        Listener = listener;
    }

    /**
     * Null until initialize has run.
     */
    public static PlaybackQueueStateListener tryGetPlaybackQueueStateListener() {
        return Listener;
    }
}
