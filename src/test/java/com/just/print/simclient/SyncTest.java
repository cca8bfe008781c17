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
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

public class SyncTest extends AppTest {
    private static SharedPreferences catalogs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("product_catalogs", Context.MODE_PRIVATE);
    }

    private static void post(String url, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void refreshUploadsLocalChangesMergesTheServersAndStoresTheCursor() throws Exception {
        String address = launchPos();
        String cursor = prefs().getString("product_cursor:" + address, "");
        // Another till changes a product on the server; this phone changed another one offline.
        JSONObject stock = new JSONObject().put("stock1", 10).put("stock2", 2).put("stock3", 6).put("monque", 0);
        post(address + "/AikaPos/stockProducts", new JSONObject().put("productId", 301)
                .put("expected", stock).put("values", new JSONObject(stock.toString()).put("stock2", 5)));
        JSONArray rows = new JSONArray(catalogs().getString(address, "[]"));
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getInt("id") == 302) rows.getJSONObject(i).put("stock2", 7).put("last_modified", "2999-01-01T00:00:00Z");
        catalogs().edit().putString(address, rows.toString()).commit();
        Thread.sleep(1100);
        ((View) field(activity, "refresh")).performClick();
        idleUntil("the refresh", () -> status().startsWith("Refresh synchronized successfully"));
        assertTrue(status().contains("Server accepted: 1"));
        assertEquals(7, server.product(302).getInt("stock2"));
        ProductCatalog catalog = field(activity, "catalog");
        for (ProductCatalog.Product product : catalog.all())
            if (product.id == 301) assertEquals(5, product.row().getInt("stock2"));
        assertNotEquals(cursor, prefs().getString("product_cursor:" + address, ""));
    }

    @Test
    public void theFirstRefreshAfterActivationReplacesTheCatalog() throws Exception {
        String address = startWebsite();
        String old = new JSONArray().put(new JSONObject().put("id", 999).put("code", "OLD").put("mnemonic", "OLD ROW")
                .put("category", "EPICERIE").put("stock1", 1).put("stock2", 0).put("stock3", 0).put("monque", 0)).toString();
        catalogs().edit().putString(address, old).commit();
        prefs().edit().putBoolean("activation_snapshot:" + address + ":42", true).commit();
        launch(address, "42");
        idleUntil("the snapshot", () -> status().startsWith("Refresh synchronized successfully"));
        ProductCatalog catalog = field(activity, "catalog");
        assertEquals(7, catalog.size());
        assertEquals(old, catalogs().getString("before_activation:" + address + ":42", ""));
        assertFalse(prefs().contains("activation_snapshot:" + address + ":42"));
    }

    @Test
    public void aFailedRefreshOffersTheUploadAndTheForcedUpload() throws Exception {
        String address = launchPos();
        int port = server.port();
        for (String choice : new String[]{"Upload all local products", "Force upload all local products"}) {
            server.stop();
            ((View) field(activity, "refresh")).performClick();
            idleUntil("the recovery", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && texts(dialogView()).contains("Product sync recovery"));
            server = new StubServer(port, new File(System.getProperty("basedir", ".."), "stubs/server/products.json"), null);
            ((View) find(dialogView(), choice)).performClick();
            if (choice.startsWith("Force")) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idleUntil("the upload", () -> status().contains("upload finished."));
            assertTrue(status(), status().contains("Requested: 7"));
        }
        assertTrue(status(), status().startsWith("FORCE upload finished.") && status().contains("uploaded: 7"));
        assertTrue(address.endsWith(":" + port));
    }
}
