package com.zalmenex.development.audiocite;

/**
 * Single-method callback for the start of a piece of work.
 */
public interface OnStart {
    void call();
}
