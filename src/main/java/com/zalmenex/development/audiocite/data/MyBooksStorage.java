/*
 * Gives BookFileStorage the "mybooks" file name and version "1.0", the same version
 * DownloadedBooksStorage uses, so only the name tells them apart.
 */
package com.zalmenex.development.audiocite.data;

public class MyBooksStorage extends BookFileStorage {

    private static final String MyBooksFileName = "mybooks";
    private static final String MyBooksVersion = "1.0";

    @Override
    protected String getStorageFileName() {
        return MyBooksFileName;
    }

    @Override
    protected String getStorageVersion() {
        return MyBooksVersion;
    }
}
