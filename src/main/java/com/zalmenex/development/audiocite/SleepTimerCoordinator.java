/*
 * Keeps one process-wide timer as a deadline on the elapsed-realtime clock plus an armed flag,
 * both read and written under the instance lock. setSleepTime arms it and resetSleepTime disarms
 * it; nothing fires unless checkIfTime is called after the deadline, and it fires at most once per
 * arming.
 */
package com.zalmenex.development.audiocite;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.zalmenex.development.audiocite.ui.MainControllerProvider;

/**
 * The sleep timer. When it is due, checkIfTime pauses playback and ends the timer.
 */
public final class SleepTimerCoordinator {
    private static final SleepTimerCoordinator Instance = new SleepTimerCoordinator();

    private boolean _isActivated;
    private long _sleepAt;

    private SleepTimerCoordinator() {
    }

    public static SleepTimerCoordinator getInstance() {
        return Instance;
    }

    public synchronized void setSleepTime(int minutes) {
        // The multiplication widens minutes to long, so 15 gives a deadline 900000 ms from now;
        // this clock keeps counting through deep sleep and ignores wall-clock changes.
        _sleepAt = SystemClock.elapsedRealtime() + minutes * DateUtils.MINUTE_IN_MILLIS;
        _isActivated = true;
    }

    public synchronized void resetSleepTime() {
        // Only the flag is cleared; _sleepAt keeps the old deadline, which timeUntilSleep still
        // counts from.
        _isActivated = false;
    }

    public synchronized boolean isTimerActivated() {
        return _isActivated;
    }

    public void checkIfTime() {
        synchronized (this) {
            if (!_isActivated || SystemClock.elapsedRealtime() < _sleepAt) {
                return;
            }
            // Clearing the flag under the lock lets only one of several concurrent callers go on
            // to pause, and the pause runs outside the lock.
            _isActivated = false;
        }
        MainControllerProvider.getMainController().pause();
    }

    /**
     * The time left, as "MM:SS" (or "H:MM:SS"); "00:00" once due.
     */
    public synchronized String timeUntilSleep() {
        long left = Math.max(0, _sleepAt - SystemClock.elapsedRealtime());
        // Truncated to whole seconds: 125000 ms left gives 125 s, shown as "02:05"; 59999 ms gives
        // "00:59".
        return DateUtils.formatElapsedTime(left / DateUtils.SECOND_IN_MILLIS);
    }
}
