/*
 * Holds a listening position for one book: the current track number, the position and duration
 * within that track, and the total track count, all fixed at construction and exposed through
 * getters only.
 */
package com.zalmenex.development.audiocite.data;

public class BookPosition {

    private int _bookId;
    private boolean _isFinished;
    private int _currentTrackNumber;
    private int _currentTrackPosition;
    private int _currentTrackDuration;
    private int _tracksTotal;

    public BookPosition(int bookId, int currentTrackNumber, int currentTrackPosition, int currentTrackDuration, int tracksTotal) {
        _bookId = bookId;
        _isFinished = false;
        _currentTrackNumber = currentTrackNumber;
        _currentTrackPosition = currentTrackPosition;
        _currentTrackDuration = currentTrackDuration;
        _tracksTotal = tracksTotal;
    }

    /**
     * Builds a finished marker whose position equals its duration, 100 of 100 on track 0 of 1
     * track, so position over duration comes to 1.
     */
    public static BookPosition getFinished(int bookId) {
        BookPosition bookPosition = new BookPosition(bookId, 0, 100, 100, 1);
        bookPosition._isFinished = true;

        return bookPosition;
    }

    public int getBookId() {
        return _bookId;
    }

    public boolean isFinished() {
        return _isFinished;
    }

    public int getCurrentTrackNumber() {
        return _currentTrackNumber;
    }

    public int getCurrentTrackPosition() {
        return _currentTrackPosition;
    }

    public int getCurrentTrackDuration() {
        return _currentTrackDuration;
    }

    public int getTracksTotal() {
        return _tracksTotal;
    }
}
