/*
 * Runs downloads in a foreground service whose single worker thread drains DownloadQueue. For each
 * detached task it may wait for Wi-Fi, makes up to three attempts with a pause after each failure,
 * then either completes the task or unschedules the rest of its book, updating the foreground
 * notification at each stage. A start command without the cancel action starts a worker only when
 * none is marked scheduled; a cancel command interrupts the worker. The scheduled flag, the worker
 * reference and the last start id are shared between onStartCommand and the worker under the
 * service's monitor.
 */
package com.zalmenex.development.audiocite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.zalmenex.development.audiocite.ui.MainActivity;
import com.zalmenex.development.audiocite.ui.MainController;

import java.io.IOException;

public class DownloadService extends Service {

    public final static String CANCEL_ACTION = "CANCEL";

    /**
     * Separate ids let the finished and failed notifications outlive the foreground one that
     * stopForeground removes; a later result of the same kind replaces the earlier one.
     */
    private final static int DOWNLOADING_NOTIFICATION_ID = 17;
    private final static int DOWNLOADED_NOTIFICATION_ID = 18;
    private final static int DOWNLOAD_FAILED_NOTIFICATION_ID = 19;

    /**
     * Two failures followed by a success still count as success; three failures, with a 3000 ms
     * pause after each one including the last, unschedule the book.
     */
    private final static int RETRIES_TOTAL = 3;
    private final static int WAIT_BEFORE_RETRY_INTERVAL = 3000; // in milliseconds
    /**
     * Interval between connectivity checks while waiting for Wi-Fi, which also bounds how long a
     * cancellation request waits to be noticed there.
     */
    private final static int WIFI_POLLING_INTERVAL = 10000; // in milliseconds

    private Thread _thread;
    private Runnable _handler;
    private NotificationManager _notificationManager;
    /**
     * True while a worker is expected to keep draining the queue; set when onStartCommand starts
     * one and recomputed by hasQueuedTasks on every loop.
     */
    private boolean _isThreadScheduled;
    /**
     * stopSelf(int) only stops the service if this is still the latest start id, so a start
     * command that arrives after this id was stored keeps the service alive.
     */
    private int _lastStartId;
    /**
     * Keeps Wi-Fi on while the worker downloads; acquired in start and released in stop.
     */
    private WifiManager.WifiLock _wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();

        // A service started through startForegroundService must enter the foreground shortly after
        // it starts, so this happens before any other setup.
        startForeground(DOWNLOADING_NOTIFICATION_ID, getStartingServiceNotification());

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadService");

