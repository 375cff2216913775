package com.zalmenex.development.audiocite;

/**
 * Single-method callback, so a lambda can take the result.
 */
public interface OnSuccess<T> {
    void call(T result);
}
