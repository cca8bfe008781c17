package com.just.print.simclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.just.print.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product editor that saves either to a website (mobileSync) or to an AikaPos server. Network work
 * runs on io and every UI or catalog update is posted back to main.
 */
public class SimClientActivity extends Activity {

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so uploads and verifications run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private Spinner category;
    private Button editCategory;
    private AutoCompleteTextView product;
    private TextView priceWithTax;
    private TextView status;
    private ImageButton connection;
    private ImageButton refresh;

    private Button moving;
    private LocalMovingPlanPage movingPlan;
    private boolean showingMoving;
    private boolean openMovingAfterSave;
    private boolean optimisticLocalPending;
    private Runnable pendingSearch;
    private String server;
    private ProductCatalog catalog;
    private List<String> categories = new ArrayList<>();
    private JSONObject selected;
    private final String[] keys = {"stock1", "stock2", "stock3", "monque"};
    /**
     * Keyed by field key. A second edit of the same key replaces the queued request but keeps its
     * original queue position.
     */
    private final LinkedHashMap<String, AutoSaveRequest> pendingAutoSaves = new LinkedHashMap<>();
    private AutoSaveRequest autoSaveInFlight;
    private AutoSaveRequest failedAutoSave;
    private JSONObject failedAutoSavePayload;
    private int generation;
    private boolean saving;
    /**
     * Posted runnables check this and drop their UI work once it is set.
     */
    private volatile boolean closed;

    /**
     * One queued edit of one field of one product. The flags say which kind of field it is, and
     * the shorter constructors default name and category to false.
     */
    static final class AutoSaveRequest {
        final int productId;
        final android.widget.EditText field;
        final String key;
        final boolean price;
        final boolean name;
        final boolean category;

        AutoSaveRequest(int productId, android.widget.EditText field, String key, boolean price) {
            this(productId, field, key, price, false);
        }

        AutoSaveRequest(int productId, android.widget.EditText field, String key, boolean price, boolean name) {
            this(productId, field, key, price, name, false);
        }

        AutoSaveRequest(int productId, android.widget.EditText field, String key, boolean price, boolean name, boolean category) {
            this.productId = productId;
            this.field = field;
            this.key = key;
            this.price = price;
            this.name = name;
            this.category = category;
        }
    }

    /**
     * Keeps the status code so callers can branch on it, as the stock-only retry in startAutoSave
     * does.
     */
    static final class RequestException extends IOException {
        final int code;

        RequestException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Lowers monque for every sold item and returns one upload entry per item, in item order. Each
     * entry carries the row's previous last_modified as its expected version. A missing catalog or
     * an unknown code throws before anything is persisted.
     */
    private JSONArray recordSubmittedSale(final String base, JSONArray items) throws Exception {
        if (catalog == null) throw new IOException("Local product catalog is unavailable");
        ProductCatalog next = catalog;
        JSONArray uploads = new JSONArray();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String code = item.getString("productCode").trim();
            // Looks up in next rather than catalog, so a code that appears twice is reduced twice.
            // Example: monque 5 with two lines of 2 goes 5 → 3 → 1.
            JSONObject previous = findCatalogRow(next, -1, code);
            if (previous == null) throw new IOException("Product not found in phone catalog: " + code);
            // Copies the row so previous keeps the old last_modified for expected_last_modified
            // below.
            JSONObject product = new JSONObject(previous.toString());
            int sold = item.getInt("quantity");
            product.put("monque", ShortageSync.afterSale(product.getInt("monque"), sold, isWebsiteDomain(base)));
            // The shortage field is mirrored only on rows that already have it.
            if (product.has("stock1_shortage")) product.put("stock1_shortage", product.getInt("monque"));
            product.put("last_modified", saleModifiedAfter(base, previous.optString("last_modified", "")));
            next = next.updated(product);
            JSONObject upload = new JSONObject().put("code", code)
                    .put("expected_last_modified", previous.optString("last_modified", ""))
                    .put("data", ShortageSync.forWebsite(product));
            if (product.optLong("local_id", 0L) > 0) upload.put("local_id", product.getLong("local_id"));
            uploads.put(upload);
        }
        // Persisted before the in-memory swap, so a failed write leaves catalog at its pre-sale
        // state.
        persistCatalog(base, next);
        catalog = next;
        updateCatalogTotals();
        if (selected != null) {
            // Looks the open product up again by id or code so the form shows the reduced stock.
            JSONObject refreshed = findCatalogRow(next, selected.optInt("id", -1), selected.optString("code", ""));
            if (refreshed != null) fillProduct(refreshed);
        }
        if (movingPlan != null) movingPlan.invalidateForInventoryChange();
        return uploads;
    }