        _notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        _handler = new Runnable() {
            @Override
            public void run() {
                handleRequest();
            }
        };
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel action comes from the notification's cancel button; it only interrupts a
        // running worker and never starts one.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            synchronized (this) {
                _lastStartId = startId;
                if (_isThreadScheduled) {
                    // An interrupt during one of the worker's sleeps surfaces as
                    // InterruptedException, which the outer catch in handleRequest turns into
                    // unscheduling all downloads.
                    _thread.interrupt();
                }
            }
        } else {
            synchronized (this) {
                _lastStartId = startId;
                if (!_isThreadScheduled) {
                    _thread = new Thread(_handler);
                    _thread.start();
                    _isThreadScheduled = true;
                }
            }
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void handleRequest() {
        start();

        // Enters the foreground again, since the stop at the end of an earlier worker removed the
        // foreground notification.
        startForeground(DOWNLOADING_NOTIFICATION_ID, getStartingServiceNotification());

        DownloadQueue queue = DownloadQueue.getInstance();

        try {
            // Checked again after every task, so chapters queued while the worker runs are handled
            // by this same worker.
            while (hasQueuedTasks(queue)) {
                try {
                    // A DownloadCancelledException from the Wi-Fi wait or from the download is
                    // caught per task: only that book is unscheduled and the loop goes on.
                    DownloadTask task = queue.detachForDownload();
                    if (task != null) {
                        boolean isSuccessful = false;
                        int retries = RETRIES_TOTAL;
                        do {
                            // The preference is read on every attempt, so a change takes effect at
                            // the next retry; it defaults to Wi-Fi only.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                            boolean shouldOnlyDownloadOnWifi = prefs.getBoolean("pref_download_wifi_only", true);
                            if (shouldOnlyDownloadOnWifi) {
                                // Calling startForeground again with the same id only replaces the
                                // notification, here to show the chapter is waiting for Wi-Fi.
                                startForeground(DOWNLOADING_NOTIFICATION_ID, getPreparingDownloadNotification(task));
                                waitUntilOnWIFI(task.getBookId());
                            }

                            startForeground(DOWNLOADING_NOTIFICATION_ID, getDownloadingNotification(task));

                            // Only IOException is retried; cancellation goes to the per-task
                            // catch, interruption to the outer catch, and unchecked exceptions
                            // leave through the finally.
                            isSuccessful = true;
                            try {
                                task.execute();
                            } catch (IOException e) {
                                isSuccessful = false;
                                retries--;
                                Log.e("DownloadService", "Execution failed for task: " + task.toString() + ". Retries left: " + retries);
                            }

                            if (!isSuccessful) {
                                // wait before retrying
                                Thread.sleep(WAIT_BEFORE_RETRY_INTERVAL);
                            }
                        } while (!isSuccessful && retries > 0);

                        if (isSuccessful) {
                            // The detached task is cleared before isQueued, so the check sees only
                            // the book's remaining chapters; false means this was its last one.
                            queue.removeDownloaded(task);
                            if (!queue.isQueued(task.getBookId())) {
                                // notify that the book was downloaded completely
                                showDownloadedNotification(task);
                            }
                        } else {
                            // all retries failed, just unschedule the download
                            showDownloadFailedNotification(task);
                            // Drops the detached task and every queued chapter of the same book;
                            // other books keep their place.
                            DownloadManager.getInstance().internal_unscheduleCurrentlyActiveDownload();
                        }
                    }
                } catch (DownloadCancelledException ex) {
                    // unschedule
                    DownloadManager.getInstance().internal_unscheduleCurrentlyActiveDownload();
                }
            }
        } catch (InterruptedException e) {
            // if download thread is interrupted, then all downloads are unscheduled
            DownloadManager.getInstance().internal_unscheduleAllDownloads();
        } finally {
            // Runs on every exit, including unchecked exceptions, so the Wi-Fi lock is released
            // and, unless a new thread took over, the foreground notification removed.
            stop();
        }
    }

    private void start() {
        startService(new Intent(getApplicationContext(), DownloadService.class));
        // Paired with the release in stop, which runs in the finally of every worker.
        _wifiLock.acquire();
    }

    /**
     * Checked under the monitor that onStartCommand takes: once the queue is found empty, this
     * thread is no longer scheduled, so a chapter queued after this check gets a new thread.
     */
    private synchronized boolean hasQueuedTasks(DownloadQueue queue) {
        _isThreadScheduled = !queue.isEmpty();
        return _isThreadScheduled;
    }

    private void stop() {
        synchronized (this) {
            // A start command after the last check started a new thread, which now runs the
            // service. Otherwise the service stops, unless a start command is still on its way.
            if (_thread == Thread.currentThread()) {
                _isThreadScheduled = false;
                stopSelf(_lastStartId);
                stopForeground(true);
            }
        }

        // release network lock
        if (_wifiLock.isHeld())
            _wifiLock.release();
    }

    /**
     * Returns at once when the active network is Wi-Fi; otherwise it polls every
     * WIFI_POLLING_INTERVAL, throwing DownloadCancelledException once this book has a pending
     * cancellation, or InterruptedException if the worker is interrupted while sleeping.
     */
    private void waitUntilOnWIFI(int bookId) throws InterruptedException {
        ConnectivityManager connManager = (ConnectivityManager) getBaseContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        while (netInfo == null || netInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            // check for cancellation request
            if (DownloadCancellationPendingRequests.getInstance().contains(bookId)) {
                throw new DownloadCancelledException();
            }

            Thread.sleep(WIFI_POLLING_INTERVAL);
            netInfo = connManager.getActiveNetworkInfo();
        }
    }

    /**
     * Shown while the worker starts, before any task is known; tapping it opens the downloads
     * view.
     */
    private Notification getStartingServiceNotification() {
        return new NotificationCompat.Builder(this, MainController.DOWNLOADS_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getApplicationContext().getText(R.string.starting_service_notification))
                .setContentText(getApplicationContext().getText(R.string.starting_service_notification_text))
                .setContentIntent(getContentIntentViewDownloads())
                .setSmallIcon(R.drawable.audiocite48x48_inv)
                .build();
    }

    private Notification getPreparingDownloadNotification(DownloadTask task) {
        return new NotificationCompat.Builder(this, MainController.DOWNLOADS_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getApplicationContext().getText(R.string.preparing_download_notification))
                .setContentText(task.toString())
                .setContentIntent(getContentIntentViewDownloads())
                .setSmallIcon(R.drawable.audiocite48x48_inv)
                .addAction(getCancelAction())
                .build();
    }

    private Notification getDownloadingNotification(DownloadTask task) {
        return new NotificationCompat.Builder(this, MainController.DOWNLOADS_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getApplicationContext().getText(R.string.downloading_notification))
                .setContentText(task.toString())
                .setContentIntent(getContentIntentViewDownloads())
                .setSmallIcon(R.drawable.audiocite48x48_inv)
                .addAction(getCancelAction())
                .build();
    }

    private void showDownloadedNotification(DownloadTask task) {
        Notification notification = new NotificationCompat.Builder(this, MainController.DOWNLOADS_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getApplicationContext().getText(R.string.downloaded_notification))
                .setContentText(task.getBookTitle())
                .setContentIntent(getContentIntentViewBook(task))
                .setSmallIcon(R.drawable.audiocite48x48_inv)
                .build();
        _notificationManager.notify(DOWNLOADED_NOTIFICATION_ID, notification);
    }

    private void showDownloadFailedNotification(DownloadTask task) {
        Notification notification = new NotificationCompat.Builder(this, MainController.DOWNLOADS_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getApplicationContext().getText(R.string.download_failed_notification))
                .setContentText(task.getBookTitle())
                .setContentIntent(getContentIntentViewBook(task))
                .setSmallIcon(R.drawable.audiocite48x48_inv)
                .build();
        _notificationManager.notify(DOWNLOAD_FAILED_NOTIFICATION_ID, notification);
    }

    /**
     * Targets this service with the cancel action so the button reaches onStartCommand; the
     * request code and flags are fixed, so each call yields the same PendingIntent.
     */
    private NotificationCompat.Action getCancelAction() {
        // setup action for cancel button
        Intent cancelIntent = new Intent(this, DownloadService.class);
        cancelIntent.setAction(DownloadService.CANCEL_ACTION);
        PendingIntent cancelPendingIntent = PendingIntent.getService(this, 0, cancelIntent, 0);
        return new NotificationCompat.Action.Builder(
                R.drawable.ic_action_close,
                getApplicationContext().getText(R.string.cancel_download),
                cancelPendingIntent)
                .build();
    }

    private PendingIntent getContentIntentViewDownloads() {
        Intent contentIntent = new Intent(this, MainActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.setAction(MainController.INTENT_VIEW_DOWNLOADS);
        // The request code is the current time truncated to int, so each call gets its own
        // PendingIntent instead of reusing one with the same request code.
        return PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(),
                contentIntent,
                0);
    }

    private PendingIntent getContentIntentViewBook(DownloadTask task) {
        Intent contentIntent = new Intent(this, MainActivity.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.setAction(Intent.ACTION_VIEW);
        // The book id travels as a string extra; the time-based request code keeps this
        // notification from reusing a PendingIntent that carries another book's id.
        contentIntent.putExtra(SearchManager.EXTRA_DATA_KEY, String.valueOf(task.getBookId()));
        return PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(),
                contentIntent,
                0);
    }

}
