package com.just.print.simclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.just.print.R;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimClientActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AutoCompleteTextView product;
    private final EditText[] quantities = new EditText[4];
    private final String[] keys = {"stock1", "stock2", "stock3", "monque"};
    private final EditText[] prices = new EditText[2];
    private final String[] priceKeys = {"cost", "price"};
    private TextView weeklySales;
    private TextView priceWithTax;
    private JSONObject selected;
    private boolean settingText;
    private boolean settingValues;
    private volatile boolean closed;
    private final LinkedHashMap<String, AutoSaveRequest> pendingAutoSaves = new LinkedHashMap<>();

    static final class AutoSaveRequest {
        final int productId;
        final EditText field;
        final String key;
        final boolean price;
        final boolean name;
        final boolean category;

        AutoSaveRequest(int productId, EditText field, String key, boolean price) {
            this(productId, field, key, price, false);
        }

        AutoSaveRequest(int productId, EditText field, String key, boolean price, boolean name) {
            this(productId, field, key, price, name, false);
        }

        AutoSaveRequest(int productId, EditText field, String key, boolean price, boolean name, boolean category) {
            this.productId = productId;
            this.field = field;
            this.key = key;
            this.price = price;
            this.name = name;
            this.category = category;
        }
    }

    private LocalMovingPlanPage movingPlan;
    private boolean showingMoving;
    private Button editCategory;
    private boolean editingCategory;
    private Button editProductName;
    private boolean editingProductName;
    private Integer editedFromProductId;
    private ProductCatalog catalog;
    private LinearLayout refreshProgress;

    private JSONObject autoSavePayload(AutoSaveRequest request) throws Exception {
        JSONObject payload = singleAutoSavePayload(request);
        JSONObject values = payload.getJSONObject("values");
        JSONObject expected = payload.getJSONObject("expected");
        for (AutoSaveRequest pending : pendingAutoSaves.values()) {
            // Other pending edits for the same product ride along in one payload, but only if
            // their field still differs from the selected row.
            if (pending.productId != request.productId) continue;
            if (!ProductFieldChange.changed(selected, pending.key,
                    pending.field.getText().toString(), pending.price, pending.name)) continue;
            JSONObject part = singleAutoSavePayload(pending);
            // Only the pending request's own keys are copied. Its part also holds the stored
            // values for the other quantity keys, and copying those would undo this request's
            // edit. A name edit carries both mnemonic and subject.
            for (String key : pending.name ? new String[] {"mnemonic", "subject"} : new String[] {pending.key}) {
                values.put(key, part.getJSONObject("values").get(key));
                expected.put(key, part.getJSONObject("expected").get(key));
            }
        }
        return payload;
    }

    private JSONObject singleAutoSavePayload(AutoSaveRequest request) throws Exception {
        JSONObject payload = new JSONObject().put("productId", request.productId);
        JSONObject values = new JSONObject();
        JSONObject expected = new JSONObject();
        String edited = request.field.getText().toString().trim();
        // Every quantity key is always sent, using the stored value unless it is the field being
        // edited. Expected always holds the stored values, so the server can compare against what
        // the phone last saw.
        for (String key : keys) {
            int value = selected.getInt(key);
            if (!request.price && request.key.equals(key)) {
                // The regex admits digit strings too long for an int, such as "2147483648". The
                // parse below turns that overflow into the same range error.
                if (!edited.matches("-?[0-9]+")) throw new IllegalArgumentException("Enter a whole number");
                try { value = Integer.parseInt(edited); }
                catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Quantity is out of range");
                }
                // MIN_VALUE is rejected as well, so the accepted range is -2147483647 to
                // 2147483647.
                if (value == Integer.MIN_VALUE) throw new IllegalArgumentException("Quantity is out of range");
            }
            values.put(key, value);
            expected.put(key, selected.getInt(key));
        }
        if (request.price) {
            // Prices are sent converted to cents, while expected carries the stored value
            // unchanged.
            values.put(request.key, ProductCatalog.moneyCents(edited));
            expected.put(request.key, selected.get(request.key));
        }
        if (request.name) {
            // A name may not be blank, but a category may be saved as an empty string.
            if (edited.isEmpty()) throw new IllegalArgumentException("Product name cannot be empty");
            values.put("mnemonic", edited);
            values.put("subject", edited);
            expected.put("mnemonic", selected.optString("mnemonic", ""));
            expected.put("subject", selected.optString("subject", ""));
        }
        if (request.category) {
            values.put("category", edited);
            expected.put("category", selected.optString("category", ""));
        }
        return payload.put("values", values).put("expected", expected);
    }

    private void startAutoSave(AutoSaveRequest request) {
        startAutoSave(request, null);
    }

    private static String localModifiedNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // Returns a timestamp strictly later than both the previous value and the stored sync cursor.
    private String saleModifiedAfter(String base, String previous) {
        // Worked example: now 10:00:00.7Z becomes 10:00:00Z. If previous is 09:59:59Z it is left
        // alone, but a cursor of 10:00:05Z lifts the result to 10:00:06Z. Empty or unparseable
        // candidates throw inside the loop and are skipped.
        Instant floor = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        for (String candidate : new String[] {previous, readSyncCursor(base)}) {
            try {
                Instant old = Instant.parse(candidate);
                if (!floor.isAfter(old)) floor = old.plusSeconds(1);
            } catch (Exception ignored) {}
        }
        return floor.toString();
    }

    private String readSyncCursor(String base) {
        String value = getPreferences(MODE_PRIVATE).getString("product_cursor:" + base, "");
        value = value == null ? "" : value.trim();
        // Only a value shaped like an ISO UTC instant is returned; anything else becomes "", which
        // callers treat as no cursor.
        return value.matches("\\d{4}-\\d{2}-\\d{2}T.*Z") ? value : "";
    }

    private static ProductCatalog clearLocalModified(ProductCatalog source) throws Exception {
        // Round-tripping through serialize builds fresh row objects, so removing local_modified
        // leaves the source catalog untouched.
        JSONArray rows = new JSONArray(source.serialize());
        for (int i = 0; i < rows.length(); i++) rows.getJSONObject(i).remove("local_modified");
        return new ProductCatalog(rows);
    }

    void applyRefreshResponse(String user, String saved, boolean snapshot,
                              String before, String base, String snapshotKey,
                              int exactId, String exactCode) {
        ProductCatalog next = null;
        String result;
        try {
            JSONArray sent = new JSONArray(saved), items = new JSONArray();
            int modified = 0;
            String first = "", latest = "";
            for (int i = 0; i < sent.length(); i++) {
                JSONObject row = sent.getJSONObject(i);
                String full = row.optString("last_modified", "").trim();
                // Only rows modified after the server cursor are uploaded; activation snapshots upload nothing.
                if (snapshot || before.isEmpty() || full.isEmpty() || full.compareTo(before) <= 0) continue;
                // Timestamps are compared as strings, so ordering is only chronological while both
                // sides use the same fixed-width UTC format.
                modified++;
                if (first.isEmpty() || full.compareTo(first) < 0) first = full;
                if (latest.isEmpty() || full.compareTo(latest) > 0) latest = full;
                JSONObject item = new JSONObject();
                // local_id is preferred over id; a row with neither is uploaded without a
                // local_id.
                if (row.has("local_id") && !row.isNull("local_id")) {
                    item.put("local_id", row.getLong("local_id"));
                } else if (row.has("id") && !row.isNull("id")) {
                    item.put("local_id", row.getLong("id"));
                }
                item.put("code", row.optString("code", ""))
                        .put("expected_last_modified", row.optString("last_modified", ""))
                        .put("data", ShortageSync.forWebsite(row));
                items.put(item);
            }
            // Copies into final locals are needed because the lambdas cannot capture the
            // reassigned counters.
            int at = modified;
            String firstTime = first, lastTime = latest;
            main.post(() -> reportRefreshDiagnosis(before, sent, at, firstTime, lastTime));
            JSONObject request = new JSONObject().put("personId", user)
                    .put("syncTime", before).put("products", items)
                    .put("activationSnapshot", snapshot);
            main.post(() -> { if (!closed) showRefreshProgress(
                    "Uploading " + items.length() + " local products…", 0); });
            JSONObject response = requestSync(base,
                    "/products/mobileSync/products", request, null);
            // Every check before persistCatalog throws without writing anything, so on these
            // failures the stored catalog stays as it was.
            if (!response.optBoolean("ok", false)) throw new IOException("Server rejected the local product upload");
            if (snapshot && !response.optBoolean("activationSnapshot", false)) {
                throw new IOException("Server did not return the requested activation catalog. Previous local data retained.");
            }
            JSONArray returned = response.optJSONArray("products");
            int uploaded = response.optJSONArray("uploaded") == null ? 0 : response.optJSONArray("uploaded").length();
            int failed = response.optJSONArray("failed") == null ? 0 : response.optJSONArray("failed").length();
            int conflicts = response.optJSONArray("conflicts") == null ? 0 : response.optJSONArray("conflicts").length();
            int returnedCount = returned == null ? 0 : returned.length();
            main.post(() -> { if (!closed) showRefreshProgress("Server resolved upload: accepted " + uploaded
                    + ", conflicts " + conflicts + ", failed " + failed
                    + ", returned " + returnedCount, 65); });
            JSONArray changed = returned == null ? new JSONArray() : returned;
            // A snapshot replaces the catalog with exactly what the server returned. Otherwise the
            // server's changes are merged over the rows that were sent.
            JSONArray incoming = snapshot ? changed : mergeProductDelta(sent, changed);
            main.post(() -> { if (!closed) showRefreshProgress(
                    "Received " + incoming.length() + " products. Validating…", 0); });
            ProductCatalog validated = new ProductCatalog(incoming, (done, total) -> {
                // Progress is posted for every fifth row and the last one. With 10 of 40 done this
                // shows 25. A total of 0 shows 100 to avoid dividing by zero.
                if (done == total || done % 5 == 0) {
                    int percent = total == 0 ? 100 : done * 100 / total;
                    main.post(() -> { if (!closed) showRefreshProgress(
                            "Validating products… " + done + "/" + total, percent); });
                }
            });
            main.post(() -> { if (!closed) showRefreshProgress(
                    "Comparison complete. Saving " + validated.size() + " products on this phone…", 100); });
            String backupKey = "before_activation:" + base + ":" + user;
            // The backup uses a synchronous commit, so a failed write aborts before persistCatalog
            // can overwrite the old data. It is skipped when there were no local rows.
            if (snapshot && sent.length() > 0 &&
                    !getSharedPreferences("product_catalogs", MODE_PRIVATE).edit()
                            .putString(backupKey, saved).commit()) {
                throw new IOException("Could not back up the previous local catalog");
            }
            persistCatalog(base, validated);
            String cursor = response.optString("nextCursor", "");
            // An empty nextCursor leaves the stored cursor unchanged here, but the snapshot branch
            // below always writes it, even when empty.
            if (!cursor.isEmpty()) getPreferences(MODE_PRIVATE).edit().putString("product_cursor:" + base, cursor).apply();
            if (snapshot) {
                // The cursor and the removal of snapshotKey go in one commit, so the key is
                // cleared only if the cursor is stored with it. By this point the new catalog is
                // already persisted.
                SharedPreferences.Editor confirmed = getPreferences(MODE_PRIVATE)
                        .edit().putString("product_cursor:" + base, cursor).remove(snapshotKey);
                if (!confirmed.commit()) {
                    throw new IOException("Could not finalize the activation download. Please refresh again.");
                }
            }
            next = validated;
            String finalBefore = before, finalFirst = first, finalLatest = latest;
            result = "Refresh synchronized successfully.\n" +
                    "Server sync cursor before refresh: " + (finalBefore.isEmpty() ? "<empty>" : finalBefore) +
                    "\nLocal modified range: " + (finalFirst.isEmpty() ? "<none>" : finalFirst) +
                    " → " + (finalLatest.isEmpty() ? "<none>" : finalLatest) +
                    "\nLocal records sent: " + items.length() + "\nProducts sent:\n" +
                    summarizeUploadedProducts(items) +
                    "Server accepted: " + uploaded +
                    "\nServer conflicts (server won): " + conflicts +
                    "\nServer upload failures: " + failed +
                    "\nRecords returned in upload response: " + returnedCount +
                    "\nRecords returned by sync POST: " + changed.length() +
                    "\n" + syncConflictSummary(response) + "\n" + mergeOverwriteSummary() +
                    "\nLocal catalog now contains: " + validated.size() +
                    "\nSync cursor: " + (cursor.isEmpty() ? "<empty>" : cursor);
        } catch (Exception ex) {
            String failure = "Refresh failed. Previous local data retained. " + ex.getMessage();
            main.post(() -> { if (!closed) showRefreshRecovery(base, failure); });
            result = failure;
        }
        // next stays null on any failure, so the UI keeps its current catalog.
        ProductCatalog replacement = next;
        String messageText = result;
        // UI work runs on the main thread. It is skipped once closed is set, because the activity
        // may have gone away while the sync ran.
        main.post(() -> {
            if (closed) return;
            if (replacement != null) {
                catalog = replacement;
                updateCatalogTotals();
                updateCategories(false);
                JSONObject recovered = findCatalogRow(replacement, exactId, exactCode);
                if (recovered != null) fillProduct(recovered);
            }
            refreshProgress.setVisibility(View.GONE);
            busy(false);
            // The moving plan is reactivated only after a successful refresh.
            if (showingMoving && movingPlan != null) { if (replacement != null) movingPlan.activate(); }
            else {
                product.requestFocus();
                product.selectAll();
            }
            message(messageText, true);
        });
    }

    void reportRefreshDiagnosis(String before, JSONArray products, int alreadyCounted,
                                String first, String latest) {
        if (!closed) message("Refresh timestamp diagnosis\n" +
                "Server sync cursor: " + (before.isEmpty() ? "<empty>" : before) + "\n" +
                "Local catalog records: " + products.length() + "\n" +
                "Local records newer than cursor: " + alreadyCounted + "\n" +
                "Local records at/before cursor: " + (products.length() - alreadyCounted) + "\n" +
                "Earliest local last_modified newer than cursor: " + (first.isEmpty() ? "<none>" : first) + "\n" +
                "Latest local last_modified newer than cursor: " + (latest.isEmpty() ? "<none>" : latest), false);
    }

    private void fillProduct(JSONObject row) {
        // settingValues stays true for the whole fill and is cleared in finally, even when the
        // fill fails.
        settingValues = true;
        try {
            selected = row;
            updateCatalogTotals();
            showLocalProductPhoto(row.optInt("id", -1));
            editingCategory = false;
            if (editCategory != null) { editCategory.setSelected(false); editCategory.setEnabled(true); }
            weeklySales.setText(ui(R.string.ui_weekly_sales) + ": " + weeklySales(row));
            priceWithTax.setText(ui(R.string.ui_add_tax) + ": " + formatMoneyCents(finalPriceCents(row)));
            editingProductName = false;
            if (editProductName != null) { editProductName.setSelected(false); editProductName.setEnabled(true); }
            editedFromProductId = null;
            settingText = true;
            // The display name falls back from mnemonic to subject to code.
            String displayName = row.optString("mnemonic", "").trim();
            if (displayName.isEmpty()) displayName = row.optString("subject", "").trim();
            if (displayName.isEmpty()) displayName = row.optString("code", "");
            product.setText(displayName, false);
            settingText = false;
            for (int i = 0; i < keys.length; i++) quantities[i].setText(String.valueOf(row.getInt(keys[i])));
            for (int i = 0; i < priceKeys.length; i++) {
                String value = ProductCatalog.money(row, priceKeys[i]);
                // "—" means no stored value. The hint separates a key that is present but empty
                // ("Not set") from one the row lacks entirely ("Refresh").
                prices[i].setText(value.equals("—") ? "" : value);
                prices[i].setHint(row.has(priceKeys[i]) ? "Not set" : "Refresh");
            }
            updatePriceLabel();
            enableValues(true);
            message("Changes save when you leave the value fields or move to Product name.", false);
            return;
        } catch (Exception ex) {
            // This resets settingText in case the exception came between setting and clearing it.
            settingText = false;
            invalidateSelection();
            message(ex.getMessage(), false);
        } finally { settingValues = false; }
    }
}
