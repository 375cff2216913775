/*
 * Keeps downloaded audio files for books on disk in up to two cache directories, which are chosen
 * once when the singleton is built. The primary directory is the first external cache dir, or the
 * internal cache if that is unavailable. The optional secondary is a second external cache dir.
 * Every file name is derived from the book id and the URL's last path segment, so the lookups and
 * remove rebuild the same name and check the secondary directory before the primary.
 * streamIntoCache writes into whichever directory has enough room, using a timestamped temp file
 * that is then renamed onto the final name. The rename and all deletions lock the same instance
 * monitor.
 */
package com.zalmenex.development.audiocite;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AudioFileCache {
    /**
     * Never null after construction: it falls back to the app's internal cache directory.
     */
    private final File _cacheDir1;
    /**
     * Null when external storage is not mounted or the device reports only one external cache dir.
     */
    private final File _cacheDir2;

    /**
     * Built eagerly when the class loads, so MyApplication's global context must already be
     * available by then.
     */
    private static final AudioFileCache Instance = new AudioFileCache();

    public static AudioFileCache getInstance() {
        return Instance;
    }

    private AudioFileCache() {
        File cacheDir1 = null;
        File cacheDir2 = null;

        Context context = MyApplication.getGlobalApplicationContext();

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File[] externalCacheDirs = context.getExternalCacheDirs();
            // An entry may be null when that storage is unavailable; the null check below then
            // switches to the internal cache.
            cacheDir1 = externalCacheDirs[0]; // first is always primary
            if (externalCacheDirs.length > 1) {
                cacheDir2 = externalCacheDirs[1]; // if second is present, it's external secondary
            }
        }

        if (cacheDir1 == null) {
            cacheDir1 = context.getCacheDir();
        }
        _cacheDir1 = cacheDir1;

        _cacheDir2 = cacheDir2;

        Log.i("AudioFileCache", String.format("Cache dir 1: %s", _cacheDir1));
        Log.i("AudioFileCache", String.format("Cache dir 2: %s", _cacheDir2));
    }

    /**
     * Returns the canonical path of the cached file, or null if it is in neither directory; a copy
     * in the secondary directory wins over one in the primary.
     */
    public String getAudioFile(int bookId, String url) throws IOException {
        String fileName = getFileName(bookId, url);

        if (_cacheDir2 != null) {
            // try to get file from the cache dir 2
            File file = new File(_cacheDir2, fileName);
            if (file.exists() && file.isFile()) {
                return file.getCanonicalPath();
            }
        }
        // try to get file from the cache dir 1
        File file = new File(_cacheDir1, fileName);
        if (file.exists() && file.isFile()) {
            return file.getCanonicalPath();
        }
        // not found
        return null;
    }

    public void streamIntoCache(int bookId, String url, InputStream inputStream, int filesize,
                                OnCurrentProgress onCurrentProgress)
        throws IOException, InterruptedException {

        // find directory with enough space
        File dir = null;

        if (_cacheDir2 != null) {
            long freeSpace = _cacheDir2.getFreeSpace();
            Log.i("AudioFileCache",
                    String.format("Free space on %s : %d", _cacheDir2.getAbsolutePath(), freeSpace));
            // The product is a double, so for example a filesize of 10,000,000 needs more than
            // 11,000,000 free bytes here.
            if (freeSpace > filesize * 1.1) {
                dir = _cacheDir2;
            }
        }
        if (dir == null) {
            long freeSpace = _cacheDir1.getFreeSpace();
            Log.i("AudioFileCache",
                    String.format("Free space on %s : %d", _cacheDir1.getAbsolutePath(), freeSpace));
            if (freeSpace > filesize * 1.1) {
                dir = _cacheDir1;
            }
        }

        // Reached only when neither directory passed the 10% headroom check.
        if (dir == null) {
            throw new IOException(String.format(
                    "Not enough space to download the file from %s. Required space: %d",
                    url,
                    filesize));
        }

        String tempFileName = getTempFileName(bookId, url);
        File tempFile = new File(dir, tempFileName);
        if (tempFile.exists()) {
            tempFile.delete();
        }

        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
            // inputStream is only read and is never closed here, so the caller keeps ownership of
            // it.
            Util.copyStream(inputStream, outputStream, onCurrentProgress);

            File file = new File(dir, getFileName(bookId, url));
            if (file.exists()) {
                file.delete();
            }
            // Locks the same monitor as remove, so a rename cannot interleave with a deletion of
            // the same name.
            synchronized (this) {
                tempFile.renameTo(file);
            }
        } finally {
            // Close errors are logged rather than thrown, so an exception from the copy or rename
            // still reaches the caller.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("AudioFileCache", "Error closing stream", e);
                }
            }
        }
    }

    /**
     * Uses the same name and directory order as getAudioFile, but answers only whether the file
     * exists.
     */
    public boolean isCached(int bookId, String url) {
        // return true if the file already is in cache
        String fileName = getFileName(bookId, url);

        if (_cacheDir2 != null) {
            // check cache dir 2
            File file = new File(_cacheDir2, fileName);
            if (file.exists() && file.isFile()) {
                return true;
            }
        }
        // check cache dir 1
        File file = new File(_cacheDir1, fileName);
        if (file.exists() && file.isFile()) {
            return true;
        }
        // not found
        return false;
    }

    /**
     * An existing empty file also gives 0, so 0 alone does not prove the file is absent.
     */
    public long getFileSize(int bookId, String url) {
        // return 0 if the file is not in cache
        String fileName = getFileName(bookId, url);

        if (_cacheDir2 != null) {
            // try to get file from the cache dir 2
            File file = new File(_cacheDir2, fileName);
            if (file.exists() && file.isFile()) {
                return file.length();
            }
        }
        // try to get file from the cache dir 1
        File file = new File(_cacheDir1, fileName);
        if (file.exists() && file.isFile()) {
            return file.length();
        }
        // not found
        return 0;
    }

    /**
     * A file missing from a directory is skipped silently. If deleting the secondary copy fails,
     * the exception is thrown before the primary copy is tried.
     */
    public void remove(int bookId, String url) throws IOException {
        String fileName = getFileName(bookId, url);

        File file1 = new File(_cacheDir1, fileName);

        File file2 = null;
        if (_cacheDir2 != null) {
            file2 = new File(_cacheDir2, fileName);
        }

        synchronized (this) {
            if (file2 != null && file2.exists()) {
                if (!file2.delete()) {
                    throw new IOException(
                            String.format("Could not delete the file %s", file2.getCanonicalPath()));
                }
            }
            if (file1.exists()) {
                if (!file1.delete()) {
                    throw new IOException(
                            String.format("Could not delete the file %s", file1.getCanonicalPath()));
                }
            }
        }
    }

    private String getTempFileName(int bookId, String url) {
        // Appends the current time in milliseconds and ".download" to the final name, so lookups
        // by the final name never match a temp file.
        return getFileName(bookId, url) + "." + System.currentTimeMillis() + ".download";
    }

    /**
     * For book 12 and a URL whose path is /audio/ch1.mp3, the name is "12#ch1.mp3". Any query
     * string is part of getFile, so it ends up in the name too. The fallback uses only the URL's
     * hash and omits the book id, so two books with the same unparsable URL share one name.
     */
    private String getFileName(int bookId, String url) {
        try {
            URL aURL = new URL(url);
            return String.valueOf(bookId) + "#" + new File(aURL.getFile()).getName();
        }
        catch (MalformedURLException ex) {
            Log.e("AudioFileCache", "Could not convert the url to a file path", ex);
            // fall back to the url hash as file name
            return String.valueOf(url.hashCode());
        }
    }
}
