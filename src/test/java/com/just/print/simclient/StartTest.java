/*
 * Launches the app against a test server and checks the start sequence: the first refresh
 * finishes, all seven catalog rows load, and the settings dialog is left open.
 */
package com.just.print.simclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
    @Test
    public void startLoadsTheCatalogRefreshesFromThePosAndOpensSettings() throws Exception {
        launch(startServer(null), null);
        idleUntil("refresh", () -> status().startsWith("Refresh synchronized successfully"));
        ProductCatalog catalog = field(activity, "catalog");
        assertEquals(7, catalog.size());
        // The settings dialog is shown at start without any click.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(settings);
        assertTrue(settings.isShowing());
    }
}
