/*
 * Fetches book lists, book details and search suggestions from a remote catalog as JSON and turns
 * the parsed models into Book and SearchSuggestion objects. Each retrieve method wraps its fetch
 * in an AsyncWorkerTask worker and passes the callbacks along, while getSearchSuggestions fetches
 * on the calling thread and returns its list directly. Every fetch goes through loadJsonWithRetry,
 * which tries the primary URL from CatalogUrlBuilder, then the secondary one, and calls
 * reverseUrls after a secondary success. List requests other than text searches carry a cache key,
 * so their raw response text is kept in an in-memory map shared by all requests on this instance.
 */
package com.zalmenex.development.audiocite.data;

import android.util.Log;

import com.zalmenex.development.audiocite.AsyncWorkerTask;
import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.OnError;
import com.zalmenex.development.audiocite.OnSuccess;
import com.zalmenex.development.audiocite.SearchSuggestion;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class BookOnlineStorage implements BookStorage {

    private static final String TAG = "BookOnlineStorage";

    /**
     * Raw JSON text keyed by a kind prefix plus a value, such as "G:12" or "L:featured". No code
     * here removes entries, so a cached key is served from memory for the life of the instance.
     * Access is locked on this object so concurrent fetches on one instance see a consistent map.
     */
    private final HashMap<String, String> _responseCache;

    public BookOnlineStorage() {
        _responseCache = new HashMap<String, String>();
    }

    @Override
    public void retrieveBooks(final String searchString, final String genreId, OnSuccess<ArrayList<Book>> onSuccess, OnError onError) {
        // getResult does the blocking fetch and parse. A RuntimeException from loadJsonWithRetry
        // is not caught here, so it leaves getResult and reaches the task.
        AsyncWorkerTask.Worker<ArrayList<Book>> worker = new AsyncWorkerTask.Worker<ArrayList<Book>>() {
            @Override
            public ArrayList<Book> getResult() {
                ArrayList<Book> books = new ArrayList<Book>();

                String primaryUrl;
                String secondaryUrl;
                String deviceCacheKey = null;
                // A non-null search string wins over genreId, so passing both runs a search.
                // Search results get no cache key, while a genre list is cached under "G:" plus
                // the id, e.g. genre "12" becomes "G:12".
                if (searchString != null) {
                    primaryUrl = CatalogUrlBuilder.getPrimarySearchUrl(searchString);
                    secondaryUrl = CatalogUrlBuilder.getSecondarySearchUrl(searchString);
                } else {
                    primaryUrl = CatalogUrlBuilder.getPrimaryGenreUrl(genreId);
                    secondaryUrl = CatalogUrlBuilder.getSecondaryGenreUrl(genreId);
                    deviceCacheKey = "G:" + genreId;
                }

                BookModel[] bookModels = loadJsonWithRetry(primaryUrl, secondaryUrl, BookModel[].class, deviceCacheKey);

                // Each model becomes a Book from its id, g, t, a and i fields in that order; an
                // empty JSON array yields an empty list.
                for (BookModel bookModel : bookModels) {
                    Book book = new Book(bookModel.id, bookModel.g, bookModel.t, bookModel.a, bookModel.i);
                    books.add(book);
                }

                return books;
            }
        };

        AsyncWorkerTask<ArrayList<Book>> task = new AsyncWorkerTask<>(worker, onSuccess, onError);
        task.execute();
    }

    @Override
    public void retrieveBooksByAuthor(final String author, OnSuccess<ArrayList<Book>> onSuccess, OnError onError) {
        AsyncWorkerTask.Worker<ArrayList<Book>> worker = new AsyncWorkerTask.Worker<ArrayList<Book>>() {
            @Override
            public ArrayList<Book> getResult() {
                ArrayList<Book> books = new ArrayList<Book>();

                String primaryUrl = CatalogUrlBuilder.getPrimaryBooksByAuthorUrl(author);
                String secondaryUrl = CatalogUrlBuilder.getSecondaryBooksByAuthorUrl(author);
                // The "A:" prefix keeps an author's cached list apart from a reader or genre with
                // the same text, e.g. "A:Hugo" versus "R:Hugo".
                String deviceCacheKey = "A:" + author;

                BookModel[] bookModels = loadJsonWithRetry(primaryUrl, secondaryUrl, BookModel[].class, deviceCacheKey);

                for (BookModel bookModel : bookModels) {
                    Book book = new Book(bookModel.id, bookModel.g, bookModel.t, bookModel.a, bookModel.i);
                    books.add(book);
                }

                return books;
            }
        };

        AsyncWorkerTask<ArrayList<Book>> task = new AsyncWorkerTask<>(worker, onSuccess, onError);
        task.execute();
    }

    @Override
    public void retrieveBooksByReader(final String reader, OnSuccess<ArrayList<Book>> onSuccess, OnError onError) {
        AsyncWorkerTask.Worker<ArrayList<Book>> worker = new AsyncWorkerTask.Worker<ArrayList<Book>>() {
            @Override
            public ArrayList<Book> getResult() {
                ArrayList<Book> books = new ArrayList<Book>();

                String primaryUrl = CatalogUrlBuilder.getPrimaryBooksByReaderUrl(reader);
                String secondaryUrl = CatalogUrlBuilder.getSecondaryBooksByReaderUrl(reader);
                String deviceCacheKey = "R:" + reader;

                BookModel[] bookModels = loadJsonWithRetry(primaryUrl, secondaryUrl, BookModel[].class, deviceCacheKey);

                for (BookModel bookModel : bookModels) {
                    Book book = new Book(bookModel.id, bookModel.g, bookModel.t, bookModel.a, bookModel.i);
                    books.add(book);
                }

                return books;
            }
        };

        AsyncWorkerTask<ArrayList<Book>> task = new AsyncWorkerTask<>(worker, onSuccess, onError);
        task.execute();
    }

    @Override
    public void retrieveFeaturedBooks(OnSuccess<ArrayList<Book>> onSuccess, OnError onError) {
        AsyncWorkerTask.Worker<ArrayList<Book>> worker = new AsyncWorkerTask.Worker<ArrayList<Book>>() {
            @Override
            public ArrayList<Book> getResult() {
                ArrayList<Book> books = new ArrayList<Book>();

                String primaryUrl = CatalogUrlBuilder.getPrimaryFeaturedBooksUrl();
                String secondaryUrl = CatalogUrlBuilder.getSecondaryFeaturedBooksUrl();
                // Featured and new lists take no argument, so each has one fixed key under the
                // "L:" prefix and is fetched once, then reused.
                String deviceCacheKey = "L:featured";

                BookModel[] bookModels = loadJsonWithRetry(primaryUrl, secondaryUrl, BookModel[].class, deviceCacheKey);

                for (BookModel bookModel : bookModels) {
                    Book book = new Book(bookModel.id, bookModel.g, bookModel.t, bookModel.a, bookModel.i);
                    books.add(book);
                }

                return books;
            }
        };

        AsyncWorkerTask<ArrayList<Book>> task = new AsyncWorkerTask<>(worker, onSuccess, onError);
        task.execute();
    }

    @Override
    public void retrieveNewBooks(OnSuccess<ArrayList<Book>> onSuccess, OnError onError) {
        AsyncWorkerTask.Worker<ArrayList<Book>> worker = new AsyncWorkerTask.Worker<ArrayList<Book>>() {
            @Override
            public ArrayList<Book> getResult() {
                ArrayList<Book> books = new ArrayList<Book>();

                String primaryUrl = CatalogUrlBuilder.getPrimaryNewBooksUrl();
                String secondaryUrl = CatalogUrlBuilder.getSecondaryNewBooksUrl();
                String deviceCacheKey = "L:new";

                BookModel[] bookModels = loadJsonWithRetry(primaryUrl, secondaryUrl, BookModel[].class, deviceCacheKey);

                for (BookModel bookModel : bookModels) {
                    Book book = new Book(bookModel.id, bookModel.g, bookModel.t, bookModel.a, bookModel.i);
                    books.add(book);
                }

                return books;
            }
        };

        AsyncWorkerTask<ArrayList<Book>> task = new AsyncWorkerTask<>(worker, onSuccess, onError);
        task.execute();
    }

    @Override
    public void getBookDetails(final int bookId, OnSuccess<Book> onSuccess, OnError onError) {
        AsyncWorkerTask.Worker<Book> worker = new AsyncWorkerTask.Worker<Book>() {
            @Override
            public Book getResult() {

                String primaryUrl = CatalogUrlBuilder.getPrimaryBookUrl(bookId);
                String secondaryUrl = CatalogUrlBuilder.getSecondaryBookUrl(bookId);

                // Details pass a null cache key, so every call goes to the network.
                BookDetailsModel bookDetailsModel = loadJsonWithRetry(primaryUrl, secondaryUrl, BookDetailsModel.class, null);

                // The first five fields match the list models; the rest come only from the details
                // response, and setIsLoaded(true) runs only after every detail setter.
                Book book = new Book(bookDetailsModel.id, bookDetailsModel.g, bookDetailsModel.t, bookDetailsModel.a, bookDetailsModel.i);
                book.setDuration(bookDetailsModel.d);
                book.setDownloads(bookDetailsModel.dn);
                book.setRegisteredBy(bookDetailsModel.rb);
                book.setReader(bookDetailsModel.r);
                book.setFiles(bookDetailsModel.f);
                book.setDescription(bookDetailsModel.d1);
                book.setDescriptionEx(bookDetailsModel.d2);
                book.setLicense(bookDetailsModel.l);
                book.setTags(bookDetailsModel.tg);

                book.setIsLoaded(true);

                return book;
            }
        };

        AsyncWorkerTask<Book> task = new AsyncWorkerTask<>(worker, onSuccess, onError);
        task.execute();
    }

    @Override
    public ArrayList<SearchSuggestion> getSearchSuggestions(String searchString) {
        String primaryUrl = CatalogUrlBuilder.getPrimaryAutoSuggestUrl(searchString);
        String secondaryUrl = CatalogUrlBuilder.getSecondaryAutoSuggestUrl(searchString);

        ArrayList<SearchSuggestion> searchSuggestions = new ArrayList<SearchSuggestion>();

        SearchSuggestionModel[] searchSuggestionModels = loadJsonWithRetry(primaryUrl, secondaryUrl, SearchSuggestionModel[].class, null);

        for (SearchSuggestionModel searchSuggestionModel : searchSuggestionModels) {
            SearchSuggestion searchSuggestion;
            // Only the member matching t is read, b for a book and a for an author, so the other
            // may be absent from the JSON.
            if (searchSuggestionModel.t == 0) { // book
                Book book = new Book(searchSuggestionModel.b.id, searchSuggestionModel.b.g, searchSuggestionModel.b.t, searchSuggestionModel.b.a, searchSuggestionModel.b.i);
                searchSuggestion = new SearchSuggestion(book);
            } else { // author
                searchSuggestion = new SearchSuggestion(searchSuggestionModel.a.a, searchSuggestionModel.a.id);
            }

            searchSuggestions.add(searchSuggestion);
        }

        return searchSuggestions;
    }

    /**
     * Returns the parsed result of the primary URL, or of the secondary URL when the primary
     * throws IOException. Only IOException triggers the fallback, so a Gson parse error on the
     * primary response propagates at once. When both fail, only the second exception is wrapped
     * and rethrown; the first is just logged.
     */
    private <T> T loadJsonWithRetry(String primaryUrl, String secondaryUrl, Type classType, String deviceCacheKey) {

        try {
            return loadJson(primaryUrl, classType, deviceCacheKey);
        } catch (IOException ex) {
            Log.e(TAG, "First attempt failed", ex);
            // retry with secondary URL
            try {
                T result = loadJson(secondaryUrl, classType, deviceCacheKey);
                // on success reverse URLs
                CatalogUrlBuilder.reverseUrls();
                return result;
            } catch (IOException ex2) {
                Log.e(TAG, "Second attempt failed too", ex2);
                throw new RuntimeException(ex2);
            }
        }
    }

    /**
     * Returns the cached text for deviceCacheKey when present; otherwise it downloads jsonUrl,
     * caches the body under the key if one was given, and parses it into classType. A cache hit
     * skips the network, so it never throws IOException and never triggers the fallback.
     */
    private <T> T loadJson(String jsonUrl, Type classType, String deviceCacheKey) throws IOException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;

        String response = null;
        try {
            // when deviceCacheKey is specified, check device cache here
            if (deviceCacheKey != null) {
                // The lock covers only the lookup, not the download, so two concurrent misses on
                // one key both fetch and the later put overwrites the earlier one.
                synchronized (this) {
                    if (_responseCache.containsKey(deviceCacheKey)) {
                        response = _responseCache.get(deviceCacheKey);
                    }
                }
            }

            if (response == null) {
                URL url = new URL(jsonUrl);
                connection = (HttpURLConnection) url.openConnection();
                // A stalled connect or read throws after 5000 ms, so the secondary URL is tried.
                connection.setConnectTimeout(5000); // 5 sec
                connection.setReadTimeout(5000);
                inputStream = connection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder responseStringBuilder = new StringBuilder();

                String inputStr;
                // readLine drops line breaks, which does not change the JSON because raw newlines
                // can only appear as whitespace between tokens.
                while ((inputStr = bufferedReader.readLine()) != null)
                    responseStringBuilder.append(inputStr);
                response = responseStringBuilder.toString();

                // when deviceCacheKey is specified, save response in cache
                if (deviceCacheKey != null) {
                    synchronized (this) {
                        _responseCache.put(deviceCacheKey, response);
                    }
                }
            }

            // A new Gson is built per call; an empty body makes fromJson return null rather than
            // throw.
            return new Gson().fromJson(response, classType);
        } finally {
            // Closing the reader also closes inputStream beneath it, so the second close is a
            // repeat; disconnect runs last, even when connecting or reading threw.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Error closing reader", ex);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Error closing stream", ex);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // field names match the JSON keys of the catalog
    private static class BookModel {
        /**
         * Gson fills these by field name; a key missing from the JSON leaves id at 0 and the
         * strings null.
         */
        int id;
        String g;
        String t;
        String a;
        String i;
    }

    /**
     * getBookDetails copies d to setDuration, f to setFiles, d1 and d2 to the two description
     * setters, and rb, r, l, tg and dn to their setters; dn stays 0 when its key is absent.
     */
    private static class BookDetailsModel {
        int id;
        String g;
        String t;
        String a;
        String i;
        String d;
        String[] f;
        String d1;
        String d2;

        String rb;
        String r;
        String[] tg;
        String l;
        int dn;
    }

    /**
     * Holds either a book in b or an author in a, chosen by t; Gson leaves the unused one null
     * when its key is absent.
     */
    private static class SearchSuggestionModel {
        int t; // 0 - book, otherwise author
        BookModel b;
        AuthorSearchSuggestionModel a;
    }

    /**
     * The author id arrives as a string here, unlike the int ids of books, and is passed with a
     * straight to the SearchSuggestion constructor.
     */
    private static class AuthorSearchSuggestionModel {
        String a;
        String id;
    }
}
