/*
 * Keeps one process-wide registry of position listeners, keyed by book id. Registration and
 * removal change it under the instance lock. notifyPositionUpdated copies the book's list under
 * that lock and then calls each listener outside it, in registration order, so a listener may
 * register or unregister from inside its callback without disturbing the running loop. A book's
 * entry is dropped once its last listener leaves.
 */
package com.zalmenex.development.audiocite;

import com.zalmenex.development.audiocite.data.BookPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Relays playback positions to the listeners of that book. A book keeps at most one listener per
 * listener id; registering again with the same id replaces the earlier listener.
 */
public final class PlaybackEventHub {
    private static final PlaybackEventHub Instance = new PlaybackEventHub();

    /**
     * Each list here is non-empty: register adds right after creating one, and unregister drops a
     * list as soon as it empties.
     */
    private final HashMap<Integer, List<PlaybackEventsListener>> _listenersByBookId = new HashMap<>();

    private PlaybackEventHub() {
    }

    public static PlaybackEventHub getInstance() {
        return Instance;
    }

    public synchronized void registerPlaybackEventsListener(PlaybackEventsListener listener) {
        List<PlaybackEventsListener> listeners = _listenersByBookId.get(listener.getBookIdThatListensOn());
        if (listeners == null) {
            listeners = new LinkedList<>();
            _listenersByBookId.put(listener.getBookIdThatListensOn(), listeners);
        }
        // Matching is by id, not by object: re-registering an id drops the old entry and appends
        // the new one at the end, so it is then called last.
        removeById(listeners, listener.getListenerId());
        listeners.add(listener);
    }

    public synchronized void unregisterPlaybackEventsListener(PlaybackEventsListener listener) {
        List<PlaybackEventsListener> listeners = _listenersByBookId.get(listener.getBookIdThatListensOn());
        if (listeners != null) {
            removeById(listeners, listener.getListenerId());
            if (listeners.isEmpty()) {
                _listenersByBookId.remove(listener.getBookIdThatListensOn());
            }
        }
    }

    /**
     * The listeners are called on the caller's thread, outside this object's lock.
     */
    public void notifyPositionUpdated(BookPosition position) {
        List<PlaybackEventsListener> listeners;
        synchronized (this) {
            List<PlaybackEventsListener> registered = _listenersByBookId.get(position.getBookId());
            if (registered == null) {
                // No listener for this book: nothing is called.
                return;
            }
            listeners = new ArrayList<>(registered);
        }
        for (PlaybackEventsListener listener : listeners) {
            listener.positionUpdated(position);
        }
    }

    /**
     * Removes at most the first listener with that id; returning right after remove means the
     * for-each never advances over the changed list.
     */
    private static void removeById(List<PlaybackEventsListener> listeners, String listenerId) {
        for (PlaybackEventsListener l : listeners) {
            if (l.getListenerId().equals(listenerId)) {
                listeners.remove(l);
                return;
            }
        }
    }
}
