/*
 * Immutable pair of accumulated usage points and a feedback-given flag. addUsagePoints and
 * setFeedbackGiven return new instances and leave this one unchanged, so callers must keep the
 * returned value.
 */
package com.zalmenex.development.audiocite;

public class FeedbackData {
    private int _usagePoints;
    private boolean _wasFeedbackGiven;

    public FeedbackData(int usagePoints, boolean wasFeedbackGiven) {
        _usagePoints = usagePoints;
        _wasFeedbackGiven = wasFeedbackGiven;
    }

    public int getUsagePoints() {
        return _usagePoints;
    }

    public boolean getWasFeedbackGiven() {
        return _wasFeedbackGiven;
    }

    public FeedbackData addUsagePoints(int usagePoints) {
        return new FeedbackData(_usagePoints + usagePoints, _wasFeedbackGiven);
    }

    public FeedbackData setFeedbackGiven() {
        return new FeedbackData(_usagePoints, true);
    }
}
