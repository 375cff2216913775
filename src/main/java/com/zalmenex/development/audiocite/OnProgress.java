package com.zalmenex.development.audiocite;

/**
 * Single-method callback, so a lambda can take the current value and its maximum.
 */
public interface OnProgress {
    void call(int current, int max);
}
