/*
 * Shows a connection-error toast using the application context and passes the error on to the
 * current journey connector. The toast is created on the first error and reused after that, so
 * repeated errors reshow the same toast instead of stacking new ones.
 */
package com.zalmenex.development.audiocite;

import android.content.Context;
import android.widget.Toast;

public class ErrorReporter {
    private static Toast connectionErrorToast = null;

    public synchronized static void showConnectionError() {
        Context context = MyApplication.getGlobalApplicationContext();
        if (connectionErrorToast == null) {
            connectionErrorToast = Toast.makeText(context, context.getText(R.string.connection_error), Toast.LENGTH_SHORT);
        }
        connectionErrorToast.show();

        // Report to the connector
        JourneyConnectorProvider.getInstance().reportConnectionError(context);
    }
}
