/*
 * Stores downloaded image bytes as files in the app's cache directory and decodes them back into
 * bitmaps, using the image URL's hash code as the file name. The directory is chosen once, at
 * construction: the external cache when storage is mounted and available, otherwise the internal
 * cache. put only ever creates files. It never overwrites or deletes them.
 */
package com.zalmenex.development.audiocite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageFileCache {
    private final File _cacheDir;

    public ImageFileCache() {
        Context context = MyApplication.getGlobalApplicationContext();
        File dir = null;
        // getExternalCacheDir can return null even when storage is mounted, so the null check
        // below covers both that case and unmounted storage.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }

        _cacheDir = dir;
    }

    /**
     * Returns null on a cache miss, on a read error, or when BitmapFactory cannot decode the file.
     */
    public Bitmap getBitmap(String url) {
        InputStream stream = null;
        try {
            String fileName = getFileName(url);
            File file = new File(_cacheDir, fileName);
            // A directory at that path counts as a miss, just like an absent file.
            if (!(file.exists() && file.isFile())) {
                return null;
            }

            stream = new BufferedInputStream(new FileInputStream(file));
            return BitmapFactory.decodeStream(stream);
        }
        catch (IOException ex) {
            Log.e("ImageFileCache", "Could not read bitmap", ex);
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex) {
                    Log.e("ImageFileCache", "Error closing stream", ex);
                }
            }
        }
        return null;
    }

    public void put(String url, byte[] bytes) {
        // Writes are serialized on this instance, so two loaders fetching the same URL cannot
        // write the same file at once. Whichever writes first wins, because an existing file is
        // left as it is.
        synchronized (this) {
            OutputStream stream = null;

            try {
                String fileName = getFileName(url);
                File file = new File(_cacheDir, fileName);

                if (!file.exists()) {
                    stream = new BufferedOutputStream(new FileOutputStream(file));
                    stream.write(bytes);
                    stream.flush();
                }
            }
            catch (IOException ex) {
                Log.e("ImageFileCache", "Could not write bitmap", ex);
            }
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException ex) {
                        Log.e("ImageFileCache", "Error closing stream", ex);
                    }
                }
            }
        }
    }

    /**
     * String.hashCode is fixed for a given string, so the same URL maps to the same file name
     * across runs. The name is a decimal number that may be negative.
     */
    private String getFileName(String url) {
        return String.valueOf(url.hashCode());
    }
}
