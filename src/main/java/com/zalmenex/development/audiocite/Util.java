package com.zalmenex.development.audiocite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalmenex.development.audiocite.data.BookPosition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class Util {
    private static final int BUFFER_SIZE = 8192;
    private static final int ARTWORK_SIZE_MAX = 512;

    private Util() {
    }

    /**
     * Copies until the end of the input. After each chunk the callback, if any, gets the number of
     * bytes copied so far. An interrupt of the copying thread ends the copy with
     * InterruptedException.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream, OnCurrentProgress onCurrentProgress)
            throws IOException, InterruptedException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int total = 0;
        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            outputStream.write(buffer, 0, count);
            total += count;
            if (onCurrentProgress != null) {
                onCurrentProgress.call(total);
            }
        }
        outputStream.flush();
    }

    public static boolean isOnline() {
        Context context = MyApplication.getGlobalApplicationContext();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static HashMap<Integer, Book> getAsHashMap(ArrayList<Book> books) {
        HashMap<Integer, Book> result = new HashMap<>();
        for (Book book : books) {
            result.put(book.getId(), book);
        }
        return result;
    }

    public static ArrayList<Book> getAsList(HashMap<Integer, Book> books) {
        return new ArrayList<>(books.values());
    }

    /**
     * Listening progress over the whole book, 0 to 100: the finished tracks plus the share of the
     * current one. The finished marker (track 0, 100 of 100, one track) gives 100.
     */
    public static int getCurrentListeningProgress(BookPosition position) {
        if (position.isFinished()) {
            return 100;
        }
        if (position.getTracksTotal() <= 0) {
            return 0;
        }
        float track = position.getCurrentTrackNumber();
        if (position.getCurrentTrackDuration() > 0) {
            track += (float) position.getCurrentTrackPosition() / position.getCurrentTrackDuration();
        }
        return Math.min(100, Math.round(track * 100.0f / position.getTracksTotal()));
    }

    /**
     * The average colour of the image, lightened halfway towards white.
     */
    public static int getPastelBackgroundFromBitmap(Bitmap bitmap) {
        int average = Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0);
        return Color.rgb(
                (Color.red(average) + 255) / 2,
                (Color.green(average) + 255) / 2,
                (Color.blue(average) + 255) / 2);
    }

    /**
     * The cover scaled down to fit the session artwork, or null when there is no cover yet.
     */
    public static Bitmap getArtworkBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest <= ARTWORK_SIZE_MAX) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap,
                bitmap.getWidth() * ARTWORK_SIZE_MAX / largest,
                bitmap.getHeight() * ARTWORK_SIZE_MAX / largest,
                true);
    }
}
