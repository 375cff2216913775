/*
 * Holds the set of book ids for which a download cancellation has been requested but not yet
 * handled. Every method synchronizes on the singleton. Adding an id twice has no extra effect, and
 * removing an absent id does nothing.
 */
package com.zalmenex.development.audiocite;

import java.util.HashSet;

public class DownloadCancellationPendingRequests
{
    public static DownloadCancellationPendingRequests getInstance() {
        return Instance;
    }

    private DownloadCancellationPendingRequests() {}

    public synchronized void add(int bookId) {
        _pendingCancellations.add(bookId);
    }

    public synchronized void remove(int bookId) {
        _pendingCancellations.remove(bookId);
    }

    public synchronized boolean contains(int bookId) {
        return _pendingCancellations.contains(bookId);
    }

    /**
     * Returns a new array snapshot in HashSet order, so later adds and removes do not change it.
     */
    public synchronized Integer[] getAllPendingCancellations() {
        return _pendingCancellations.toArray(new Integer[_pendingCancellations.size()]);
    }

    private static final DownloadCancellationPendingRequests Instance =
            new DownloadCancellationPendingRequests();

    private HashSet<Integer> _pendingCancellations = new HashSet<Integer>();
}
