package com.zalmenex.development.audiocite;

/**
 * Callback that is handed an Exception.
 */
public interface OnError {
    void call(Exception ex);
}
