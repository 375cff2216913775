/*
 * Application subclass that keeps the application context in a static field for code without its
 * own Context, and installs a process-wide uncaught-exception handler. On a crash the handler
 * saves the playback position if a book is playing, then reports the crash through the journey
 * connector. Finally it passes the exception to the handler installed before, so the app still
 * crashes as it normally would.
 */
package com.zalmenex.development.audiocite;

import android.app.Application;
import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.zalmenex.development.audiocite.playback.BookMediaPlayer;
import com.zalmenex.development.audiocite.playback.BookMediaPlayerQueue;

public class MyApplication extends Application {
    /**
     * Set in onCreate, so getGlobalApplicationContext returns null if called before then.
     */
    private static Context Context;

    private Thread.UncaughtExceptionHandler _defaultUncaughtExceptionHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        Context = getApplicationContext();

        // The previous default handler is saved before it is replaced, so the crash can be passed
        // on to it afterwards.
        _defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
            }
        });
    }

    public static Context getGlobalApplicationContext() {
        return Context;
    }

    private void handleUncaughtException(Thread thread, Throwable ex) {
        // Each step has its own catch, so a failure while saving the position still lets the crash
        // be reported. The finally block passes the crash on even if a step throws something its
        // catch does not handle.
        try {
            // Save the playback position while playing
            try {
                if (BookMediaPlayerQueue.getInstance().getPlaybackState() == PlaybackStateCompat.STATE_PLAYING) {
                    BookMediaPlayer.getInstance().savePosition();
                }
            }
            catch (Exception e) {
                Log.e("MyApplication", "Exception while saving the queue", e);
            }

            // Save the exception
            try {
                JourneyConnectorProvider.getInstance().reportCrash(this);
            }
            catch (Exception e) {
                Log.e("MyApplication", "Exception while saving the exception", e);
            }
        }
        finally {
            // Let it crash
            _defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }
}
