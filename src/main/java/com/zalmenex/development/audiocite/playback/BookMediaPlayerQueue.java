/*
 * Keeps the current audiobook's metadata, track URLs, track index and millisecond position in a
 * State object. Gson writes that object to a private app file and reads it back.
 * initialize(bookId) gets the book from BookCache or from book storage, then sets the track and
 * position from the saved listening position. The player reads getCurrentTrackUrl and feeds
 * positions back through updateCurrentPosition and saveState. Navigation, clearing and broadcasts
 * change State under _stateLock and notify the PlaybackQueueStateListener when one is available.
 * The class also holds an error-retry counter that starts at 3 and an in-memory playback-state
 * value.
 */
package com.zalmenex.development.audiocite.playback;

import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.zalmenex.development.audiocite.AsyncWorkerTask;
import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.BookCache;
import com.zalmenex.development.audiocite.BookListeningPositions;
import com.zalmenex.development.audiocite.ErrorReporter;
import com.zalmenex.development.audiocite.OnError;
import com.zalmenex.development.audiocite.OnSuccess;
import com.zalmenex.development.audiocite.PlaybackQueueStateListener;
import com.zalmenex.development.audiocite.PlaybackQueueStateListenerProvider;
import com.zalmenex.development.audiocite.data.BookPosition;
import com.zalmenex.development.audiocite.data.BookStorageProvider;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class BookMediaPlayerQueue {
    /**
     * One queue per process, created eagerly and shared by every caller of getInstance.
     */
    private static final BookMediaPlayerQueue Instance = new BookMediaPlayerQueue();

    /**
     * Guards changes to _state's fields and the replacement of _state in restoreState; some
     * getters read fields without taking it.
     */
    private final Object _stateLock = new Object();
    private State _state = new State();

    /**
     * The file name joins the name, the version and the extension, giving
     * media_player_queue1.0.json.
     */
    private static final String MediaPlayerQueueVersion = "1.0";
    private static final String MediaPlayerQueueFileName = "media_player_queue";

    /**
     * Decremented by useRetry down to a floor of 0 and set back to 3 by resetRetries; canRetry is
     * true while any retries remain.
     */
    private int _retriesOnErrorLeft = 3;
    private final Object _retriesLock = new Object();

    // Note: this is a UI state, not model state that is saved on disk
    // This only survives as long as the application process is alive
    private int _playbackState = PlaybackStateCompat.STATE_NONE;

    private BookMediaPlayerQueue() {
    }

    public static BookMediaPlayerQueue getInstance() {
        return Instance;
    }

    /**
     * bookId must parse as an int, and a non-numeric id throws NumberFormatException. A book
     * already loaded goes through AsyncWorkerTask with the same callbacks as a fetched one. On
     * success onLoaded refreshes the cache, fills the queue and only then calls onSuccess. On
     * failure a connection error is shown before onError runs.
     */
    public void initialize(final String bookId, final OnSuccess<Book> onSuccess, final OnError onError) {
        final OnSuccess<Book> onLoaded = new OnSuccess<Book>() {
            @Override
            public void call(Book book) {
                BookCache.getInstance().updateBook(book);
                BookMediaPlayerQueue.this.initialize(book);
                onSuccess.call(book);
            }
        };

        OnError onLoadError = new OnError() {
            @Override
            public void call(Exception ex) {
                ErrorReporter.showConnectionError();
                onError.call(ex);
            }
        };

        int bookIdInt = Integer.parseInt(bookId);
        final Book book = BookCache.getInstance().getBook(bookIdInt);
        if(book.getIsLoaded()) {
            AsyncWorkerTask.Worker<Book> worker = new AsyncWorkerTask.Worker<Book>() {
                @Override
                public Book getResult() {
                    return book;
                }
            };
            new AsyncWorkerTask<Book>(worker, onLoaded, onLoadError)
                    .execute();
        }
        else {
            BookStorageProvider.getBookStorage().getBookDetails(book.getId(), onLoaded, onLoadError);
        }
    }

    /**
     * A finished book restarts at track 0 and position 0, and any other book resumes at its saved
     * track and position. The listener is notified after the lock is released.
     */
    private void initialize(Book book) {
        synchronized (_stateLock) {
            _state.bookId = book.getId();
            _state.imageUrl = book.getImageUrl();
            _state.author = book.getAuthor();
            _state.title = book.getTitle();
            _state.tracks = book.getFiles();
            BookPosition bookPosition = BookListeningPositions.getInstance().getBookPosition(book.getId());
            if(bookPosition.isFinished()) {
                _state.trackNumber = 0;
                _state.currentPosition = 0;
            }
            else {
                _state.trackNumber = bookPosition.getCurrentTrackNumber();
                _state.currentPosition = bookPosition.getCurrentTrackPosition();
            }
        }
        PlaybackQueueStateListener listener = PlaybackQueueStateListenerProvider.tryGetPlaybackQueueStateListener();
        if (listener != null) {
            listener.onPlaybackQueueInitialized(book.getImageUrl(), book.getAuthor(), book.getTitle());
        }
    }

    public int getBookId() {
        return _state.bookId;
    }

    public String getImageUrl() {
        return _state.imageUrl;
    }

    public String getAuthor() {
        return _state.author;
    }

    public String getTitle() {
        return _state.title;
    }

    public int getCurrentTrackNumber() {
        return _state.trackNumber;
    }

    /**
     * Returns 0 both when there are no tracks and when the index is at or past the end. For
     * example, with 5 tracks and trackNumber 5 it returns 0, not 5.
     */
    public int getNumberOfTracks() {
        synchronized (_stateLock) {
            if(_state.tracks == null || _state.tracks.length <= _state.trackNumber) {
                return 0;
            }
            return _state.tracks.length;
        }
    }

    /**
     * Returns null in the same cases that make getNumberOfTracks return 0; this value is what the
     * player looks up in the cache and streams.
     */
    public String getCurrentTrackUrl() {
        synchronized (_stateLock) {
            if(_state.tracks == null || _state.tracks.length <= _state.trackNumber) {
                return null;
            }
            return _state.tracks[_state.trackNumber];
        }
    }

    public int getCurrentTrackPosition() {
        return _state.currentPosition;
    }

    /**
     * Holds a PlaybackStateCompat constant, starting at STATE_NONE; it lives only in memory, is
     * not part of State and is not written by saveState.
     */
    public int getPlaybackState() {
        return _playbackState;
    }

    public void setPlaybackState(int playbackState) {
        _playbackState = playbackState;
    }

    /**
     * Stores the position in milliseconds on State, then records a BookPosition that includes the
     * track count from State.
     */
    public void updateCurrentPosition(int newCurrentPosition, int duration) {
        _state.currentPosition = newCurrentPosition;
        BookListeningPositions.getInstance().updateBookPosition(
                new BookPosition(_state.bookId, _state.trackNumber, _state.currentPosition, duration, _state.tracks.length));
    }

    /**
     * The position always resets to 0. At track 0 the index stays at 0 and the method returns
     * false, so the caller can tell that nothing changed.
     */
    public boolean moveToPreviousTrack() {
        synchronized (_stateLock) {
            _state.currentPosition = 0;
            _state.trackNumber--;
            if(_state.trackNumber < 0) {
                _state.trackNumber = 0;
                return false;
            }
        }
        return true;
    }

    /**
     * When this returns false, the index stays one past the last track. For example, with 3 tracks
     * index 2 becomes 3, so getCurrentTrackUrl gives null until the index is changed again.
     */
    public boolean moveToNextTrack() {
        synchronized (_stateLock) {
            _state.currentPosition = 0;
            _state.trackNumber++;
            if(_state.trackNumber >= _state.tracks.length) {
                // Playlist finished playing
                return false;
            }
            return true;
        }
    }

    public boolean isEmpty() {
        synchronized (_stateLock) {
            return _state.tracks == null || _state.tracks.length == 0;
        }
    }

    /**
     * Drops only the tracks, index and position; the book id, title, author and image stay, so
     * broadcastFinishedPlayingBook can still name the book.
     */
    public void clear() {
        synchronized (_stateLock) {
            _state.tracks = null;
            _state.trackNumber = 0;
            _state.currentPosition = 0;
        }
        PlaybackQueueStateListener listener = PlaybackQueueStateListenerProvider.tryGetPlaybackQueueStateListener();
        if (listener != null) {
            listener.onPlaybackQueueCleared();
        }
    }

    /**
     * Synchronized on this, so restore, save and remove never overlap; _stateLock is taken only to
     * swap in the parsed State. A missing file throws an IOException, which is logged, and an
     * empty file makes Gson return null; in both cases the current state stays.
     */
    public synchronized void restoreState(Context context) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = new BufferedInputStream(context.openFileInput(MediaPlayerQueueFileName + MediaPlayerQueueVersion + ".json"));
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String json = sb.toString();
            Gson gson = new Gson();
            // Gson fills fields by name; a key missing from the file leaves that field at its Java
            // default.
            State state = gson.fromJson(json, State.class);
            if(state != null) {
                synchronized (_stateLock) {
                    _state = state;
                }

                PlaybackQueueStateListener listener = PlaybackQueueStateListenerProvider.tryGetPlaybackQueueStateListener();
                if (listener != null) {
                    listener.onPlaybackQueueInitialized(state.imageUrl, state.author, state.title);
                }
            }
        }
        catch (JsonSyntaxException ex) {
            Log.e("BookMediaPlayerQueue", "Could not read media player queue", ex);
        }
        catch (IOException ex) {
            Log.e("BookMediaPlayerQueue", "Could not read media player queue", ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    Log.e("BookMediaPlayerQueue", "Error closing reader", ex);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e("BookMediaPlayerQueue", "Error closing stream", ex);
                }
            }
        }
    }

    public synchronized void removeState(Context context) {
        context.deleteFile(MediaPlayerQueueFileName + MediaPlayerQueueVersion + ".json");
    }

    public synchronized void saveState(Context context) {
        Gson gson = new Gson();
        String json;
        synchronized (_stateLock) {
            // Serialized under the lock, since initialize changes the fields one by one. The file
            // is then overwritten in full, in app-private mode.
            json = gson.toJson(_state, State.class);
        }

        OutputStreamWriter writer = null;
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(context.openFileOutput(MediaPlayerQueueFileName + MediaPlayerQueueVersion + ".json", Context.MODE_PRIVATE));
            writer = new OutputStreamWriter(outputStream);
            writer.write(json);

            outputStream.flush();
        }
        catch (IOException ex) {
            Log.e("BookMediaPlayerQueue", "Could not write media player queue", ex);
        }
        finally {
            // Closing the writer flushes its buffered characters into the stream and closes it.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    Log.e("BookMediaPlayerQueue", "Error closing writer", ex);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    Log.e("BookMediaPlayerQueue", "Error closing stream", ex);
                }
            }
        }
    }

    /**
     * The BookPosition is built under the lock and reused outside it, so the listener receives the
     * same track number and count that were recorded.
     */
    public void broadcastPlaybackPosition(int currentPosition, int duration) {
        BookPosition bookPosition;
        synchronized (_stateLock) {
            // Runs on the timer thread while clear() may run on another; a cleared queue has no
            // position to broadcast.
            if (_state.tracks == null) {
                return;
            }
            bookPosition = new BookPosition(
                    _state.bookId,
                    _state.trackNumber,
                    currentPosition, duration, _state.tracks.length);
        }
        BookListeningPositions.getInstance().updateBookPosition(bookPosition);

        PlaybackQueueStateListener listener = PlaybackQueueStateListenerProvider.tryGetPlaybackQueueStateListener();
        if (listener != null) {
            listener.onPlaybackPositionUpdated(bookPosition.getBookId(), currentPosition, duration,
                    bookPosition.getCurrentTrackNumber(), bookPosition.getTracksTotal());
        }
    }

    /**
     * Marks the book finished, so its next initialize restarts at track 0. The listener receives
     * fixed values, 100 of 100 on track 0 of 1, so the position reads as complete.
     */
    public void broadcastFinishedPlayingBook() {
        BookListeningPositions.getInstance().updateBookPosition(
                BookPosition.getFinished(_state.bookId)
        );

        PlaybackQueueStateListener listener = PlaybackQueueStateListenerProvider.tryGetPlaybackQueueStateListener();
        if (listener != null) {
            listener.onPlaybackPositionUpdated(_state.bookId, 100, 100, 0, 1);
        }
    }

    public boolean canRetry() {
        synchronized (_retriesLock) {
            return _retriesOnErrorLeft > 0;
        }
    }

    public void useRetry() {
        synchronized (_retriesLock) {
            if (_retriesOnErrorLeft > 0) {
                _retriesOnErrorLeft--;
            }
        }
    }

    public void resetRetries() {
        synchronized (_retriesLock) {
            _retriesOnErrorLeft = 3;
        }
    }

    /**
     * Gson uses these field names as the JSON keys of the saved file, so renaming a field stops
     * older saved files from filling it.
     */
    private static class State {
        int bookId;
        String imageUrl;
        String author;
        String title;
        String[] tracks;
        int trackNumber;
        int currentPosition;    // Millis
    }
}
