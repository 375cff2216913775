package com.zalmenex.development.audiocite;

import com.zalmenex.development.audiocite.data.BookPosition;

/**
 * Listens to the playback position of the single book given by getBookIdThatListensOn.
 */
public interface PlaybackEventsListener {
    String getListenerId();

    int getBookIdThatListensOn();

    void positionUpdated(BookPosition position);
}
