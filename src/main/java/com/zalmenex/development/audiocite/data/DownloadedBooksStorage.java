/*
 * Supplies the file name and version a BookFileStorage uses for downloaded books; only the file
 * name differs from MyBooksStorage.
 */
package com.zalmenex.development.audiocite.data;

public class DownloadedBooksStorage extends BookFileStorage {

    private static final String DownloadedBooksFileName = "downloadedbooks";
    private static final String DownloadedBooksVersion = "1.0";

    @Override
    protected String getStorageFileName() {
        return DownloadedBooksFileName;
    }

    @Override
    protected String getStorageVersion() {
        return DownloadedBooksVersion;
    }
}
