/*
 * Persists FeedbackData, a usage-point count and a feedback-given flag, as JSON in an app-private
 * file and reads it back. Both public methods are synchronized on the instance, so a save and a
 * load through one object never interleave. A missing file or a failed read gives the defaults of
 * zero points and no feedback.
 */
package com.zalmenex.development.audiocite.data;

import android.content.Context;
import android.util.Log;

import com.zalmenex.development.audiocite.FeedbackData;
import com.zalmenex.development.audiocite.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class FeedbackDataStorage {

    private static final String FeedbackSavedDataFileName = "feedbackdata";
    private static final String FeedbackSavedDataVersion = "1.0";

    /**
     * Reads the whole file, joins its lines and maps the parsed fields into a new FeedbackData.
     * The stored version field is not checked, because the version already selects the file.
     */
    public final synchronized FeedbackData getFeedbackData() {
        Gson gson = new Gson();

        InputStream fis = null;
        BufferedReader bufferedReader = null;
        try {
            // With the constants this is "feedbackdata1.0.json". Changing the version points at a
            // new file, which does not exist at first and so reads as the defaults.
            String fileName = getStorageFileName() + getStorageVersion() + ".json";

            // A missing file throws FileNotFoundException, which is an IOException, so a first run
            // falls through to the defaults below.
            FileInputStream fromStorage = MyApplication.getGlobalApplicationContext().openFileInput(fileName);
            fis = new BufferedInputStream(fromStorage);

            bufferedReader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();

            String inputStr;
            while ((inputStr = bufferedReader.readLine()) != null)
                sb.append(inputStr);

            String json = sb.toString();
            FeedbackSavedData feedbackSavedData = gson.fromJson(json, FeedbackSavedData.class);

            // An empty file parses to null, which also yields the defaults.
            if (feedbackSavedData != null) {
                return new FeedbackData(feedbackSavedData.usagePoints, feedbackSavedData.wasFeedbackGiven);
            } else {
                return new FeedbackData(0, false);
            }
        } catch (JsonSyntaxException ex) {
            // A truncated or damaged file, e.g. after an interrupted write, reads as the defaults.
            Log.e("FeedbackDataStorage", "Could not read feedback data", ex);
        } catch (IOException ex) {
            Log.e("FeedbackDataStorage", "Could not read feedback data", ex);
            // doing nothing here, instead default will be returned
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    Log.e("FeedbackDataStorage", "Error closing reader", ex);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Log.e("FeedbackDataStorage", "Error closing stream", ex);
                }
            }
        }

        return new FeedbackData(0, false);
    }

    /**
     * Serializes the data with the current version and overwrites the file. A write failure is
     * only logged, so the caller cannot tell that the save was lost.
     */
    public final synchronized void saveFeedbackData(FeedbackData feedbackData) {
        FeedbackSavedData feedbackSavedData = new FeedbackSavedData();
        feedbackSavedData.version = getStorageVersion();
        feedbackSavedData.usagePoints = feedbackData.getUsagePoints();
        feedbackSavedData.wasFeedbackGiven = feedbackData.getWasFeedbackGiven();

        Gson gson = new Gson();

        String json = gson.toJson(feedbackSavedData, FeedbackSavedData.class);

        OutputStream os = null;
        OutputStreamWriter writer = null;
        try {
            String fileName = getStorageFileName() + getStorageVersion() + ".json";
            // MODE_PRIVATE replaces any earlier contents rather than appending to them.
            FileOutputStream fileOutputStream = MyApplication.getGlobalApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE);

            os = new BufferedOutputStream(fileOutputStream);
            writer = new OutputStreamWriter(os);
            writer.write(json);
            os.flush();
        } catch (IOException ex) {
            Log.e("FeedbackDataStorage", "Could not write feedback data", ex);
            // doing nothing here
        } finally {
            // Closing the writer flushes its buffered characters and closes os beneath it, so the
            // os close after it is a repeat.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    Log.e("FeedbackDataStorage", "Error closing writer", ex);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    Log.e("FeedbackDataStorage", "Error closing stream", ex);
                }
            }
        }
    }

    private String getStorageFileName() {
        return FeedbackSavedDataFileName;
    }

    private String getStorageVersion() {
        return FeedbackSavedDataVersion;
    }

    /**
     * Gson writes these three fields by name; a key missing on read leaves usagePoints at 0 and
     * wasFeedbackGiven false.
     */
    private static class FeedbackSavedData {
        String version;
        int usagePoints;
        boolean wasFeedbackGiven;
    }
}