    /**
     * Reports success only when the website confirms every row. Any partial result is reported as
     * unconfirmed, and the local reduction is kept, not rolled back.
     */
    private void uploadSaleShortages(final String base, final JSONArray uploads, final String saleMessage) {
        io.execute(() -> {
            try {
                String person = getPreferences(MODE_PRIVATE).getString("personId", "");
                String cursor = readSyncCursor(base);
                JSONObject response = requestSync(base, "/products/mobileSync/products",
                        new JSONObject().put("personId", person).put("syncTime", cursor).put("products", uploads), null);
                JSONArray uploaded = response.optJSONArray("uploaded");
                JSONArray failed = response.optJSONArray("failed");
                JSONArray conflicts = response.optJSONArray("conflicts");
                // Example: with 3 uploads, 2 uploaded, or any failed or conflicting row, is not
                // all written.
                boolean allWritten = response.optBoolean("ok", false)
                        && uploaded != null && uploaded.length() == uploads.length()
                        && (failed == null || failed.length() == 0)
                        && (conflicts == null || conflicts.length() == 0);
                if (!allWritten) throw new IOException("Website rejected or conflicted with the shortage update");
                main.post(() -> message(saleMessage + " Website shortage updated.", false));
            } catch (Exception e) {
                main.post(() -> message("Sale saved and local shortage updated, but website product shortage is NOT confirmed: "
                        + detail(e) + ". Keep the phone data and reconcile before refreshing.", true));
            }
        });
    }

    /**
     * Read-modify-write per product. Reads the current row, sends all four keys as read as
     * expected, changes only monque, then reads back. uploads and submitted are paired by index,
     * so both must be in the same item order.
     */
    private void uploadPosSaleShortages(final String base, final JSONArray uploads,
                                        final JSONArray submitted, final String saleMessage) {
        io.execute(() -> {
            try {
                JSONArray verified = new JSONArray();
                for (int index = 0; index < uploads.length(); index++) {
                    int id = uploads.getJSONObject(index).getJSONObject("data").getInt("id");
                    int sold = submitted.getJSONObject(index).getInt("quantity");
                    JSONObject current = request(base, "/AikaPos/stockProducts?id=" + id, null).getJSONObject("product");
                    JSONObject expected = new JSONObject(); JSONObject values = new JSONObject();
                    for (String key : keys) {
                        expected.put(key, current.getInt(key));
                        values.put(key, key.equals("monque")
                                ? ShortageSync.afterSale(current.getInt(key), sold, false) : current.getInt(key));
                    }
                    request(base, "/AikaPos/stockProducts", new JSONObject()
                            .put("productId", id).put("expected", expected).put("values", values));
                    JSONObject check = request(base, "/AikaPos/stockProducts?id=" + id, null).getJSONObject("product");
                    // Only monque is compared on read-back.
                    if (check.getInt("monque") != values.getInt("monque")) {
                        throw new IOException("POS shortage verification failed for product " + id);
                    }
                    verified.put(check);
                }
                main.post(() -> {
                    // The base was captured before the work started. Rows from that server are not
                    // written into a catalog opened for another server.
                    if (!base.equals(server)) {
                        message("POS shortage was updated, but the server setting changed. Reopen the original POS catalog to refresh.",
                                true);
                        return;
                    }
                    try {
                        ProductCatalog next = catalog;
                        for (int index = 0; index < verified.length(); index++)
                            next = next.updated(verified.getJSONObject(index));
                        persistCatalog(base, next); catalog = next; updateCatalogTotals();
                        if (selected != null) {
                            JSONObject row = findCatalogRow(next, selected.optInt("id", -1), selected.optString("code", ""));
                            if (row != null) fillProduct(row);
                        }
                        message(saleMessage + " POS shortage saved and verified.", false);
                    } catch (Exception cacheError) {
                        message("Sale and POS shortage were saved, but the phone cache could not be verified: "
                                + detail(cacheError) + ". Refresh from POS.", true);
                    }
                });
            } catch (Exception e) {
                main.post(() -> message("Sale saved and local shortage updated, but POS shortage is NOT confirmed: "
                        + detail(e) + ". Reconcile the affected products before refreshing.", true));
            }
        });
    }

