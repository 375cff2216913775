/*
 * Coordinates audiobook downloads. It turns a book's uncached files into DownloadTask entries on
 * the shared DownloadQueue, starts DownloadService to work through them, and relays download
 * events to listeners registered per book id. Cancellation is two-step: the book id is first
 * recorded in DownloadCancellationPendingRequests and its queued chapters are dropped at once. A
 * chapter that is already downloading is stopped later by the download thread, which then calls
 * the internal_ methods. Every listener and notify method holds this object's monitor, so
 * callbacks run on whichever thread raised the event, often the download thread.
 */
package com.zalmenex.development.audiocite;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class DownloadManager {

    private static final DownloadManager Instance = new DownloadManager();
    /**
     * Listeners grouped by the book id they listen on; unregister removes a list once it empties,
     * so a book without listeners has no entry.
     */
    private final Hashtable<Integer, List<DownloadEventsListener>> _listenersByBookId = new Hashtable<Integer, List<DownloadEventsListener>>();

    public static DownloadManager getInstance() {
        return Instance;
    }

    private DownloadManager() {
    }

    public void scheduleDownload(final Book book) {
        DownloadQueue queue = DownloadQueue.getInstance();
        AudioFileCache cache = AudioFileCache.getInstance();

        // The four callbacks are built once per call and shared by every task created below, each
        // closing over this book so its events reach this book's listeners.
        OnProgress chapterProgressUpdated = new OnProgress() {
            @Override
            public void call(int currentValue, int maxValue) {
                // update progress
                notifyChapterProgressUpdated(book, currentValue, maxValue);
            }
        };
        OnStart chapterDownloadStarted = new OnStart() {
            @Override
            public void call() {
                // start progress
                notifyChapterDownloadStarted(book);
            }
        };
        OnSuccess<String> chapterDownloaded = new OnSuccess<String>() {
            public void call(String result) {
                // notify on downloaded
                notifyChapterDownloaded(book);
            }
        };
        OnError downloadFailed = new OnError() {
            @Override
            public void call(Exception ex) {
                // Thread interruption, interrupted blocking I/O and an explicit cancellation all
                // count as cancelling the whole book; any other exception is reported as a failed
                // chapter, and since DownloadService retries IOExceptions one chapter can report
                // several failures.
                if (InterruptedException.class.isAssignableFrom(ex.getClass()) ||
                        InterruptedIOException.class.isAssignableFrom(ex.getClass()) ||
                        DownloadCancelledException.class.isAssignableFrom(ex.getClass())) {
                    // if connection is closed by the client, it is considered cancelled
                    notifyDownloadCancelled(book.getId());
                } else {
                    // otherwise it is failed
                    notifyChapterDownloadFailed(book);
                }
            }
        };

        boolean isDownloadScheduled = false;
        String[] files = book.getFiles();
        // Chapter numbers are one-based by file position and cached files do not shift them: for
        // files [a, b, c] with b cached, a is queued as chapter 1 and c as chapter 3.
        for (int i = 0; i < files.length; i++) {
            if (cache.isCached(book.getId(), files[i]))
                continue;

            DownloadTask task = new DownloadTask(
                    book.getId(),
                    files[i],
                    book.getTitle(),
                    i + 1,
                    chapterDownloadStarted,
                    chapterProgressUpdated,
                    chapterDownloaded,
                    downloadFailed);

            // DownloadQueue ignores a task equal to one already waiting or detached (same book id
            // and url), so scheduling a book twice does not duplicate chapters.
            queue.add(task);
            isDownloadScheduled = true;
        }

        // Set once any uncached file was handed to the queue, even if the queue ignored it as a
        // duplicate; when every file was cached, listeners hear nothing.
        if (isDownloadScheduled) {
            notifyDownloadScheduled(book);
        }

        // The service is started on every call, even when nothing was queued; its worker ends once
        // it finds the queue empty.
        Context context = MyApplication.getGlobalApplicationContext();
        ContextCompat.startForegroundService(context, new Intent(context, DownloadService.class));
    }

    /**
     * The first IOException ends the loop: files removed before it stay removed, and listeners get
     * a removal failure instead of a removal.
     */
    public void removeDownloadedContent(Book book) {
        try {
            AudioFileCache cache = AudioFileCache.getInstance();
            String[] files = book.getFiles();
            for (String file : files) {
                cache.remove(book.getId(), file);
            }
            notifyDownloadRemoved(book);
        } catch (IOException e) {
            Log.e("DownloadManager", "Could not delete download", e);
            notifyDownloadRemovalFailed(book);
        }
    }

    /**
     * Drops queued chapters of every book with a pending request, not only this one. A book whose
     * chapter is currently detached is left out of the result and keeps its pending request, which
     * the download thread checks to stop that chapter before clearing it.
     */
    public void scheduleDownloadCancellation(Book book) {
        DownloadCancellationPendingRequests.getInstance().add(book.getId());
        notifyDownloadCancellationScheduled(book);

        // now actually cancel pending tasks
        Integer[] allPendingCancellations = DownloadCancellationPendingRequests.getInstance().getAllPendingCancellations();
        // For pending ids [4, 7] while a chapter of book 7 downloads, all of book 4's tasks are
        // removed and only [4] comes back.
        Integer[] cancelled = DownloadQueue.getInstance()
                .removeAllChaptersForBooksExceptIfCurrentlyDownloading(allPendingCancellations);

        // now that pending chapters are removed, remove pending requests and signal to listeners
        for (Integer i : cancelled) {
            DownloadCancellationPendingRequests.getInstance().remove(i);
            notifyDownloadCancelled(i);
        }
    }

    public boolean isQueued(int bookId) {
        return DownloadQueue.getInstance().isQueued(bookId);
    }

    /**
     * Within one book, a listener whose listener id matches an existing one replaces it, so
     * registering again does not produce duplicate callbacks.
     */
    public synchronized void registerDownloadEventsListener(DownloadEventsListener listener) {
        List<DownloadEventsListener> listeners = _listenersByBookId.get(listener.getBookIdThatListensOn());
        if (listeners == null) {
            listeners = new LinkedList<>();
            listeners.add(listener);
            _listenersByBookId.put(listener.getBookIdThatListensOn(), listeners);
        } else {
            addOrReplace(listeners, listener);
        }
    }

    /**
     * Matches by listener id rather than by object, so another instance carrying the same id
     * removes the registered one; unknown listeners are ignored.
     */
    public synchronized void unregisterDownloadEventsListener(DownloadEventsListener listener) {
        List<DownloadEventsListener> listeners = _listenersByBookId.get(listener.getBookIdThatListensOn());
        if (listeners != null) {
            DownloadEventsListener toRemove = null;
            for (DownloadEventsListener l : listeners) {
                if (l.getListenerId().equals(listener.getListenerId())) {
                    toRemove = l;
                    break;
                }
            }
            if (toRemove != null) {
                listeners.remove(toRemove);
                if (listeners.size() == 0) {
                    _listenersByBookId.remove(listener.getBookIdThatListensOn());
                }
            }
        }
    }

    // this is supposed to be called from DownloadService only
    public void internal_unscheduleAllDownloads() {
        // Book ids are captured before the flush, because afterwards the queue can no longer say
        // which books it held; each id gets one cancelled event.
        Integer[] bookIds = DownloadQueue.getInstance().getQueuedBookIds();
        DownloadQueue.getInstance().flush();
        for (Integer id : bookIds) {
            notifyDownloadCancelled(id);
        }
    }

    public void internal_unscheduleCurrentlyActiveDownload() {
        // Used as a getter here: while a task is detached, detachForDownload returns that same
        // task instead of taking a new one.
        DownloadTask task = DownloadQueue.getInstance().detachForDownload();
        int bookId = task.getBookId();
        // Clearing the pending request keeps a later scheduleDownload of this book from being
        // cancelled again by the stale id.
        DownloadCancellationPendingRequests.getInstance().remove(bookId);
        // Removes the detached task and the book's remaining queued chapters, so the worker moves
        // on to another book.
        DownloadQueue.getInstance().removeAllChaptersForCurrentlyDownloadingBook();
        notifyDownloadCancelled(bookId);
    }

    /**
     * A matching entry is removed and the new listener appended, so a replaced listener moves to
     * the end of the notification order.
     */
    private synchronized void addOrReplace(List<DownloadEventsListener> listeners, DownloadEventsListener listener) {
        DownloadEventsListener toRemove = null;
        for (DownloadEventsListener l : listeners) {
            if (l.getListenerId().equals(listener.getListenerId())) {
                toRemove = l;
                break;
            }
        }
        if (toRemove != null) {
            listeners.remove(toRemove);
        }
        listeners.add(listener);
    }

    /**
     * Each notify method calls one book's listeners in registration order while holding the
     * monitor, so register and unregister from other threads wait until the loop ends.
     */
    private synchronized void notifyChapterDownloadStarted(Book book) {
        List<DownloadEventsListener> listeners = _listenersByBookId.get(book.getId());
        if (listeners != null) {
            for (DownloadEventsListener listener : listeners) {
                listener.chapterDownloadStarted();
            }
        }
    }

    private synchronized void notifyChapterProgressUpdated(Book book, int currentValue, int maxValue) {
        List<DownloadEventsListener> listeners = _listenersByBookId.get(book.getId());
        if (listeners != null) {
            for (DownloadEventsListener listener : listeners) {
                listener.chapterDownloadProgressUpdated(currentValue, maxValue);
            }
        }
    }

    private synchronized void notifyChapterDownloaded(Book book) {
        List<DownloadEventsListener> listeners = _listenersByBookId.get(book.getId());
        if (listeners != null) {
            for (DownloadEventsListener listener : listeners) {
                listener.chapterDownloaded();
            }
        }
    }

    private synchronized void notifyChapterDownloadFailed(Book book) {
        List<DownloadEventsListener> listeners = _listenersByBookId.get(book.getId());
        if (listeners != null) {
            for (DownloadEventsListener listener : listeners) {
                listener.chapterDownloadFailed();
            }
        }
    }

    private synchronized void notifyDownloadCancelled(int bookId) {
        List<DownloadEventsListener> listeners = _listenersByBookId.get(bookId);
        if (listeners != null) {
            for (DownloadEventsListener listener : listeners) {
                listener.downloadCancelled();
            }
        }
    }

    private synchronized void notifyDownloadRemoved(Book book) {
        List<DownloadEventsListener> listeners = _listenersByBookId.get(book.getId());
        if (listeners != null) {
            for (DownloadEventsListener listener : listeners) {
                listener.downloadRemoved();
            }
        }
    }

    private synchronized void notifyDownloadRemovalFailed(Book book) {
        List<DownloadEventsListener> listeners = _listenersByBookId.get(book.getId());
        if (listeners != null) {
            for (DownloadEventsListener listener : listeners) {
                listener.downloadRemovalFailed();
            }
        }
    }

    private synchronized void notifyDownloadScheduled(Book book) {
        List<DownloadEventsListener> listeners = _listenersByBookId.get(book.getId());
        if (listeners != null) {
            for (DownloadEventsListener listener : listeners) {
                listener.downloadScheduled();
            }
        }
    }

    private synchronized void notifyDownloadCancellationScheduled(Book book) {
        List<DownloadEventsListener> listeners = _listenersByBookId.get(book.getId());
        if (listeners != null) {
            for (DownloadEventsListener listener : listeners) {
                listener.downloadCancellationScheduled();
            }
        }
    }

}
