/*
 * Receiver of a bitmap from ImageLoader, which calls updateImage on one of its pool threads, not
 * the caller's thread.
 */
package com.zalmenex.development.audiocite;

import android.graphics.Bitmap;

public interface HasImage {
    public void updateImage(Bitmap bitmap);
}
