/*
 * Runs the app against the catalog server with the primary server stopped. It checks that the
 * secondary serves the featured list and then becomes the primary in CatalogUrlBuilder, and that
 * once both servers are down, a move to new books ends in the connection-error toast.
 */
package com.zalmenex.development.audiocite.data;

import static com.zalmenex.development.audiocite.AppHost.bookList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;

import com.zalmenex.development.audiocite.AppHost;
import com.zalmenex.development.audiocite.R;
import com.zalmenex.development.audiocite.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogFailoverTest {

    @Test
    public void secondaryAnswersAndBecomesPrimaryThenBothDownShowsConnectionError() throws Exception {
        AppHost.startCatalog();
        AppHost.Primary.stop();
        MainActivity activity = AppHost.launch().get();

        // Seven featured books arrive even though the primary is down, so the request reached the
        // secondary.
        assertEquals(7, bookList(activity).getAdapter().getItemCount());
        // The failover shows in the URL builder: the primary new-books URL now carries the
        // secondary's port.
        assertTrue(CatalogUrlBuilder.getPrimaryNewBooksUrl().contains(":" + CatalogServer.SECONDARY_PORT + "/"));

        // With both servers stopped, opening new books through the drawer has no server left to
        // answer.
        AppHost.Secondary.stop();
        ((NavigationView) activity.findViewById(R.id.nav_drawer_view)).getMenu().performIdentifierAction(R.id.nav_new, 0);
        // The error is reported asynchronously, so the toast text is awaited instead of asserted
        // at once.
        AppHost.idleUntil("the connection error", () ->
                activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
