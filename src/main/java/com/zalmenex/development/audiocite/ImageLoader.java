/*
 * Process-wide image loader that fills HasImage receivers in the background on a fixed pool of
 * five threads. Each request runs a CachingImageLoader task, which checks the memory cache, then
 * the file cache, then the network. A network load stores the raw bytes in the file cache and the
 * decoded bitmap in the memory cache before handing the bitmap over. getCachedBitmap does the same
 * two cache lookups at once on the caller's thread and never touches the network.
 */
package com.zalmenex.development.audiocite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    private final ImageMemoryCache _memoryCache = new ImageMemoryCache();
    private final ImageFileCache _fileCache = new ImageFileCache();
    private ExecutorService _executorService = null;

    /**
     * Up to five requests run at once. Further requests wait in the pool's queue until a thread is
     * free.
     */
    private static final int PARALLEL_IMAGE_LOAD_REQUESTS_MAX = 5;

    private ImageLoader() {
        _executorService = Executors.newFixedThreadPool(PARALLEL_IMAGE_LOAD_REQUESTS_MAX);
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Returns at once, and the receiver is called later on a pool thread. Requests for the same
     * URL are not merged, so each queued request may go to the network on its own.
     */
    public void queueImageLoadRequest(String url, HasImage viewHolder) {
        LoadInfo loadInfo = new LoadInfo();
        loadInfo.Url = url;
        loadInfo.ViewHolder = viewHolder;
        _executorService.submit(new CachingImageLoader(loadInfo, _memoryCache, _fileCache));
    }

    /**
     * Unlike the background task, a file-cache hit here is not copied into the memory cache, so a
     * later call decodes the file again.
     */
    public Bitmap getCachedBitmap(String url) {
        // Get from the cache if required
        Bitmap bitmap = _memoryCache.getBitmap(url);
        if (bitmap != null) {
            return bitmap;
        }
        bitmap = _fileCache.getBitmap(url);
        if (bitmap != null) {
            return bitmap;
        }
        return null;
    }

    private static class CachingImageLoader implements Runnable {
        private LoadInfo _loadInfo;
        private ImageMemoryCache _memoryCache;
        private ImageFileCache _fileCache;

        CachingImageLoader(LoadInfo loadInfo, ImageMemoryCache memoryCache, ImageFileCache fileCache) {
            _loadInfo = loadInfo;
            _memoryCache = memoryCache;
            _fileCache = fileCache;
        }

        // Load the image in background asynchronously
        @Override
        public void run() {
            try {
                // Get from the cache if required
                Bitmap bitmap = _memoryCache.getBitmap(_loadInfo.Url);
                if (bitmap != null) {
                    _loadInfo.ViewHolder.updateImage(bitmap);
                    return;
                }
                bitmap = _fileCache.getBitmap(_loadInfo.Url);
                if (bitmap != null) {
                    // Copying file-cache hits into memory lets later requests for this URL skip
                    // reading and decoding the file.
                    _memoryCache.put(_loadInfo.Url, bitmap);
                    _loadInfo.ViewHolder.updateImage(bitmap);
                    return;
                }

                // Load from the network
                URL imageUrl = new URL(_loadInfo.Url);
                InputStream in = imageUrl.openConnection().getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try {
                    Util.copyStream(in, buffer, null);
                } finally {
                    // The network stream is closed even when copying throws or is interrupted.
                    in.close();
                }
                byte[] array = buffer.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);

                // Write to cache
                _fileCache.put(_loadInfo.Url, array);
                _memoryCache.put(_loadInfo.Url, bitmap);

                _loadInfo.ViewHolder.updateImage(bitmap);
            }
            catch (InterruptedException e) {
                return;
            }
            catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Per-request holder that pairs the URL to load with the receiver to call.
     */
    private static class LoadInfo {
        String Url;
        HasImage ViewHolder;
    }
}