    /**
     * Wraps the value in a throwaway EditText so categories use the same queue as text fields.
     * No-op when nothing is selected or the value is unchanged.
     */
    private void saveCategory(String value) {
        if (selected == null || value.equals(selected.optString("category", ""))) return;
        android.widget.EditText field = new android.widget.EditText(this);
        field.setText(value);
        AutoSaveRequest request = new AutoSaveRequest(selected.optInt("id", -1), field,
                "category", false, false, true);
        pendingAutoSaves.put("category", request);
        // Posted rather than called, so draining runs after the current UI event.
        main.post(this::drainAutoSaves);
    }
    /**
     * Starts one upload for pending. Returns silently while another save runs or when another
     * product is now selected.
     */
    private void startAutoSave(AutoSaveRequest pending, JSONObject retryPayload) {
        if (saving || selected == null || selected.optInt("id", -1) != pending.productId) return;
        JSONObject payload;
        try {
            // A retry payload is copied so the stored failed payload is never mutated.
            payload = retryPayload != null ? new JSONObject(retryPayload.toString()) : autoSavePayload(pending);
        }
        catch (Exception e) { pending.field.setError(e.getMessage()); pending.field.requestFocus(); message(e.getMessage(), false); return; }
        // When the retry payload has expected_server_last_modified, that value is used. Otherwise
        // the selected row's current last_modified is used.
        String expected = retryPayload != null
                ? retryPayload.optString("expected_server_last_modified", selected.optString("last_modified", "")).trim()
                : selected.optString("last_modified", "").trim();

        // Cleared again below if the local apply fails.
        autoSaveInFlight = pending;
        // Apply the change to the local catalog first, before the server confirms it.
        try {
            // Merges only the payload's values into a copy of the selected row and stamps it with
            // a local time.
            JSONObject previewProduct = new JSONObject(selected.toString());
            JSONObject previewValues = payload.getJSONObject("values");
            Iterator<String> names = previewValues.keys();
            while (names.hasNext()) {
                String name = names.next();
                previewProduct.put(name, previewValues.get(name));
            }
            if (isWebsiteDomain(server)) {
                previewProduct = ShortageSync.forWebsite(previewProduct);
            }
            previewProduct.put("last_modified", localModifiedNow());
            ProductCatalog optimistic = catalog.updated(previewProduct);
            // Persisted before assignment, so on failure catalog and selected stay unchanged.
            persistCatalog(server, optimistic);
            catalog = optimistic;
            updateCatalogTotals();
            selected = previewProduct;
            if (priceWithTax != null) {
                priceWithTax.setText(ui(R.string.ui_add_tax) + ": "
                        + formatMoneyCents(finalPriceCents(previewProduct)));
            }
            // Keeps the moving button enabled while busy (see productSaveBusy).
            optimisticLocalPending = true;
            if (movingPlan != null) movingPlan.invalidateForInventoryChange();
            message("Local inventory updated. Calculating Stock Moving from the new values…", false);
        } catch (Exception e) {
            autoSaveInFlight = null;
            message("Could not update the local inventory before syncing: " + detail(e), false);
            return;
        }

        productSaveBusy(true);
        product.dismissDropDown();
        generation++;
        // Stops a debounced search from running during the save.
        if (pendingSearch != null) main.removeCallbacks(pendingSearch);
        message("Saving " + pending.field.getContentDescription() + "…", false);
        // Snapshots for the background thread. sync is the optimistic catalog just built.
        String base = server;
        ProductCatalog sync = catalog;
        String expectedFinal = expected;
        pending.field.getText().toString().trim();
        boolean website = isWebsiteDomain(base);
        JSONObject sourceProduct;
        try {
            // Copied on the main thread before the hand-off to io.
            sourceProduct = new JSONObject(selected.toString());
        } catch (Exception e) {
            productSaveBusy(false);
            message("Could not prepare the product for upload: " + detail(e), false);
            return;
        }
        io.execute(() -> {
            ProductCatalog checkpoint = null;
            JSONObject verified = null;
            String feedback = "Product sync did not complete. Tap Refresh to load the current stock.";
            boolean syncVerified = false;
            try {
                main.post(() -> { if (!closed) message("Preparing local recovery state…", false); });
                // Mark the catalog as pending so an interrupted sync can be recovered.
                SharedPreferences recovery = getSharedPreferences("product_catalogs", MODE_PRIVATE);
                // commit() is synchronous and its result is checked. Nothing goes out unless the
                // pending flag is on disk.
                if (!recovery.edit().putBoolean("pending:" + base, true).commit()) {
                    throw new IOException("Unable to save recovery state. Nothing was submitted.");
                }
                if (website) {
                    main.post(() -> { if (!closed) message("Saving changes to website…", false); });
                    JSONObject product = new JSONObject();
                    // local_id is sent only when it is present and positive.
                    if (sourceProduct.has("local_id") && !sourceProduct.isNull("local_id")
                            && sourceProduct.optLong("local_id") > 0) {
                        product.put("local_id", sourceProduct.optLong("local_id"));
                    }
                    product.put("code", sourceProduct.optString("code", ""));
                    product.put("expected_last_modified", expectedFinal);
                    product.put("data", ShortageSync.forWebsite(sourceProduct));
                    String person = getPreferences(MODE_PRIVATE).getString("personId", "");
                    String cursor = readSyncCursor(base);
                    JSONObject response = requestSync(base, "/products/mobileSync/products",
                            new JSONObject().put("personId", person).put("syncTime", cursor).put("products", new JSONArray().put(product)), null);
                    JSONArray failed = response.optJSONArray("failed");
                    // Only ok and failed abort here. Conflicts are just counted in the feedback.
                    if (!response.optBoolean("ok", false) || (failed != null && failed.length() > 0)) {
                        throw new IOException("Website rejected the product update");
                    }
                    JSONArray delta = response.optJSONArray("products");
                    if (delta != null) {
                        // The delta is merged onto the snapshot, not onto the live catalog.
                        JSONArray merged = mergeProductDelta(new JSONArray(sync.serialize()), delta);
                        checkpoint = new ProductCatalog(merged);
                        persistCatalog(base, checkpoint);
                        catalog = checkpoint;
                        String nextCursor = response.optString("nextCursor", "");
                        // The cursor advances only when the server returns a non-empty one.
                        if (!nextCursor.isEmpty()) {
                            String cursorKey = "product_cursor:" + base;
                            getPreferences(MODE_PRIVATE).edit().putString(cursorKey, nextCursor).apply();
                        }
                        verified = sourceProduct;
                    } else verified = sourceProduct;
                    syncVerified = true;
                    // Without a delta, the snapshot itself becomes the checkpoint.
                    if (checkpoint == null) checkpoint = sync;
                    persistCatalog(base, clearLocalModified(checkpoint));
                    int uploaded = response.optJSONArray("uploaded") == null ? 0
                            : response.optJSONArray("uploaded").length();
                    int conflicts = response.optJSONArray("conflicts") == null ? 0
                            : response.optJSONArray("conflicts").length();
                    int failedCount = failed == null ? 0 : failed.length();
                    int returned = delta == null ? 0 : delta.length();
                    feedback = "Website POST completed. Accepted: " + uploaded
                            + ", conflicts: " + conflicts + ", failed: " + failedCount
                            + ", returned: " + returned
                            + ". Stock 1: " + sourceProduct.optInt("stock1", 0)
                            + ", Stock 2: " + sourceProduct.optInt("stock2", 0)
                            + ", Stock 3: " + sourceProduct.optInt("stock3", 0);
                } else {
                JSONObject submitted = payload;
                boolean fallback = false;
                main.post(() -> { if (!closed) message("Saving changes to AikaPos…", false); });
                try {
                    request(base, "/AikaPos/stockProducts", payload);
                } catch (RequestException e) {
                    // Retries with stock-only values only when the error matches. Anything else
                    // reaches the outer catch. After the fallback, Cost/Price are not saved.
                    if (!ProductSyncCompatibility.needsStockOnlyRetry(e.code, e.getMessage(), payload)) throw e;
                    submitted = ProductSyncCompatibility.stockOnly(payload);
                    request(base, "/AikaPos/stockProducts", submitted);
                    fallback = true;
                }
                main.post(() -> { if (!closed) message("AikaPos saved the change. Verifying the saved product…", false); });
                JSONObject stored = request(base,
                        "/AikaPos/stockProducts?id=" + payload.getInt("productId"), null).getJSONObject("product");
                // Compares what was actually sent (possibly stock-only) with the read-back row,
                // and throws on mismatch.
                ProductSyncVerification.verify(submitted, stored);
                // Set before the cache write, so a cache failure still counts as a confirmed
                // server write and is not offered for retry.
                syncVerified = true;
                verified = stored;
                boolean compatibilityFallback = fallback;
                try {
                    main.post(() -> { if (!closed) message("AikaPos verified. Updating the local inventory cache…", false); });
                    ProductCatalog next = sync.updated(stored);
                    checkpoint = next;
                    persistCatalog(base, next);
                    main.post(() -> { if (!closed) message("Local inventory updated. Recalculating Stock Moving on next open…", false); });
                    feedback = (compatibilityFallback
                            ? "Stock saved and verified. This AikaPos version did not save Cost/Price. " : "Saved and verified on AikaPos. ")
                            + "Stock 1: " + stored.getInt("stock1") + ", Stock 2: " + stored.getInt("stock2")
                            + ", Stock 3: " + stored.getInt("stock3");
                } catch (Exception cacheError) {
                    feedback = "POS updated and verified, but saving the local product cache failed: " + detail(cacheError)
                            + ". Tap Refresh before continuing.";
                }
                }
            } catch (Exception e) {
                feedback = "Product sync failed: " + detail(e) + ". Tap Refresh to load the current stock.";
            }
            String completedBase = base;
            ProductCatalog nextCatalog = checkpoint;
            JSONObject nextProduct = verified;
            final String finalFeedback = feedback;
            final boolean finalVerified = syncVerified;
            String finalCompletedBase = completedBase;
            main.post(() -> {
                if (closed) return;
                // Catalog and form are replaced only when both exist. After a failure, the
                // optimistic catalog stays in memory.
                if (nextCatalog != null && nextProduct != null) {
                    catalog = nextCatalog;
                    updateCatalogTotals();
                    fillProduct(nextProduct);
                    if (movingPlan != null) movingPlan.invalidateForInventoryChange();
                }
                productSaveBusy(false); optimisticLocalPending = false;
                autoSaveInFlight = null;
                // Kept for the tap-to-retry on the status line.
                if (!finalVerified) { failedAutoSave = pending; failedAutoSavePayload = payload; }
                else { failedAutoSave = null; failedAutoSavePayload = null; }
                if (showingMoving && movingPlan != null && nextCatalog != null && finalVerified) movingPlan.activate();
                if (finalVerified) {
                    message(finalFeedback, false);
                } else {
                    messageRetry(finalFeedback + "  Tap here to retry sync.");
                }
                if (!finalVerified) {
                    new android.app.AlertDialog.Builder(SimClientActivity.this)
                            .setTitle("Sync not confirmed")
                            .setMessage(finalFeedback + "\n\nPOS: " + finalCompletedBase)
                            .setPositiveButton("Refresh", (dialog, which) -> refreshCatalog())
                            .setNegativeButton("Close", null)
                            .show();
                }
                // Posted so the next queued edit starts after saving has been cleared above.
                main.post(this::drainAutoSaves);
                // Stock Moving opens only once the queue is empty and the sync is verified.
                // Otherwise the request is dropped with a message.
                if (openMovingAfterSave && pendingAutoSaves.isEmpty() && nextCatalog != null && finalVerified) {
                    openMovingAfterSave = false; main.post(this::openMovingPlans);
                } else if (openMovingAfterSave && pendingAutoSaves.isEmpty()) {
                    openMovingAfterSave = false;
                    message("Product sync did not complete. Stock Moving was not opened; refresh or retry before recalculating.", false);
                }
            });
        });
    }
    /**
     * Falls back to the class name when the message is null or blank, e.g. an exception without a
     * message gives "NullPointerException".
     */
    private static String detail(Exception e) { String text = e.getMessage(); return text == null || text.trim().isEmpty() ? e.getClass().getSimpleName() : text; }
    /**
     * A tap retries at most once because the stored request is cleared before starting, and taps
     * are ignored while saving. If startAutoSave then returns early, the request is not stored
     * again.
     */
    private void messageRetry(String text) { message(text, false); status.setTextColor(0xFF087F8C); status.setOnClickListener(v -> { if (failedAutoSave != null && failedAutoSavePayload != null && !saving) { AutoSaveRequest pending = failedAutoSave; JSONObject payload = failedAutoSavePayload; failedAutoSave = null; failedAutoSavePayload = null; startAutoSave(pending, payload); } }); }
    /**
     * Category controls also need a non-empty category list, and the edit button also needs a
     * selected product.
     */
    private void productSaveBusy(boolean busy) { saving = busy; if (movingPlan != null) movingPlan.setExternalBusy(busy); product.setEnabled(!busy); category.setEnabled(!busy && !categories.isEmpty()); editCategory.setEnabled(!busy && selected != null && !categories.isEmpty()); connection.setEnabled(!busy); refresh.setEnabled(!busy); moving.setEnabled(!busy || optimisticLocalPending); updateTabs(); }

}
