/*
 * Tests product sync against a test server that can be stopped and restarted. It covers offline
 * edits kept locally and uploaded by a later refresh, the first refresh after activation replacing
 * the stored catalog, and the recovery choices after a failed refresh. changeOnAnotherTill sets
 * product 301's stock2 to 5 on the server, as the asserts show, so merges and conflicts can be
 * checked.
 */
package com.just.print.simclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SyncTest extends AppTest {
    /**
     * Catalogs are stored in their own preference file, one entry per server address.
     */
    private static SharedPreferences catalogs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("product_catalogs", Context.MODE_PRIVATE);
    }

    @Test
    public void refreshUploadsLocalChangesMergesTheServersAndStoresTheCursor() throws Exception {
        String address = launchPos();
        // The cursor of the last refresh is kept per address, and a successful refresh must change
        // it.
        String cursor = prefs().getString("product_cursor:" + address, "");
        changeOnAnotherTill(address);
        // This phone edits APPLE PIE while the server cannot be reached: the change stays local.
        int port = server.port();
        server.stop();
        // Stamps have whole seconds: the edit must be stamped after the phone's cursor.
        Thread.sleep(1100);
        select("EPICERIE", "APPLE PIE");
        // The second quantity field is stock2. Entering 7 triggers a save, which fails while the
        // server is down.
        enter(((EditText[]) field(activity, "quantities"))[1], "7");
        idleUntil("the failed save", () -> status().startsWith("Product sync failed"));
        // Restarting on the same port keeps the saved address valid.
        server.listen(port);
        // The server is back: Refresh in the "Sync not confirmed" dialog uploads the change.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the refresh", () -> status().startsWith("Refresh synchronized successfully"));
        assertTrue(status().contains("Server accepted: 1"));
        // The upload reached product 302, the one edited, while product 301 keeps the server's 5
        // after the merge.
        assertEquals(7, server.product(302).getInt("stock2"));
        ProductCatalog catalog = field(activity, "catalog");
        for (ProductCatalog.Product product : catalog.all())
            if (product.id == 301) assertEquals(5, product.row().getInt("stock2"));
        assertNotEquals(cursor, prefs().getString("product_cursor:" + address, ""));
    }

    @Test
    public void theFirstRefreshAfterActivationReplacesTheCatalog() throws Exception {
        String address = startWebsite();
        // A stale one-row catalog stands under the address before activation.
        String old = new JSONArray().put(new JSONObject().put("id", 999).put("code", "OLD").put("mnemonic", "OLD ROW")
                .put("category", "EPICERIE").put("stock1", 1).put("stock2", 0).put("stock3", 0).put("monque", 0)).toString();
        catalogs().edit().putString(address, old).commit();
        // The flag marks account 42 on this address as due a snapshot.
        prefs().edit().putBoolean("activation_snapshot:" + address + ":42", true).commit();
        launch(address, "42");
        idleUntil("the snapshot", () -> status().startsWith("Refresh synchronized successfully"));
        ProductCatalog catalog = field(activity, "catalog");
        assertEquals(7, catalog.size());
        // The old catalog is kept under a before_activation key, and the flag is cleared.
        assertEquals(old, catalogs().getString("before_activation:" + address + ":42", ""));
        assertFalse(prefs().contains("activation_snapshot:" + address + ":42"));
    }

    @Test
    public void aFailedRefreshOffersTheUploadAndTheForcedUpload() throws Exception {
        String address = launchPos();
        int port = server.port();
        changeOnAnotherTill(address);
        // The same failure runs twice, once for each recovery choice.
        for (String choice : new String[]{"Upload all local products", "Force upload all local products"}) {
            server.stop();
            ((View) field(activity, "refresh")).performClick();
            idleUntil("the recovery", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && texts(dialogView()).contains("Product sync recovery"));
            server.listen(port);
            boolean force = choice.startsWith("Force");
            ((View) find(dialogView(), choice)).performClick();
            // The forced upload asks for confirmation first.
            if (force) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idleUntil("the upload", () -> status().contains("upload finished."));
            // The plain upload leaves the product changed on the server since the last refresh;
            // the forced one overwrites it with the phone's value.
            assertTrue(status(), status().endsWith(force ? "Requested: 7, uploaded: 7, failed: 0, conflicts: 0"
                    : "Requested: 7, uploaded: 6, failed: 0, conflicts: 1"));
            // The server's product 301 ends at 5 after the plain upload, and at the phone's 2
            // after the forced one.
            assertEquals(force ? 2 : 5, server.product(301).getInt("stock2"));
        }
    }
}
