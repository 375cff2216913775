// Stand-in for the KaboomClient crash-reporting service, which cannot be had here: it reports
// nothing and only logs that it was configured.
package com.kaboomreport;

import android.util.Log;

public final class KaboomClient {
    private KaboomClient() {
    }

    public static void configure(String appId) {
        Log.i("KaboomClient", "configured " + appId);
    }
}
