/*
 * Keeps listening positions in memory, keyed by book id, with every public method synchronized on
 * the singleton. initialize must run first: it reads the JSON file from app-private storage and
 * merges the restored entries. Before that, get, update and save all throw IllegalStateException.
 * savePositions writes the whole map back to the same file through Gson, together with a version
 * string. Read and write errors are only logged, so a missing or corrupt file just starts the map
 * empty.
 */
package com.zalmenex.development.audiocite;

import android.content.Context;
import android.util.Log;

import com.zalmenex.development.audiocite.data.BookPosition;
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
import java.util.HashMap;
import java.util.List;

// Stores the user's book listening positions
public class BookListeningPositions {
    private static final BookListeningPositions Instance = new BookListeningPositions();

    private HashMap<Integer, BookPosition> _bookPositions = new HashMap<Integer, BookPosition>();
    /**
     * Set once initialize completes; it gates all the public accessors.
     */
    private boolean _isInitialized;

    private BookListeningPositions() {}

    public static BookListeningPositions getInstance() {
        return Instance;
    }

    public synchronized void initialize() {
        // Restore stored positions (that may be outdated)
        ArrayList<BookPosition> positions = restorePositions();
        // Adding them to the positions map
        for (BookPosition position: positions) {
            // Entries already in the map are kept over restored ones, so calling initialize a
            // second time does not overwrite newer positions with stored ones.
            if (!_bookPositions.containsKey(position.getBookId())) {
                _bookPositions.put(position.getBookId(), position);
            }
        }

        _isInitialized = true;
    }

    public synchronized void updateBookPosition(BookPosition bookPosition) {
        if (!_isInitialized) {
            throw new IllegalStateException("Object is not initialized");
        }

        _bookPositions.put(bookPosition.getBookId(), bookPosition);
    }

    public synchronized BookPosition getBookPosition(int bookId) {
        if (!_isInitialized) {
            throw new IllegalStateException("Object is not initialized");
        }

        BookPosition bookPosition = _bookPositions.get(bookId);

        if (bookPosition != null) {
            return bookPosition;
        }
        else {
            // An unknown id gets a new BookPosition with the id and four zeros, and it is not
            // added to the map.
            return new BookPosition(bookId, 0, 0, 0, 0);
        }
    }

    /**
     * Writes with the given context, whereas restorePositions reads through MyApplication's global
     * context.
     */
    public synchronized void savePositions(Context context) {
        if (!_isInitialized) {
            throw new IllegalStateException("Object is not initialized");
        }

        savePositions(getBookPositionsAsArrayList(), context);
    }

    private ArrayList<BookPosition> getBookPositionsAsArrayList() {
        ArrayList<BookPosition> bookPositionsList = new ArrayList<BookPosition>();
        // Iterates over an array copy of the keys, so the list order follows the HashMap and not
        // the book ids.
        for (Integer key : _bookPositions.keySet().toArray(new Integer[_bookPositions.keySet().size()])) {
            bookPositionsList.add(_bookPositions.get(key));
        }
        return bookPositionsList;
    }

    // STORAGE

    private static final String BookListeningPositionsFileName = "bookpositions";
    private static final String BookListeningPositionsVersion = "1.0";

    /**
     * Mirrors the JSON layout, with a "version" field and a "positions" array.
     */
    private static class BookSavedPositions {
        String version;
        BookPosition[] positions;
    }

    private synchronized ArrayList<BookPosition> restorePositions() {
        BufferedReader reader = null;
        InputStream inputStream = null;
        ArrayList<BookPosition> result = new ArrayList<BookPosition>();

        try {
            Gson gson = new Gson();

            // Resolves to "bookpositions1.0.json". Changing the version constant therefore changes
            // the file name, and the old file is no longer read.
            String filename = getStorageFileName() + getStorageVersion() + ".json";
            inputStream = new BufferedInputStream(
                    MyApplication.getGlobalApplicationContext().openFileInput(filename));
            reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder sb = new StringBuilder();
            String str;
            // readLine drops the line breaks, which is harmless for JSON because a raw line break
            // can only appear as whitespace between tokens.
            while ((str = reader.readLine()) != null) {
                sb.append(str);
            }

            // If the file is missing, openFileInput throws FileNotFoundException, which the
            // IOException catch handles. fromJson returns null for empty content, and the null
            // check below skips that case.
            BookSavedPositions savedPositions = gson.fromJson(sb.toString(), BookSavedPositions.class);
            if (savedPositions != null) {
                List<BookPosition> positions = Arrays.asList(savedPositions.positions);
                for (int i = 0; i < positions.size(); i++) {
                    result.add(positions.get(i));
                }
            }
        }
        catch (JsonSyntaxException e) {
            Log.e("BookListeningPositions", "Could not read positions", e);
        }
        catch (IOException e) {
            Log.e("BookListeningPositions", "Could not read positions", e);
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch(IOException e) { Log.e("BookListeningPositions", "Error closing reader", e); }
            }
            if (inputStream != null) {
                try { inputStream.close(); } catch(IOException e) { Log.e("BookListeningPositions", "Error closing stream", e); }
            }
        }
        return result;
    }

    private synchronized void savePositions(ArrayList<BookPosition> bookPositions, Context context) {
        OutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;

        BookSavedPositions savedPositions = new BookSavedPositions();
        savedPositions.version = getStorageVersion();
        savedPositions.positions = bookPositions.toArray(new BookPosition[bookPositions.size()]);

        Gson gson = new Gson();
        String json = gson.toJson(savedPositions, BookSavedPositions.class);

        try {
            // in this mode, file is created if it does not exist, or overwritten if it exists
            String filename = getStorageFileName() + getStorageVersion() + ".json";
            // MODE_PRIVATE creates the file or truncates an existing one, so each save replaces
            // the previous contents completely.
            outputStream = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(json);
            outputStream.flush();
        }
        catch (IOException e) {
            Log.e("BookListeningPositions", "Could not write to my books", e);
        }
        finally {
            // Closing the writer flushes characters still buffered inside it and also closes
            // outputStream; the flush above reaches only the byte stream.
            if (outputStreamWriter != null) {
                try { outputStreamWriter.close(); } catch(IOException e) { Log.e("BookListeningPositions", "Error closing writer", e); }
            }
            if (outputStream != null) {
                try { outputStream.close(); } catch(IOException e) { Log.e("BookListeningPositions", "Error closing stream", e); }
            }
        }
    }

    private String getStorageFileName()  { return BookListeningPositionsFileName; }
    private String getStorageVersion()  { return BookListeningPositionsVersion; }
}
