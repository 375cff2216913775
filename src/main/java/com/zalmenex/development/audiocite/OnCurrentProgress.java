package com.zalmenex.development.audiocite;

/**
 * Callback that receives a progress value as an int percentage.
 */
public interface OnCurrentProgress {
    void call(int percentage);
}
