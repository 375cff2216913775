/*
 * Persists a list of books as one JSON document in an app-private file and reads it back, for
 * subclasses that supply the file's base name and a version string. Both directions build the same
 * file name from those two values, so changing the version points reads and writes at a different
 * file. saveBooks wraps the list in a Catalog, serialises it with Gson and overwrites the file,
 * while getBooks parses the file back into a fresh list. A dirty flag set by each save and cleared
 * by each read lets callers tell whether the file changed since they last read it.
 */
package com.zalmenex.development.audiocite.data;

import android.content.Context;
import android.util.Log;

import com.zalmenex.development.audiocite.Book;
import com.zalmenex.development.audiocite.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BookFileStorage {
    private final static String LOG_TAG = "BookFileStorage";
    /**
     * Base of the file name; the version string is appended directly to it, so a name of "books"
     * with version "3" gives "books3.json".
     */
    protected abstract String getStorageFileName();
    protected abstract String getStorageVersion();

    /**
     * True after saveBooks and false after getBooks, so it tells whether a save happened since the
     * last read.
     */
    private boolean _isDirty = false;

    /**
     * Shape of the JSON document on disk, holding the books array and the version string written
     * by saveBooks.
     */
    private static class Catalog
    {
        Book[] books;
        String version;
    }

    public final synchronized ArrayList<Book> getBooks()
    {
        // Cleared before reading, so even a failed read counts as having consumed the latest save.
        _isDirty = false;
        Gson gson = new Gson();
        ArrayList<Book> result = new ArrayList<Book>();

        InputStream is = null;
        BufferedReader br = null;
        try
        {
            String filename = getStorageFileName() + getStorageVersion() + ".json";
            is = new BufferedInputStream(MyApplication.getGlobalApplicationContext().openFileInput(filename));
            br = new BufferedReader(new InputStreamReader(is));

            StringBuilder builder = new StringBuilder();
            // Lines are joined without their line breaks, which JSON tolerates because newlines
            // between tokens are only whitespace.
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                builder.append(line);
            }

            Catalog catalog = gson.fromJson(builder.toString(), Catalog.class);
            List<Book> list = Arrays.asList(catalog.books);

            // Copied into an ArrayList because Arrays.asList gives a fixed-size view that callers
            // could not add to.
            for (int i = 0; i < list.size(); ++i) {
                result.add(list.get(i));
            }
        }
        catch (JsonSyntaxException e)
        {
            // A truncated or damaged file, e.g. after an interrupted write, returns an empty list.
            Log.e(LOG_TAG, "Could not read my books", e);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not read my books", e);
        }
        finally {
            // Closing the reader also closes the stream beneath it, so the separate close of is
            // acts on an already closed stream.
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, "Error closing reader", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, "Error closing stream", e);
                }
            }
        }

        return result;
    }

    public final synchronized void saveBooks(ArrayList<Book> books)
    {
        _isDirty = true;
        Catalog catalog = new Catalog();
        catalog.version = getStorageVersion();
        // An array of the exact size is filled in place by toArray and returned.
        catalog.books = new Book[books.size()];
        catalog.books = books.toArray(catalog.books);

        Gson gson = new Gson();
        String json = gson.toJson(catalog, Catalog.class);

        OutputStream os = null;
        OutputStreamWriter writer = null;
        try
        {
            String filename = getStorageFileName() + getStorageVersion() + ".json";
            // MODE_PRIVATE truncates any existing file, so every save replaces the whole catalog
            // rather than appending.
            os = new BufferedOutputStream(MyApplication.getGlobalApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE));
            writer = new OutputStreamWriter(os);
            writer.write(json);
            // Closing the writer in the finally block pushes out any characters it still buffers
            // and closes os beneath it.
            os.flush();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Could not write to my books", e);
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, "Error closing writer", e);
                }
            }

            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, "Error closing stream", e);
                }
            }
        }
    }

    public boolean isDirty() {
        return _isDirty;
    }
}
