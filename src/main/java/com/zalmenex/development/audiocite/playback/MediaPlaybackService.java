package com.zalmenex.development.audiocite.playback;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.BookListeningPositions;
import com.zalmenex.development.audiocite.ImageLoader;
import com.zalmenex.development.audiocite.OnError;
import com.zalmenex.development.audiocite.OnSuccess;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.Util;
import com.zalmenex.development.audiocite.ui.MainActivity;
import com.zalmenex.development.audiocite.ui.MainController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MediaPlaybackService extends MediaBrowserServiceCompat
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener
{

    /**
     * Records why the player is being prepared, and onPrepared reads it to decide what to do. New
     * session: seek to the saved position and play. Next chapter or skip while playing: play from
     * the start. Restore or skip while paused: seek only and stay paused. NONE falls into the
     * logged branch.
     */
    private enum ReasonForPreparingPlayback
    {
        NONE,
        STARTED_NEW_SESSION_FROM_BEGINNING,
        RESTORED_FROM_PREVIOUS_SESSION,
        FINISHED_CURRENT_AND_MOVED_TO_NEXT_CHAPTER,
        SKIPPED_CHAPTER_PLAYING,
        SKIPPED_CHAPTER_PAUSED;
    }

    private static final long PREMATURE_COMPLETION_INTERVAL = 1000L; // 1 second
    private static final long NO_DELAY = 0L;
    private static final long EVERY_HALF_SECOND = 500L;

    private WifiManager.WifiLock _wifiLock;

    private final IntentFilter _noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private MediaSessionCompat _mediaSession;
    private NotificationCompat.Builder _notificationBuilder;
    private Notification _actualNotification;
    private ReasonForPreparingPlayback _reasonForPreparingPlayback = ReasonForPreparingPlayback.NONE;

    private ScheduledExecutorService _scheduledExecutor;
    private ScheduledFuture<?> _playbackTimerFuture;
    private final Object _playbackTimerLock = new Object();

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        // Accepts every client. The root id is the app name, and browsing returns no items, so
        // clients connect only to get the session token.
        return new BrowserRoot(getString(R.string.app_name), null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result)
    {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        result.sendResult(mediaItems);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MediaPlaybackService");

        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        _mediaSession = new MediaSessionCompat(getApplicationContext(), "MediaPlaybackService", mediaButtonReceiver,
                null /* MediaButtonIntent */);

        // Indicate that the MediaSession handles transport control commands through its MediaSessionCompat.Callback.
        _mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);

        // _mediaSessionCallback has methods that handle callbacks from a media controller
        _mediaSession.setCallback(_mediaSessionCallback);

        // Set the session's token so that client activities can communicate with it.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        _mediaSession.setMediaButtonReceiver(mbrIntent);

        // MediaBrowser clients can connect to the session only after the token is set.
        setSessionToken(_mediaSession.getSessionToken());

        // Initialize the public facing object
        BookListeningPositions.getInstance().initialize();

        // Restore the book from the previous session, if any
        BookMediaPlayerQueue.getInstance().restoreState(getApplicationContext());
        // A restored book is prepared with RESTORED_FROM_PREVIOUS_SESSION, so onPrepared seeks to
        // the saved position but does not start playing.
        if (!BookMediaPlayerQueue.getInstance().isEmpty()) {
            setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
            _reasonForPreparingPlayback = ReasonForPreparingPlayback.RESTORED_FROM_PREVIOUS_SESSION;
            preparePlayback();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Service is being killed, so make sure we release our resources
        handleStopRequest(true /* releaseSession */, true /* stopService */);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId)
    {
        // A service started with startForegroundService must enter the foreground, with the
        // starting notification while no book has been prepared yet.
        if (_actualNotification != null) {
            startForeground(1, _actualNotification);
        } else {
            startForeground(1, getStartingServiceNotification());
        }

        // Forwards media button intents to _mediaSessionCallback.
        MediaButtonReceiver.handleIntent(_mediaSession, startIntent);
        // Not restarted after being killed; playback is restored in onCreate when the service is
        // next created.
        return START_NOT_STICKY;
    }


    /***********************************************************************************
     * MEDIA SESSION decides on MediaSession actions based on playback states
     **********************************************************************************/
    private void setMediaPlaybackState(int state)
    {
        BookMediaPlayerQueue.getInstance().setPlaybackState(state);

        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();

        long actions = 0;

        // Decide on what actions can the player perform in this state
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY
						| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
						| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
						| PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
                break;
            case PlaybackStateCompat.STATE_ERROR:
                actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                actions = 0;
                break;
        }

        playbackstateBuilder.setActions(actions);
        // Position is not published through the session; the timer broadcasts it through the queue
        // instead.
        playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f);
        _mediaSession.setPlaybackState(playbackstateBuilder.build());
    }

    /**
     * Executed as a continuation of on play from media id
     */
    private void preparePlayback()
    {
        // Metadata must be set before the notification builder, because
        // initializeNotificationBuilder reads it back through the session controller.
        initializeMediaSessionMetadata();
        initializeNotificationBuilder(this, _mediaSession);
        _actualNotification = _notificationBuilder.build();
        startForeground(1, _actualNotification);

        BookMediaPlayer.getInstance().preparePlayback(getApplicationContext(), this, this, this);
    }

    private void initializeMediaSessionMetadata()
    {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        BookMediaPlayerQueue mediaPlayerQueue = BookMediaPlayerQueue.getInstance();
        Bitmap originalBitmap = ImageLoader.getInstance().getCachedBitmap(mediaPlayerQueue.getImageUrl());
        Bitmap iconBitmap = Util.getArtworkBitmap(originalBitmap);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconBitmap);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, iconBitmap);
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, iconBitmap);

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mediaPlayerQueue.getTitle());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mediaPlayerQueue.getAuthor());

        // Published 1-based: current track index 0 is shown as track 1 of N.
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, mediaPlayerQueue.getCurrentTrackNumber() + 1);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, mediaPlayerQueue.getNumberOfTracks());

        _mediaSession.setMetadata(metadataBuilder.build());
    }

    /**
     * Gets a notification that is shown once the service is started, and shows until the playback actually started.
     */
    private Notification getStartingServiceNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MainController.PLAYBACK_NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(getApplicationContext().getText(R.string.starting_playback_service_notification));
        builder.setContentText(getApplicationContext().getText(R.string.starting_playback_service_notification_text));
        builder.setSmallIcon(R.drawable.audiocite48x48_inv);

        return builder.build();
    }

    private void initializeNotificationBuilder(Context context, MediaSessionCompat session)
    {
        MediaControllerCompat controller = session.getController();
        MediaDescriptionCompat mediaDescription = controller.getMetadata().getDescription();

        _notificationBuilder = new NotificationCompat.Builder(context, MainController.PLAYBACK_NOTIFICATION_CHANNEL_ID);

        _notificationBuilder.setSmallIcon(R.drawable.audiocite48x48_inv);
        _notificationBuilder.setContentTitle(mediaDescription.getTitle());
        _notificationBuilder.setContentText(mediaDescription.getSubtitle());
        _notificationBuilder.setLargeIcon(mediaDescription.getIconBitmap());

        // Pressing the notification just opens the activity
        _notificationBuilder.setContentIntent(controller.getSessionActivity());

        // Stop the service when the notification is swiped away
        PendingIntent pendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this,
                PlaybackStateCompat.ACTION_STOP);
        // Swiping the notification away sends ACTION_STOP as a media button event, which reaches
        // onStop.
        _notificationBuilder.setDeleteIntent(pendingIntent);

        // Make notification appear on the Lockscreen
        _notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    private PendingIntent getContentIntentViewBook(int bookId)
    {
        Intent notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.putExtra(SearchManager.EXTRA_DATA_KEY, String.valueOf(bookId));

        // Uses a changing request code so each call yields a distinct PendingIntent. Extras are
        // not part of PendingIntent matching, so with a fixed code and no flags an earlier intent
        // carrying another book id could be returned.
        return PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, 0);
    }

    private void showPlayingNotification()
    {
        // Nothing has been prepared yet, so there is no notification to update.
        if (_notificationBuilder == null) {
            return;
        }

        // The builder is reused between calls and addAction appends, so without clearing the old
        // actions the buttons would pile up.
        _notificationBuilder.mActions.clear();

        // Add previous button
        PendingIntent prevPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        NotificationCompat.Action prevAction = new NotificationCompat.Action(R.drawable.ic_skip_previous_black, getApplicationContext().getText(R.string.prev), prevPendingIntent);
        _notificationBuilder.addAction(prevAction);

        // Add pause button
        PendingIntent pausePendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE);
        NotificationCompat.Action pauseAction = new NotificationCompat.Action(R.drawable.ic_action_pause_black, getApplicationContext().getText(R.string.pause), pausePendingIntent);
        _notificationBuilder.addAction(pauseAction);

        // Add next button
        PendingIntent nextPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        NotificationCompat.Action nextAction = new NotificationCompat.Action(R.drawable.ic_skip_next_black, getApplicationContext().getText(R.string.next), nextPendingIntent);
        _notificationBuilder.addAction(nextAction);

        // Show the play/pause button on compact view of the notification
        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(1)
                .setMediaSession(_mediaSession.getSessionToken());

        _notificationBuilder.setStyle(mediaStyle);

		// Pressing the notification opens the book
		BookMediaPlayerQueue mediaQueue = BookMediaPlayerQueue.getInstance();
		_notificationBuilder.setContentIntent(getContentIntentViewBook(mediaQueue.getBookId()));

        _actualNotification = _notificationBuilder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(1, _actualNotification);
    }

    private void showPausedNotification()
    {
        if (_notificationBuilder == null) {
            return;
        }

        _notificationBuilder.mActions.clear();

        // Add previous button
        PendingIntent prevPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        NotificationCompat.Action prevAction = new NotificationCompat.Action(R.drawable.ic_skip_previous_black, getApplicationContext().getText(R.string.prev), prevPendingIntent);
        _notificationBuilder.addAction(prevAction);

        // Add play button
        PendingIntent playPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE);
        NotificationCompat.Action playAction = new NotificationCompat.Action(R.drawable.ic_action_play_black, getApplicationContext().getText(R.string.play), playPendingIntent);
        _notificationBuilder.addAction(playAction);

        // Add skip button
        PendingIntent nextPendingIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        NotificationCompat.Action nextAction = new NotificationCompat.Action(R.drawable.ic_skip_next_black, getApplicationContext().getText(R.string.next), nextPendingIntent);
        _notificationBuilder.addAction(nextAction);

        android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(1)
                .setMediaSession(_mediaSession.getSessionToken());


        _notificationBuilder.setStyle(mediaStyle);

        // Pressing the notification just opens the book
        BookMediaPlayerQueue mediaQueue = BookMediaPlayerQueue.getInstance();
        _notificationBuilder.setContentIntent(getContentIntentViewBook(mediaQueue.getBookId()));

        _actualNotification = _notificationBuilder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(1, _actualNotification);
    }

    /***********************************************************************************
     * MEDIA PLAYER DELEGATES DECISIONS TO MEDIA SESSION via media session callbacks
     **********************************************************************************/
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // The file may end prematurely in the middle of the chapter.
		// We should notice that this has happened, and restart the chapter (for now).
        long tailLength = mp.getDuration() - mp.getCurrentPosition();
        // A tail over PREMATURE_COMPLETION_INTERVAL means the file ended early. For example,
        // duration 600000 ms and position 420000 ms leave 180000 ms, so the book is reloaded;
        // onPrepared then seeks to the queue's saved position and resumes. A tail of 1000 ms or
        // less counts as a normal end.
        if (tailLength > PREMATURE_COMPLETION_INTERVAL) {

            Log.e("MediaPlaybackService", "Premature playback completion. " + Thread.currentThread().getStackTrace());
            handlePlayFromMediaIdRequest(Integer.toString(BookMediaPlayerQueue.getInstance().getBookId()));

            return;
        }

        playNextTrack(false /* isSkip */);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Sets PAUSED first, so the paths that only seek leave the session paused with PLAY
        // available. The paths that call play() go through onPlay, and handlePlayRequest then
        // moves the state to PLAYING.
        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);

        if (_reasonForPreparingPlayback == ReasonForPreparingPlayback.STARTED_NEW_SESSION_FROM_BEGINNING) {
            mp.seekTo(BookMediaPlayerQueue.getInstance().getCurrentTrackPosition());
            _mediaSession.getController().getTransportControls().play();
        } else if (_reasonForPreparingPlayback == ReasonForPreparingPlayback.FINISHED_CURRENT_AND_MOVED_TO_NEXT_CHAPTER
                || _reasonForPreparingPlayback == ReasonForPreparingPlayback.SKIPPED_CHAPTER_PLAYING) {
            _mediaSession.getController().getTransportControls().play();
        } else if (_reasonForPreparingPlayback == ReasonForPreparingPlayback.RESTORED_FROM_PREVIOUS_SESSION
                || _reasonForPreparingPlayback == ReasonForPreparingPlayback.SKIPPED_CHAPTER_PAUSED) {
            mp.seekTo(BookMediaPlayerQueue.getInstance().getCurrentTrackPosition());
        } else {
            Log.e("MediaPlaybackService", "Unknown Playback State " + _reasonForPreparingPlayback);
        }

        // Creates the timer only if none is running. It survives chapter changes, because
        // handleTrackCompletion does not stop it; only handleStopRequest does.
        startPlaybackTimer();
        // Resets the retry budget only after a successful prepare, so the retries in onError count
        // consecutive failures.
        BookMediaPlayerQueue.getInstance().resetRetries();
    }

    /**
     * Retries by reloading the whole book while the queue allows it; otherwise stops and reports
     * ERROR. Returning true keeps MediaPlayer from also calling onCompletion for this error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // The MediaPlayer has moved to the Error state; retry the book or give up.

        if (BookMediaPlayerQueue.getInstance().canRetry()) {
            Log.e("MediaPlaybackService", "Error on playback, retrying.");
            BookMediaPlayerQueue.getInstance().useRetry();
            handlePlayFromMediaIdRequest(Integer.toString(BookMediaPlayerQueue.getInstance().getBookId()));
        } else {
            handleStopRequest(false /* releaseSession */, true /* stopService */);
            setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR);
        }

        // True indicates we handled the error
        return true;
    }


    /***********************************************************************************
     * FOR AUDIO MANAGER: Stop current playback if the user gave audio to someone else
     **********************************************************************************/
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Both kinds of loss pause, and pausing abandons focus, so playback does not resume by
        // itself. Focus only comes back after a duck, and then the volume is restored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                BookMediaPlayer.getInstance().unduck();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                handlePauseRequest();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                handlePauseRequest();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lowers the volume and keeps playing.
                BookMediaPlayer.getInstance().duck();
                break;
        }
    }

    /***********************************************************************************
     * FOR MEDIA CONTROL: Actual handling of the media player controls
     **********************************************************************************/
    private void handlePlayFromMediaIdRequest(String mediaId)
    {
        // Stop the current playback before starting the requested one. The service keeps running:
        // a retry or an early end reloads the book while no client may be bound, and stopping
        // would destroy the service during the reload.
        handleStopRequest(false /* releaseSession */, false /* stopService */);

        // Update the playback state to Buffering while the player is starting
        setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
        _reasonForPreparingPlayback = ReasonForPreparingPlayback.STARTED_NEW_SESSION_FROM_BEGINNING;

        OnSuccess<Book> storeBookAndPlay = new OnSuccess<Book>()
        {
            @Override
            public void call(Book book)
            {
                preparePlayback();
            }
        };

        OnError onError = new OnError()
        {
            @Override
            public void call(Exception ex)
            {
                setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR);
                // Nothing was loaded to play, so the service stops as a full stop would have.
                stopSelf();
            }
        };

        BookMediaPlayerQueue.getInstance().initialize(mediaId, storeBookAndPlay, onError);
    }

    private void handlePlayRequest()
    {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Request audio focus for uninterrupted playback
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Successfully granted focus

            // Start the service and bring it to the foreground
            ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), MediaPlaybackService.class));
            if (_actualNotification != null) {
                startForeground(1, _actualNotification);
            } else {
                startForeground(1, getStartingServiceNotification());
            }

            // Set the session active (and update state)
            _mediaSession.setActive(true);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

            // Start the playback by media player
            BookMediaPlayer.getInstance().play();

            // WifiLock is reference-counted by default, so a second acquire would need a second
            // release before the lock is freed.
            if (!_wifiLock.isHeld()) {
                // Make sure we don't acquire the lock again if it is already held
                _wifiLock.acquire();
            }

            // Registered on every play. Pause, stop and track completion unregister it and ignore
            // the exception raised when it is not registered.
            registerReceiver(_noisyReceiver, _noisyIntentFilter);

            // Add functionality to the audio notification, once a book has been prepared
            if (_notificationBuilder != null) {
                _actualNotification = _notificationBuilder.build();
                startForeground(1, _actualNotification);
            }
            showPlayingNotification();
        } else {
            setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void handlePauseRequest()
    {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        // Update the playback state
        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);

        // Pause the player
        BookMediaPlayer.getInstance().pause();

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a pause with no play before it.
            unregisterReceiver(_noisyReceiver);
        } catch (IllegalArgumentException e) {
            //ignore
        }

        // Take the service out of the foreground, but still in the background,
        // so it can be interrupted
        stopForeground(false);
        // With stopForeground(false) the notification stays visible; it is replaced by the paused
        // variant with a play button.
        showPausedNotification();
    }

    /**
     * Full teardown: saves positions, stops the timer, drops focus, the receiver, foreground
     * status, the notification and the Wi-Fi lock. Positions are saved while the player has not
     * yet been stopped. releaseSession is true only from onDestroy; stopService is false only
     * when a book is about to be loaded.
     */
    private void handleStopRequest(boolean releaseSession, boolean stopService)
    {
		// Save the current listening position
		BookListeningPositions.getInstance().savePositions(getApplicationContext());

        // Stop the playback timer
		stopPlaybackTimer();

        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        try {
            unregisterReceiver(_noisyReceiver);
        } catch (IllegalArgumentException e) {
            //ignore
        }
        if (stopService) {
            stopSelf();
        }

        // Release or deactivate the session
        if (releaseSession) {
            _mediaSession.release();
        } else {
            _mediaSession.setActive(false);
        }

        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);

        // Stop the player
        BookMediaPlayer.getInstance().stop();

        // Take the service out of the foreground
        stopForeground(true);

        // Remove the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(1);

        if (_wifiLock.isHeld()) {
            _wifiLock.release();
        }
    }

    /**
     * A lighter stop used between chapters. It keeps the timer, foreground status, notification
     * and Wi-Fi lock, so moving to the next chapter does not drop the service from the foreground.
     */
    private void handleTrackCompletion()
    {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);

        try {
            unregisterReceiver(_noisyReceiver);
        } catch (IllegalArgumentException e) {
            //ignore
        }

        // Set the session inactive (and update state)
        _mediaSession.setActive(false);
        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);

        // Stop the player
        BookMediaPlayer.getInstance().stop();
    }

    private void handleSkipToPreviousRequest()
    {
        playPreviousTrack();
    }

    private void handleSkipToNextRequest()
    {
        playNextTrack(true /* isSkip */);
    }

    private void startPlaybackTimer()
    {
        // The timer fields are touched from the main thread and may be read while the task is
        // running, so start and stop share one lock.
        synchronized (_playbackTimerLock) {
            if (_scheduledExecutor == null) {
                _scheduledExecutor = Executors.newScheduledThreadPool(1);

                Runnable timerTask = new Runnable()
                {
                    public void run()
                    {
                        broadcastPlaybackPosition();
                    }
                };

                _playbackTimerFuture = _scheduledExecutor.scheduleAtFixedRate(
                        timerTask,
                        NO_DELAY, EVERY_HALF_SECOND, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void stopPlaybackTimer()
    {
        synchronized (_playbackTimerLock) {
            if (_playbackTimerFuture != null) {
                _playbackTimerFuture.cancel(true);
            }

            if (_scheduledExecutor != null) {
                _scheduledExecutor.shutdown();
            }

            // Clears the executor so the next startPlaybackTimer builds a new one, since a
            // shut-down executor cannot accept tasks.
            _scheduledExecutor = null;
        }
    }

    /**
     * Runs on the executor thread. Every exception is caught because an exception thrown from a
     * scheduleAtFixedRate task cancels all its later runs. Position is published only while
     * PLAYING or PAUSED, never during BUFFERING or STOPPED.
     */
    private void broadcastPlaybackPosition()
    {
		try {
			if (_mediaSession != null) {
				int state = _mediaSession.getController().getPlaybackState().getState();
				if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
					BookMediaPlayerQueue.getInstance().broadcastPlaybackPosition(
							BookMediaPlayer.getInstance().getCurrentPosition(),
							BookMediaPlayer.getInstance().getDuration());
				}
			}
		} catch (Exception ex) {
			Log.e("MediaPlaybackService", "Could not get the position to broadcast", ex);
		}
    }

    private void playNextTrack(boolean isSkip)
    {
        if (BookMediaPlayerQueue.getInstance().moveToNextTrack()) {
            ReasonForPreparingPlayback reason = ReasonForPreparingPlayback.FINISHED_CURRENT_AND_MOVED_TO_NEXT_CHAPTER;
            if (isSkip) {
                // Read before handleTrackCompletion changes the state.
                if (_mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    reason = ReasonForPreparingPlayback.SKIPPED_CHAPTER_PLAYING;
                } else {
                    reason = ReasonForPreparingPlayback.SKIPPED_CHAPTER_PAUSED;
                }
            }

            // Chooses the reason before handleTrackCompletion, because that call sets the state to
            // STOPPED; checked afterwards, a skip while playing would always look like a skip
            // while paused.
            handleTrackCompletion();

			// Update metadata and state
			BookMediaPlayerQueue.getInstance().saveState(getApplicationContext());
			setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
			_reasonForPreparingPlayback = reason;

            BookMediaPlayer.getInstance().preparePlayback(getApplicationContext(),
                    this, this, this);
        } else {
            // End of the book: the saved state is removed so the next onCreate finds an empty
            // queue and does not restore anything.
            handleStopRequest(false /* releaseSession */, true /* stopService */);

            BookMediaPlayerQueue.getInstance().broadcastFinishedPlayingBook();
            BookMediaPlayerQueue.getInstance().clear();
            BookMediaPlayerQueue.getInstance().removeState(getApplicationContext());
        }
    }

    private void playPreviousTrack()
    {
        // If the user presses previous too quickly, the first time represents the intent to return
        // to the beginning of the track, the second time - to the previous track.
        // How do we know if the user wants to return to the beginning of the track, or to go to
        // the previous track? We could provide the user with a grace period to wait, however, in
        // this case the resulting experience is sluggish. Instead, we check if the current position
        // is close to the beginning of the track. If the position is far enough from the beginning,
        // we are going to assume that the user wants to return to the beginning of the track.

        // More than 5 seconds into the track means returning to its beginning
        if (BookMediaPlayer.getInstance().getCurrentPosition() > 5 * 1000) {
            BookMediaPlayer.getInstance().adjustPosition(0);
            return;
        }

        if (BookMediaPlayerQueue.getInstance().moveToPreviousTrack()) {
            ReasonForPreparingPlayback reason;
            if (_mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                reason = ReasonForPreparingPlayback.SKIPPED_CHAPTER_PLAYING;
            } else {
                reason = ReasonForPreparingPlayback.SKIPPED_CHAPTER_PAUSED;
            }

            // Runs after the reason is chosen, for the same reason as in playNextTrack: it sets
            // STOPPED and would hide whether the skip happened during playback.
            handleTrackCompletion();

            // Update metadata and state
            BookMediaPlayerQueue.getInstance().saveState(getApplicationContext());
            setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
            _reasonForPreparingPlayback = reason;

            BookMediaPlayer.getInstance().preparePlayback(getApplicationContext(),
                    this, this, this);
        } else {
            // Already at the first track, so previous only rewinds it.
            BookMediaPlayer.getInstance().adjustPosition(0);
        }
    }


    /***********************************************************************************
     * DEVICE events this service should take care of
     **********************************************************************************/
    // Set up a broadcast receiver that receives events about becoming noisy.
    private final BroadcastReceiver _noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Pause playback, when receiving the events (in the current implementation). Disconnecting
            // headphones, or turning bluetooth audio off.
            if (_mediaSession != null
                    && _mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                _mediaSession.getController().getTransportControls().pause();
            }
        }
    };

    /**
     * Handle media session action callbacks. MediaSession is asking for action to be performed.
     */
    private final MediaSessionCompat.Callback _mediaSessionCallback = new MediaSessionCompat.Callback()
    {
        @Override
        public void onPlay()
        {
            handlePlayRequest();
        }

        @Override
        public void onPause()
        {
            handlePauseRequest();
        }

        @Override
        public void onStop()
        {
            handleStopRequest(false /* releaseSession */, true /* stopService */);
            // The queue is cleared after the stop, so a later play needs onPlayFromMediaId to load
            // a book again.
            BookMediaPlayerQueue.getInstance().clear();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            handlePlayFromMediaIdRequest(mediaId);
        }

        @Override
        public void onSkipToPrevious()
        {
            handleSkipToPreviousRequest();
        }

        @Override
        public void onSkipToNext()
        {
            handleSkipToNextRequest();
        }
    };
}
