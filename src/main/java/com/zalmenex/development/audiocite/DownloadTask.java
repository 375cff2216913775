/*
 * Describes one chapter download (book id, file url, title, chapter number) and performs it
 * synchronously, streaming the response into AudioFileCache. Optional callbacks report start,
 * progress, success and error. The progress callback also checks for a pending cancellation of the
 * book and aborts by throwing DownloadCancelledException. Equality uses only the book id and url,
 * which is what DownloadQueue relies on to ignore duplicates.
 */
package com.zalmenex.development.audiocite;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask {

    private int _bookId;
    private String _url;
    private String _bookTitle;
    private int _chapterNumber;
    /**
     * Content length of the current response, or Integer.MAX_VALUE when the server gives none;
     * passed to progress callbacks as the maximum.
     */
    private int _size;
    private OnStart _onStart;
    private OnProgress _onProgress;
    private OnSuccess<String> _onSuccess;
    private OnError _onError;

    /**
     * Url and title must be non-null because equals and hashCode use the url unchecked; callbacks
     * stay null here, which execute tolerates.
     */
    public DownloadTask(
            int bookId,
            String url,
            String bookTitle,
            int chapterNumber) {
        if (url == null)
            throw new IllegalArgumentException("url");
        if (bookTitle == null)
            throw new IllegalArgumentException("bookTitle");

        _bookId = bookId;
        _url = url;
        _bookTitle = bookTitle;
        _chapterNumber = chapterNumber;
    }

    public DownloadTask(
            int bookId,
            String url,
            String bookTitle,
            int chapterNumber,
            OnStart chapterDownloadStarted,
            OnProgress chapterProgressUpdated,
            OnSuccess<String> chapterDownloaded,
            OnError downloadFailed) {
        this(bookId, url, bookTitle, chapterNumber);
        _onStart = chapterDownloadStarted;
        _onProgress = chapterProgressUpdated;
        _onSuccess = chapterDownloaded;
        _onError = downloadFailed;
    }

    /**
     * Executes the download (synchronously).
     */
    public void execute() throws IOException, InterruptedException {
        try {
            if (_onStart != null) {
                _onStart.call();
            }

            URL url = new URL(_url);
            URLConnection ucon = url.openConnection();
            // Connect and read each give up after five seconds; a timeout surfaces as an
            // IOException, which DownloadService retries.
            ucon.setConnectTimeout(5000);
            ucon.setReadTimeout(5000);
            ucon.connect();

            _size = ucon.getContentLength();
            // getContentLength yields -1 when the length is unknown; with no length, progress
            // reads as n of 2147483647.
            if (_size <= 0) {
                _size = Integer.MAX_VALUE;
            }

            OnCurrentProgress currentProgress = new OnCurrentProgress() {
                @Override
                public void call(int currentValue) {
                    // update progress
                    if (_onProgress != null) {
                        _onProgress.call(currentValue, _size);
                    }
                    // check for cancellation request
                    if (DownloadCancellationPendingRequests.getInstance().contains(_bookId)) {
                        // call declares no checked exceptions, so this exception is unchecked; it
                        // aborts streamIntoCache and reaches the first catch below.
                        throw new DownloadCancelledException();
                    }
                }
            };

            InputStream inputStream = ucon.getInputStream();
            AudioFileCache.getInstance().streamIntoCache(_bookId, _url, inputStream, _size, currentProgress);
            if (_onSuccess != null) {
                // The success callback receives an empty string.
                _onSuccess.call("");
            }
        } catch (DownloadCancelledException ex) {
            // Every catch calls the error callback and then rethrows the same exception, so
            // listeners are told and DownloadService still decides whether to retry or unschedule.
            Log.e("DownloadTask", "Download cancelled for book " + _bookId, ex);
            if (_onError != null) {
                _onError.call(ex);
            }
            throw ex;
        } catch (InterruptedException ex) {
            Log.e("DownloadTask", "All downloads cancelled", ex);
            if (_onError != null) {
                _onError.call(ex);
            }
            throw ex;
        } catch (Exception ex) {
            // Also catches unchecked exceptions; rethrowing ex still satisfies the throws clause
            // because the compiler tracks which checked exceptions the try block can throw.
            Log.e("DownloadTask", "Could not download an audio file", ex);
            if (_onError != null) {
                _onError.call(ex);
            }
            throw ex;
        }

    }

    public boolean isFromBook(int bookId) {
        return _bookId == bookId;
    }

    public int getBookId() {
        return _bookId;
    }

    public String getBookTitle() {
        return _bookTitle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;

        DownloadTask other = (DownloadTask) o;
        // Title and chapter number are ignored: two tasks are equal when they fetch the same url
        // for the same book.
        if (_bookId != other._bookId)
            return false;
        if (!_url.equals(other._url))
            return false;

        return true;
    }

    /**
     * Built from the same fields as equals, so equal tasks land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return 31 * _bookId + _url.hashCode();
    }

    @Override
    public String toString() {
        Context context = MyApplication.getGlobalApplicationContext();
        // Falls back to a fixed word when no application context is available.
        CharSequence word = context != null ? context.getText(R.string.chapter) : "chapitre";
        return _bookTitle + ", " + word + " " + _chapterNumber;
    }

}
