/*
 * Plays the queue's current track through a single Android MediaPlayer that is shared by the whole
 * process. preparePlayback builds and configures a new player. It points the player at a cached
 * local file when AudioFileCache returns a path, and at the track URL otherwise. It then swaps the
 * new player in under _mediaPlayerLock and prepares it asynchronously. onPrepared sets _isPrepared
 * only for the player that is still current, then forwards to the caller's listener. Until that
 * happens, every control silently does nothing and every getter returns 0. pause and savePosition
 * push the position into BookMediaPlayerQueue, which then saves the queue and the listening
 * positions to disk.
 */
package com.zalmenex.development.audiocite.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import com.zalmenex.development.audiocite.AudioFileCache;
import com.zalmenex.development.audiocite.BookListeningPositions;

import java.io.IOException;

public final class BookMediaPlayer implements MediaPlayer.OnPreparedListener {
    public static final float VOLUME_NORMAL = 1.0f;
    public static final float VOLUME_DUCK = 0.2f;
    /**
     * Durations in milliseconds: 30000 and 10000 are the skip steps, and 5000 is how far
     * savePosition winds back.
     */
    public static final int THIRTY_SECONDS = 30000;
    public static final int TEN_SECONDS = 10000;
    public static final int POSITION_OVERLAP = 5000;

    /**
     * Created eagerly, so every caller shares this one player wrapper and its listeners.
     */
    private static final BookMediaPlayer Instance = new BookMediaPlayer();

    /**
     * Set by preparePlayback and used by savePosition for file writes; savePosition only reaches
     * those writes once a player exists, and a player only exists after preparePlayback has set
     * this.
     */
    private Context _context;
    private MediaPlayer _mediaPlayer;
    /**
     * Guards swapping _mediaPlayer, _isPrepared and _fromCache; listener callbacks and disk writes
     * run after it is released.
     */
    private final Object _mediaPlayerLock = new Object();
    /**
     * False from the moment a player is created until onPrepared reports that same player, so
     * start, pause, seekTo and position reads only reach a prepared player.
     */
    private boolean _isPrepared = false;
    private boolean _fromCache;
    private MediaPlayer.OnCompletionListener _onCompletionListener;
    private MediaPlayer.OnPreparedListener _onPreparedListener;
    private MediaPlayer.OnErrorListener _onErrorListener;

    private BookMediaPlayer() {
    }

    public static BookMediaPlayer getInstance() {
        return Instance;
    }

    /**
     * Each call replaces any earlier player and all three listeners, and a null argument throws
     * before any state changes; the queue must already have a current track, whose URL selects
     * both the cache entry and the stream.
     */
    public void preparePlayback(
            Context context,
            MediaPlayer.OnCompletionListener onCompletionListener,
            MediaPlayer.OnPreparedListener onPreparedListener,
            MediaPlayer.OnErrorListener onErrorListener) {
        if(context == null) {
            throw new IllegalArgumentException("context");
        }
        if(onCompletionListener == null) {
            throw new IllegalArgumentException("onCompletionListener");
        }
        if(onPreparedListener == null) {
            throw new IllegalArgumentException("onPreparedListener");
        }
        if(onErrorListener == null) {
            throw new IllegalArgumentException("onErrorListener");
        }

        _context = context;
        _onCompletionListener = onCompletionListener;
        _onPreparedListener = onPreparedListener;
        _onErrorListener = onErrorListener;

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(_context, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
        mediaPlayer.setOnCompletionListener(_onCompletionListener);
        // This object, not the caller's listener, receives the prepared callback, so a late
        // callback from a replaced player can be recognised and dropped.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(_onErrorListener);

        // On IOException the flag stays false, and the failure goes to the error listener below.
        boolean retrievedFromCache = false;
        IOException dataSourceError = null;
        try {
            BookMediaPlayerQueue queue = BookMediaPlayerQueue.getInstance();
            // The lookup keys on both the book id and the track URL; a non-null result is a local
            // path, and null means the track is streamed from its URL.
            String localFilePath = AudioFileCache.getInstance().getAudioFile(queue.getBookId(), queue.getCurrentTrackUrl());
            if(localFilePath != null) {
                mediaPlayer.setDataSource(localFilePath);
                retrievedFromCache = true;
            }
            else {
                retrievedFromCache = false;
                mediaPlayer.setDataSource(queue.getCurrentTrackUrl());
            }
        } catch (IOException e) {
            retrievedFromCache = false;
            dataSourceError = e;
            Log.e("BookMediaPlayer", "Error setting datasource", e);
        }

        // The old player is stopped only if it is prepared and playing, since stop is only called
        // in those states; it is then released whatever its state.
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null) {
                if(_isPrepared && _mediaPlayer.isPlaying()) {
                    _mediaPlayer.stop();
                }
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
            _mediaPlayer = mediaPlayer;
            // Reset because the new player has not been prepared yet, so every control stays inert
            // until its own onPrepared arrives.
            _isPrepared = false;
            _fromCache = retrievedFromCache;
        }
        if (dataSourceError == null) {
            mediaPlayer.prepareAsync(); // prepare async to not block main thread
        } else {
            // A player without a data source cannot be prepared; the error listener retries or
            // reports the error, as for an error while preparing.
            _onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Does nothing unless the current player is prepared and paused; there is no queued start for
     * a player that is still preparing.
     */
    public void play() {
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null && _isPrepared && !_mediaPlayer.isPlaying()) {
                _mediaPlayer.start();
            }
        }
    }

