/*
 * In-memory least-recently-used cache of bitmaps keyed by URL. Its size is capped at one eighth of
 * the VM's maximum heap, counted in kilobytes. For example, a 256 MB heap gives 262144 KB / 8 =
 * 32768 KB of bitmaps before the oldest entries are evicted.
 */
package com.zalmenex.development.audiocite;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageMemoryCache {
    private LruCache<String, Bitmap> _cache;

    public ImageMemoryCache() {
        // Get max memory
        final int MEM_CACHE_DIV = 8;
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / MEM_CACHE_DIV;

        _cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry sizes must use the same unit as the cap, kilobytes, or the eviction limit
                // would be off by a factor of 1024.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmap(String url) {
        return _cache.get(url);
    }

    /**
     * An existing entry for the URL is kept and the new bitmap is dropped. The lookup also marks
     * that entry as recently used.
     */
    public void put(String url, Bitmap bitmap) {
        if (getBitmap(url) == null) {
            _cache.put(url, bitmap);
        }
    }
}
