/*
 * Builds catalog request URLs by appending a path, plus an encoded query value, to one of two base
 * URLs that are read from resources on first use and cached in static fields. Each getPrimary and
 * getSecondary pair differs only in the base it uses, so after reverseUrls every Primary method
 * points at the other server until reverseUrls runs again. The base getters and reverseUrls share
 * the class lock; the public builders take no lock of their own.
 */
package com.zalmenex.development.audiocite.data;

import android.content.Context;

import com.zalmenex.development.audiocite.MyApplication;
import com.zalmenex.development.audiocite.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the catalog's URLs on a primary and a secondary server. Both base URLs are string
 * resources; reverseUrls swaps them once the secondary has answered in place of the primary.
 */
final class CatalogUrlBuilder {
    /**
     * Null until first read; after a swap each field holds the other resource's value.
     */
    private static String PrimaryBaseUrl;
    private static String SecondaryBaseUrl;

    private CatalogUrlBuilder() {
    }

    public static String getPrimarySearchUrl(String searchString) {
        // The path is appended straight after the base, so any separating slash has to come from
        // the resource value itself.
        return getPrimaryBaseUrl() + "search?q=" + encode(searchString);
    }

    public static String getSecondarySearchUrl(String searchString) {
        return getSecondaryBaseUrl() + "search?q=" + encode(searchString);
    }

    public static String getPrimaryGenreUrl(String genreId) {
        return getPrimaryBaseUrl() + "genre?g=" + encode(genreId);
    }

    public static String getSecondaryGenreUrl(String genreId) {
        return getSecondaryBaseUrl() + "genre?g=" + encode(genreId);
    }

    public static String getPrimaryBooksByAuthorUrl(String author) {
        return getPrimaryBaseUrl() + "author?a=" + encode(author);
    }

    public static String getSecondaryBooksByAuthorUrl(String author) {
        return getSecondaryBaseUrl() + "author?a=" + encode(author);
    }

    public static String getPrimaryBooksByReaderUrl(String reader) {
        return getPrimaryBaseUrl() + "reader?r=" + encode(reader);
    }

    public static String getSecondaryBooksByReaderUrl(String reader) {
        return getSecondaryBaseUrl() + "reader?r=" + encode(reader);
    }

    public static String getPrimaryFeaturedBooksUrl() {
        return getPrimaryBaseUrl() + "featured";
    }

    public static String getSecondaryFeaturedBooksUrl() {
        return getSecondaryBaseUrl() + "featured";
    }

    public static String getPrimaryNewBooksUrl() {
        return getPrimaryBaseUrl() + "new";
    }

    public static String getSecondaryNewBooksUrl() {
        return getSecondaryBaseUrl() + "new";
    }

    public static String getPrimaryBookUrl(int bookId) {
        // The numeric id goes in without encoding, so id 42 gives "book?id=42".
        return getPrimaryBaseUrl() + "book?id=" + bookId;
    }

    public static String getSecondaryBookUrl(int bookId) {
        return getSecondaryBaseUrl() + "book?id=" + bookId;
    }

    public static String getPrimaryAutoSuggestUrl(String searchString) {
        return getPrimaryBaseUrl() + "suggest?q=" + encode(searchString);
    }

    public static String getSecondaryAutoSuggestUrl(String searchString) {
        return getSecondaryBaseUrl() + "suggest?q=" + encode(searchString);
    }

    public static synchronized void reverseUrls() {
        // Both getters run before the swap, so a swap made before any URL was built still
        // exchanges the two resource values rather than nulls; they take the class lock again,
        // which Java allows on the same thread.
        String primary = getPrimaryBaseUrl();
        PrimaryBaseUrl = getSecondaryBaseUrl();
        SecondaryBaseUrl = primary;
    }

    private static synchronized String getPrimaryBaseUrl() {
        if (PrimaryBaseUrl == null) {
            PrimaryBaseUrl = getContext().getString(R.string.catalog_primary_url);
        }
        return PrimaryBaseUrl;
    }

    private static synchronized String getSecondaryBaseUrl() {
        if (SecondaryBaseUrl == null) {
            SecondaryBaseUrl = getContext().getString(R.string.catalog_secondary_url);
        }
        return SecondaryBaseUrl;
    }

    private static Context getContext() {
        return MyApplication.getGlobalApplicationContext();
    }

    private static String encode(String value) {
        try {
            // Form encoding: "Victor Hugo" becomes "Victor+Hugo" and "é" becomes "%C3%A9".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this line is not expected to run.
            throw new IllegalStateException(ex);
        }
    }
}
