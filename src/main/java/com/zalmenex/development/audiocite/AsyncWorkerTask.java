/*
 * Each execute submits the worker to one cached thread pool shared by every task, then posts one
 * callback through a Handler bound to the main looper: onSuccess with the returned value, which
 * may be null, or onError with the Exception that was caught.
 */
package com.zalmenex.development.audiocite;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the worker off the main thread, then delivers its result to onSuccess, or the exception it
 * threw to onError, on the main thread, so both callbacks may touch views.
 */
public class AsyncWorkerTask<T> {
    public interface Worker<T> {
        T getResult();
    }

    /**
     * A cached pool reuses idle threads and makes new ones when all are busy, so any number of
     * workers can run at once; being static, it serves every instance.
     */
    private static final ExecutorService Executor = Executors.newCachedThreadPool();

    private final Worker<T> _worker;
    private final OnSuccess<T> _onSuccess;
    private final OnError _onError;

    public AsyncWorkerTask(Worker<T> worker, OnSuccess<T> onSuccess, OnError onError) {
        if (worker == null) throw new IllegalArgumentException("worker");
        if (onSuccess == null) throw new IllegalArgumentException("onSuccess");
        if (onError == null) throw new IllegalArgumentException("onError");

        _worker = worker;
        _onSuccess = onSuccess;
        _onError = onError;
    }

    public void execute() {
        // Made on each call rather than in the constructor; tying it to the main looper lets
        // execute be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The worker runs again on every execute, so executing one task twice computes
                    // its result twice.
                    final T result = _worker.getResult();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _onSuccess.call(result);
                        }
                    });
                } catch (final Exception ex) {
                    // Only Exception is caught, so an Error thrown by the worker reaches neither
                    // callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _onError.call(ex);
                        }
                    });
                }
            }
        });
    }
}
