package com.zalmenex.development.audiocite.ui;

import com.zalmenex.development.audiocite.FeedbackData;
import com.zalmenex.development.audiocite.Util;
import com.zalmenex.development.audiocite.data.BookStorageProvider;

/**
 * Keeps one shared record of usage points and whether feedback was given, loaded lazily from the
 * feedback storage by whichever method runs first. countUsagePoints and saveFeedbackGiven replace
 * the held FeedbackData with the returned object and save it at once, while askForFeedback only
 * reads it. All three methods are synchronized, so the load and the replace-and-save steps of one
 * call do not interleave with another call.
 */
public class FeedbackController {

    /**
     * The comparison is strictly greater, so 300 points is not enough; 31 plays at POINTS_PLAY
     * give 310 and qualify.
     */
    public static final int POINTS_FEEDBACK_THRESHOLD = 300;

    public static final int POINTS_OPEN_BOOK = 2;
    public static final int POINTS_SEARCH = 5;
    public static final int POINTS_OPEN_NEW_BOOKS = 5;
    public static final int POINTS_OPEN_GENRE = 5;
    public static final int POINTS_OPEN_RELATED_BOOKS = 8;
    public static final int POINTS_PLAY = 10;
    public static final int POINTS_PLAY_CONTROL = 3;
    public static final int POINTS_SLEEP_TIMER = 10;
    public static final int POINTS_ADD_TO_FAVORITE = 10;
    public static final int POINTS_DOWNLOAD = 20;

    public static final int FEEDBACK_FORM_POSITION = 3;

    private FeedbackData _feedbackData;

    private FeedbackController() {
    }

    private static final FeedbackController Instance = new FeedbackController();

    public static FeedbackController getInstance() {
        return Instance;
    }

    /**
     * True only when feedback was never given, points exceed the threshold and Util.isOnline()
     * reports a connection; because && short-circuits, the online check runs only after both
     * stored conditions pass.
     */
    public synchronized boolean askForFeedback() {
        if (_feedbackData == null) {
            _feedbackData = BookStorageProvider.getFeedbackDataStorage().getFeedbackData();
        }
        return !_feedbackData.getWasFeedbackGiven() &&
                _feedbackData.getUsagePoints() > POINTS_FEEDBACK_THRESHOLD &&
                Util.isOnline();
    }

    public synchronized void countUsagePoints(int count) {
        if (_feedbackData == null) {
            _feedbackData = BookStorageProvider.getFeedbackDataStorage().getFeedbackData();
        }
        // The return value of addUsagePoints is assigned back, so the held and saved record is
        // whatever that call returns.
        _feedbackData = _feedbackData.addUsagePoints(count);
        BookStorageProvider.getFeedbackDataStorage().saveFeedbackData(_feedbackData);
    }

    public synchronized void saveFeedbackGiven() {
        if (_feedbackData == null) {
            _feedbackData = BookStorageProvider.getFeedbackDataStorage().getFeedbackData();
        }
        _feedbackData = _feedbackData.setFeedbackGiven();
        BookStorageProvider.getFeedbackDataStorage().saveFeedbackData(_feedbackData);
    }
}
