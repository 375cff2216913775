/*
 * Keeps the download backlog as a FIFO of waiting tasks plus at most one detached task that the
 * download thread is working on. The worker calls detachForDownload, runs the task, then
 * removeDownloaded; until then the detached task still counts in isEmpty, size, isQueued and
 * getQueuedBookIds. Every method synchronizes on the single instance, so the manager and the
 * service thread can change it concurrently.
 */
package com.zalmenex.development.audiocite;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public class DownloadQueue {

    private static final DownloadQueue Instance = new DownloadQueue();
    private final Queue<DownloadTask> _tasks = new ArrayDeque<>();
    /**
     * The detached task, or null when none is being worked on; removals by book id clear it too,
     * which lets the next detachForDownload take a new task.
     */
    private DownloadTask _currentTask;

    public static DownloadQueue getInstance() {
        return Instance;
    }

    private DownloadQueue() {
    }

    public synchronized void add(DownloadTask task) {
        if (task == null)
            throw new IllegalArgumentException("task");

        // Duplicates follow DownloadTask.equals, so the same book id and url is ignored whether it
        // is waiting or detached.
        if (_tasks.contains(task) || task.equals(_currentTask)) {
            Log.i("DownloadQueue", "Task " + task.toString() + " is already in the queue, ignored");
            return;
        }

        _tasks.add(task);
    }

    /**
     * While a task is detached, every call returns it, so repeated calls skip nothing; otherwise
     * the head is polled, giving null on an empty queue.
     */
    public synchronized DownloadTask detachForDownload() {
        if (_currentTask != null)
            return _currentTask;

        _currentTask = _tasks.poll();
        return _currentTask;
    }

    public synchronized void removeDownloaded(DownloadTask task) {
        // VALIDATE
        if (task == null)
            throw new IllegalArgumentException("task");
        if (_currentTask == null)
            throw new IllegalStateException("there is no detached task");
        // Only the detached task may be completed, so a stale task cannot clear a newer one.
        if (!task.equals(_currentTask))
            throw new IllegalStateException("task " + task.toString() + " does not match the current head " + _currentTask.toString());

        _currentTask = null;
    }

    public synchronized void removeAllChaptersForCurrentlyDownloadingBook() {
        if (_currentTask == null)
            throw new IllegalStateException("there is no detached task");
        removeAllChaptersForBook(_currentTask.getBookId());
    }

    public synchronized Integer[] removeAllChaptersForBooksExceptIfCurrentlyDownloading(Integer[] bookIds) {
        List<Integer> res = new LinkedList<>();
        for (Integer i : bookIds) {
            // Ids of the book being downloaded are neither removed nor returned, so callers keep
            // those ids pending.
            if (_currentTask == null || _currentTask.getBookId() != i) {
                removeAllChaptersForBook(i);
                res.add(i);
            }
        }
        return res.toArray(new Integer[res.size()]);
    }

    public synchronized boolean isEmpty() {
        return _tasks.isEmpty() && _currentTask == null;
    }

    public synchronized int size() {
        int size = _tasks.size();
        if (_currentTask != null) {
            size++;
        }
        return size;
    }

    public synchronized void flush() {
        _tasks.clear();
        _currentTask = null;
    }

    public synchronized boolean isFirstInTheQueue(int bookId) {
        if (_currentTask != null) {
            return _currentTask.isFromBook(bookId);
        }
        DownloadTask first = _tasks.peek();
        if (first != null) {
            return first.isFromBook(bookId);
        }
        return false;
    }

    public synchronized boolean isQueued(int bookId) {
        if (_currentTask != null && _currentTask.isFromBook(bookId)) {
            return true;
        }
        for (DownloadTask task : _tasks) {
            if (task.isFromBook(bookId)) {
                return true;
            }
        }
        return false;
    }

    public synchronized Integer[] getQueuedBookIds() {
        Set<Integer> bookIds = new HashSet<Integer>();
        if (_currentTask != null) {
            bookIds.add(_currentTask.getBookId());
        }
        for (DownloadTask task : _tasks) {
            bookIds.add(task.getBookId());
        }
        return bookIds.toArray(new Integer[0]);
    }

    private synchronized void removeAllChaptersForBook(int bookId) {
        if (_currentTask != null && _currentTask.getBookId() == bookId) {
            _currentTask = null;
        }

        // Drains the queue into a temporary one and copies the survivors back in order: [A1, B1,
        // A2] without book A becomes [B1].
        Queue<DownloadTask> remainingTasks = new ArrayDeque<>();
        DownloadTask candidate = _tasks.peek();
        while (candidate != null) {
            DownloadTask task = _tasks.remove();
            if (task.getBookId() != bookId) {
                remainingTasks.add(task);
            }
            candidate = _tasks.peek();
        }

        DownloadTask task = remainingTasks.peek();
        while (task != null) {
            _tasks.add(remainingTasks.remove());
            task = remainingTasks.peek();
        }
    }

}