    /**
     * Saving happens after the lock is released, so the disk writes never hold _mediaPlayerLock;
     * savePosition takes the lock again to read the position.
     */
    public void pause() {
        boolean needToSave = false;
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null && _isPrepared && _mediaPlayer.isPlaying()) {
                _mediaPlayer.pause();
                needToSave = true;
            }
        }
        if(needToSave) {
            savePosition();
        }
    }

    /**
     * Releases the player without saving its position and keeps the listeners, so a later
     * preparePlayback starts from fresh state.
     */
    public void stop() {
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null) {
                if(_isPrepared && _mediaPlayer.isPlaying()) {
                    _mediaPlayer.stop();
                }
                _mediaPlayer.release();
                _mediaPlayer = null;
                _isPrepared = false;
                _fromCache = false;
            }
        }
    }

    public void duck() {
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null && _isPrepared) {
                _mediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK);
            }
        }
    }

    /**
     * Undoes duck once focus comes back.
     */
    public void unduck() {
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null && _isPrepared) {
                _mediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
            }
        }
    }

    /**
     * The position is read and wound back under the lock, and the persistence runs outside it. For
     * example, 12000 ms saves 7000, and 4000 ms saves 0; the duration is stored as reported.
     */
    public void savePosition() {
        boolean isValid = false;
        int currentPosition = 0;
        int duration = 0;
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null && _isPrepared) {
                currentPosition = _mediaPlayer.getCurrentPosition();
                if(currentPosition > POSITION_OVERLAP) {
                    // Position should be saved, but continuation should overlap a little
                    currentPosition -= POSITION_OVERLAP;
                }
                else {
                    currentPosition = 0;
                }
                duration = _mediaPlayer.getDuration();
                isValid = true;
            }
        }
        if(isValid) {
            BookMediaPlayerQueue.getInstance().updateCurrentPosition(currentPosition, duration);
            BookMediaPlayerQueue.getInstance().saveState(_context);
            BookListeningPositions.getInstance().savePositions(_context);
        }
    }

    /**
     * Seeks back 10 s without going below zero: 25000 ms becomes 15000, and 8000 ms becomes 0.
     */
    public void replay10sec() {
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null && _isPrepared) {
                int timeAfter = _mediaPlayer.getCurrentPosition();
                if(timeAfter > TEN_SECONDS) {
                    timeAfter -= TEN_SECONDS;
                }
                else {
                    timeAfter = 0;
                }
                _mediaPlayer.seekTo(timeAfter);
            }
        }
    }

    /**
     * Adds 30000 ms to the current position and passes the sum to seekTo without comparing it to
     * getDuration.
     */
    public void forward30sec() {
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null && _isPrepared) {
                int timeAfter = _mediaPlayer.getCurrentPosition() + THIRTY_SECONDS;
                _mediaPlayer.seekTo(timeAfter);
            }
        }
    }

    /**
     * toPosition is passed unchanged to seekTo, which takes milliseconds.
     */
    public void adjustPosition(int toPosition) {
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null && _isPrepared) {
                _mediaPlayer.seekTo(toPosition);
            }
        }
    }

    /**
     * Returns 0 while no prepared player exists, which reads the same as the very start of a
     * track.
     */
    public int getCurrentPosition() {
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null && _isPrepared) {
                return _mediaPlayer.getCurrentPosition();
            } else {
                return 0;
            }
        }
    }

    public int getDuration() {
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null && _isPrepared) {
                return _mediaPlayer.getDuration();
            } else {
                return 0;
            }
        }
    }

    /**
     * Records the source chosen for the current player: true only for a local cached file, false
     * after stop, a cache miss or a setDataSource failure.
     */
    public boolean isFromCache() {
        return _fromCache;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        boolean isCurrentPlayer = false;
        synchronized (_mediaPlayerLock) {
            if(_mediaPlayer != null && mediaPlayer == _mediaPlayer) {
                isCurrentPlayer = true;
                _isPrepared = true;
            }
        }
        if(isCurrentPlayer) {
            _onPreparedListener.onPrepared(mediaPlayer);
        }
    }
}
