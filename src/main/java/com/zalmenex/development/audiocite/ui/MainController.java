/*
 * Declares the contract between UI components and the main screen controller, together with shared
 * string keys. The constants name fragment arguments, saved navigation states, the screen
 * OverlappingActivity should show, intent actions and notification channels. The methods cover
 * playback control, downloads, navigation between book lists and details, opening secondary
 * screens, the feedback form and sharing. Components reach the implementation through
 * MainControllerProvider, as GenreViewHolder does for navigateToBooksInGenre.
 */
package com.zalmenex.development.audiocite.ui;

import android.content.Context;

import com.zalmenex.development.audiocite.Book;

import java.util.ArrayList;

public interface MainController {
    public static final String ARGUMENT_NAME_GENRE_ID = "genreid";
    public static final String ARGUMENT_NAME_SEARCH_STRING = "search";
    /**
     * Argument key for which list a BookListViewFragment shows; MainViewFragment stores one of the
     * ARGUMENT_NAME_BOOK_LIST_SOURCE_* values under it.
     */
    public static final String ARGUMENT_NAME_BOOK_LIST_SOURCE = "source";
    /**
     * Same text as ARGUMENT_NAME_SEARCH_STRING. The two stay apart only while one is used as a key
     * and the other as a value of the source key.
     */
    public static final String ARGUMENT_NAME_BOOK_LIST_SOURCE_SEARCH = "search";
    public static final String ARGUMENT_NAME_BOOK_LIST_SOURCE_FEATURED = "featured";
    public static final String ARGUMENT_NAME_BOOK_LIST_SOURCE_NEW = "new";
    public static final String ARGUMENT_NAME_BOOK_LIST_SOURCE_MY_BOOKS = "mybooks";
    public static final String ARGUMENT_NAME_BOOK_LIST_SOURCE_BY_AUTHOR = "byauthor";
    public static final String ARGUMENT_NAME_AUTHOR = "author";
    public static final String ARGUMENT_NAME_BOOK_LIST_SOURCE_BY_READER = "byreader";
    public static final String ARGUMENT_NAME_READER = "reader";
    public static final String ARGUMENT_NAME_BOOK_LIST_SOURCE_GENRE = "genre";

    public static final String ARGUMENT_NAME_BOOK_IDS = "bookids";
    public static final String ARGUMENT_NAME_POSITION = "pos";

    public static final String STATE_BOOK_LIST = "BOOK_LIST";
    public static final String STATE_BOOK_DETAILS = "BOOK_DETAILS";
    public static final String STATE_SIMILAR_BOOKS = "SIMILAR_BOOKS";
    public static final String STATE_SIMILAR_BOOKS_DETAILS = "SIMILAR_BOOK_DETAILS";
    public static final String STATE_SEARCH_RESULT = "SEARCH_RESULT";
    public static final String STATE_SEARCH_BOOK_DETAILS = "SEARCH_BOOK_DETAILS";

    /**
     * Intent extra key that OverlappingActivity reads in onCreate; only the three values below
     * turn into a fragment there.
     */
    public static final String OVERLAPPING_ACTIVITY_FRAGMENT = "FRAGMENT_NAME";
    public static final String OVERLAPPING_ACTIVITY_FRAGMENT_DOWNLOADS = "FRAGMENT_DOWNLOADS";
    public static final String OVERLAPPING_ACTIVITY_FRAGMENT_CREDITS = "FRAGMENT_CREDITS";
    public static final String OVERLAPPING_ACTIVITY_FRAGMENT_SETTINGS = "FRAGMENT_SETTINGS";

    /**
     * Custom intent actions, qualified with the app package as Android recommends for custom
     * actions.
     */
    public static final String INTENT_VIEW_DOWNLOADS = "com.zalmenex.development.audiocite.INTENT_VIEW_DOWNLOADS";
    public static final String INTENT_SEARCH_BY_AUTHOR = "com.zalmenex.development.audiocite.INTENT_SEARCH_BY_AUTHOR";

    public static final String PLAYBACK_NOTIFICATION_CHANNEL_ID = "PLAYBACK_NOTIFICATIONS";
    public static final String DOWNLOADS_NOTIFICATION_CHANNEL_ID = "DOWNLOAD_NOTIFICATIONS";

    void setCurrentBook(int bookId);
    void startPlaybackFromBeginning(int bookId);
    void pause();
    void playPause();
    void replay10sec();
    void forward30sec();
    void skipToPrevious();
    void skipToNext();
    void adjustPosition(int position);

    void removeDownload(Book book, Context context);

    void navigateToBookDetails(ArrayList<Book> books, int index);
    /**
     * Receives a genre id string, as GenreViewHolder takes it from Genre.getId().
     */
    void navigateToBooksInGenre(String genreId);
    void navigateToSearchResults(String searchQuery);
    void navigateToSearchByAuthorFromSearchSuggest(String searchQuery);
    void navigateToBookOfSameAuthor(String author);
    void navigateToBookOfSameReader(String reader);
    void navigateToBookDetailsOutOfContext(int bookId);

    void resetNavigationAtNewBooks();
    void resetNavigationAtFullCatalog();

    void scheduleDownload(Book book);
    void scheduleDownloadCancellation(Book book);

    void openDownloads();
    void openCredits();
    void openSettings();

    void askForFeedback();
    void dismissFeedbackForm();

    void onDonateButtonClick();
    void setSleepTimer();
    void shareBook(Book book);
}
