/*
 * Holds the process-wide JourneyConnector. Until initialize is first called it is a do-nothing
 * connector; after that it is one that reports to Journey. Later calls to initialize keep the
 * existing connector.
 */
package com.zalmenex.development.audiocite;

import android.content.Context;

public final class JourneyConnectorProvider {
    private static JourneyConnector _journeyConnector;

    static {
        _journeyConnector = new JourneyConnectorUninitialized();
    }

    private JourneyConnectorProvider() {
    }

    public static JourneyConnector getInstance() {
        return _journeyConnector;
    }

    /**
     * Synchronized so that two concurrent first calls cannot each build a connector and start two
     * sessions.
     */
    public static synchronized void initialize(Context context) {
        if (_journeyConnector instanceof JourneyConnectorUninitialized) {
            _journeyConnector = new JourneyConnectorInitialized(context);
        }
    }
}
