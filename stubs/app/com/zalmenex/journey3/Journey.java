// Stand-in for the Journey analytics client, which is not served: it sends nothing anywhere and
// only writes each report to the log under the tag "Journey".
package com.zalmenex.journey3;

import android.content.Context;
import android.util.Log;

public class Journey {
    private static final String TAG = "Journey";

    private final String _appId;

    public Journey(String accountId, String appId, String appVersion, boolean isDebug) {
        _appId = appId;
    }

    public void startSession(Context context) {
        Log.i(TAG, "session " + _appId);
    }

    public void reportEvent(String event, Context context) {
        reportEvent(event, false, context);
    }

    public void reportEvent(String event, boolean isCollapsible, Context context) {
        Log.i(TAG, "event " + event);
    }

    public void reportStageTransition(int stage, String stageName, Context context) {
        Log.i(TAG, "stage " + stage + " " + stageName);
    }

    public void reportError(String error, Context context) {
        Log.i(TAG, "error " + error);
    }

    public void reportCrash(String crash, Context context) {
        Log.i(TAG, "crash " + crash);
    }
}
