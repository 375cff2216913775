/*
 * An unchecked exception for a cancelled download, so it can cross methods that declare no throws
 * clause.
 */
package com.zalmenex.development.audiocite;

public class DownloadCancelledException extends RuntimeException {
    public DownloadCancelledException() {
        super();
    }

    public DownloadCancelledException(String message) {
        super(message);
    }
}
