/*
 * Holds one shared instance of each storage, created in the static initializer when the class is
 * first used, so every caller of a getter gets the same object for the life of the process.
 */
package com.zalmenex.development.audiocite.data;

public final class BookStorageProvider {

    /**
     * Each field has the same name as its type; after new a name always resolves to the type, so
     * the initializer still compiles.
     */
    private static final BookStorage BookStorage;
    private static final MyBooksStorage MyBooksStorage;
    private static final DownloadedBooksStorage DownloadedBooksStorage;
    private static final FeedbackDataStorage FeedbackDataStorage;

    static {
        BookStorage = new BookOfflineEnabledStorage();
        MyBooksStorage = new MyBooksStorage();
        DownloadedBooksStorage = new DownloadedBooksStorage();
        FeedbackDataStorage = new FeedbackDataStorage();
    }

    public static BookStorage getBookStorage() {
        return BookStorage;
    }

    public static MyBooksStorage getMyBooksStorage() {
        return MyBooksStorage;
    }

    public static DownloadedBooksStorage getDownloadedBooksStorage() {
        return DownloadedBooksStorage;
    }

    public static FeedbackDataStorage getFeedbackDataStorage() {
        return FeedbackDataStorage;
    }
}
