package com.just.print.simclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.just.print.R;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimClientActivity extends Activity {
    // ================= UI =================
    private TextView totalNumber;
    private TextView totalPrice;
    private TextView cartSummaryView;
    private ProductCatalog catalog;
    private JSONObject selected;
    private ImageView productPhoto;
    private TextView weeklySales;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single-thread executor, so uploads run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Keyed by product id. Insertion order keeps the cart lines in the order they were added.
     */
    private final LinkedHashMap<Integer, CartLine> cart = new LinkedHashMap<>();

    private TextView cartBadge;

    private static final class CartLine {
        final int productId;
        final String name;
        final String productCode;
        final String category;
        int quantity = 1;
        int unitPriceCents;
        final int salePriceCents;
        final int purchasePriceCents;

        /**
         * A null code becomes "" and the code is trimmed, so lookups by code compare trimmed
         * values. The unit price starts at the sale price but can change later.
         */
        CartLine(int productId, String productCode, String name, String category, int salePriceCents, int purchasePriceCents) {
            this.productId = productId;
            this.productCode = productCode == null ? "" : productCode.trim();
            this.name = name;
            this.category = category == null ? "" : category;
            this.salePriceCents = salePriceCents;
            this.purchasePriceCents = purchasePriceCents;
            this.unitPriceCents = salePriceCents;
        }

        /**
         * Uses the same price as both sale and purchase price, with empty code and category.
         */
        CartLine(int productId, String name, int unitPriceCents) {
            this(productId, "", name, "", unitPriceCents, unitPriceCents);
        }

        CartLine(int productId, String name, String category, int unitPriceCents) {
            this(productId, "", name, category, unitPriceCents, unitPriceCents);
        }
    }

    private void showSyncReport(String base, JSONObject doc, JSONArray serverRows, JSONArray localRows, List<ProductSyncDiff.Item> diffs, String syncTime) {

        // Counted from the raw "products" array in doc, while serverCount uses the merged rows
        // passed in, so the two figures can differ.
        int serverRawCount = doc.optJSONArray("products") == null ? 0 : doc.optJSONArray("products").length();
        int serverCount = serverRows == null ? 0 : serverRows.length();
        int localCount = localRows == null ? 0 : localRows.length();

        int missingOnServer = 0;
        int missingOnLocal = 0;
        int different = 0;
        int conflicts = 0;

        for (ProductSyncDiff.Item item : diffs) {

            // Classification order matters. A null server side counts as "only on phone", a null
            // local side as "only on server", and only rows present on both sides can be a
            // conflict.
            if (item.server == null) {
                missingOnServer++;
            }
            else if (item.local == null) {
                missingOnLocal++;
            }
            else {
                different++;

                if (ProductSyncDiff.serverChangedAfter(item, syncTime)) {
                    conflicts++;
                }
            }
        }
        // An empty or null cursor means no synchronization has happened yet.
        String syncDisplay =
                (syncTime == null || syncTime.isEmpty()) ? "<none / first synchronization>" : syncTime;

        SpannableStringBuilder report = new SpannableStringBuilder();

        report.append("Synchronization status\n")
                .append("Sync time (cursor): ").append(syncDisplay).append("\n")
                .append("Refresh protocol: upload local records, then absorb server response\n")
                .append("Raw records returned by server: ")
                .append(String.valueOf(serverRawCount)).append("\n")
                .append("Records used for comparison after merge: ")
                .append(String.valueOf(serverCount)).append("\n")
                .append("Records currently on phone: ")
                .append(String.valueOf(localCount)).append("\n")
                .append("Present on both sides: ")
                .append(String.valueOf(serverCount - missingOnLocal)).append("\n")
                .append("Only on server: ")
                .append(String.valueOf(missingOnLocal)).append("\n")
                .append("Only on phone: ")
                .append(String.valueOf(missingOnServer)).append("\n")
                .append("Different records: ")
                .append(String.valueOf(different + missingOnLocal + missingOnServer)).append("\n")
                .append("Conflicts: ")
                .append(String.valueOf(conflicts)).append("\n\n")
                .append("Details (server modified after sync time = conflict):\n\n");

        for (ProductSyncDiff.Item item : diffs) {

            JSONObject server = item.server;
            JSONObject local = item.local;

            // The id prefers the server row and falls back to the local one. Within a row,
            // local_id wins and "id" is only its default.
            String id = server != null
                    ? server.optString("local_id", server.optString("id"))
                    : local.optString("local_id", local.optString("id"));

            report.append("ID ").append(id).append("\n");
            // The match key comes from the local row when it exists, unlike the id above, which
            // prefers the server row.
            report.append("MATCH KEY: ")
                    .append(ProductSyncDiff.matchKey(local != null ? local : server))
                    .append("\n");

            boolean serverConflict = ProductSyncDiff.serverChangedAfter(item, syncTime);

            // The server span covers the conflict tag and the trailing newline, so the whole line
            // turns green when the server side is newer.
            int serverStart = report.length();
            report.append("SERVER: ").append(summary(server));

            if (serverConflict) {
                report.append("  [CONFLICT: changed after sync time]");
            }

            report.append("\n");
            int serverEnd = report.length();

            int localStart = report.length();
            report.append("LOCAL:  ").append(summary(local)).append("\n\n");
            int localEnd = report.length();

            if (item.serverNewer) {
                report.setSpan(
                        new ForegroundColorSpan(Color.rgb(22, 128, 60)),
                        serverStart,
                        serverEnd,
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            if (item.localNewer) {
                report.setSpan(
                        new ForegroundColorSpan(Color.rgb(22, 128, 60)),
                        localStart,
                        localEnd,
                        SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }

        CheckBox hideNextTime = new CheckBox(this);
        hideNextTime.setText("Do not show this comparison next time");

        LinearLayout body = column();
        body.setPadding(dp(24), 0, dp(24), 0);

        ScrollView scroll = new ScrollView(this);
        TextView text = new TextView(this);
        text.setText(report);
        text.setTextIsSelectable(true);
        text.setPadding(0, dp(8), 0, dp(8));
        scroll.addView(text, new FrameLayout.LayoutParams(-1, -2));
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body.addView(hideNextTime);
        Button uploadAll = new Button(this);
        uploadAll.setText("Upload all local products");
        body.addView(uploadAll);

        Button forceUploadAll = new Button(this);
        forceUploadAll.setText("Force upload all local products");
        body.addView(forceUploadAll);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Product synchronization report")
                .setView(body)
                .setNegativeButton("Keep phone data", null)
                .setPositiveButton("Upload phone data", (dlg, which) -> uploadLocalProducts(base, diffs))
                .setNeutralButton("Download server data", (dlg, which) -> {
                    try {
                        ProductCatalog accepted = new ProductCatalog(doc.getJSONArray("products"));
                        // Persisted before the in-memory catalog is replaced, so a failing write
                        // leaves the catalog field unchanged. A missing "products" key makes
                        // getJSONArray throw, and that also ends in the cancel message.
                        persistCatalog(base, accepted);
                        catalog = accepted;
                        updateCatalogTotals();
                        updateCategories(false);
                        message("Server product data downloaded to the phone.", true);
                    } catch (Exception e) {
                        message("Download cancelled: " + e.getMessage(), true);
                    }
                })
                .create();
        uploadAll.setOnClickListener(v -> {
            // The report closes before the upload starts. The upload itself runs on the io
            // executor.
            dialog.dismiss();

            uploadAllLocalProducts(base, doc);
        });

        forceUploadAll.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("Force upload all local products")
                    .setMessage("This will overwrite the server Product data for the current POS ID. Continue?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Force upload", (dlg, which) -> {
                        // The report dialog is dismissed only after the second confirmation.
                        // Cancelling keeps the report open.
                        dialog.dismiss();
                        forceUploadAllLocalProducts(base, doc);
                    })
                    .show();
        });

        // Runs on every dismissal, including those triggered by the upload buttons and the dialog
        // buttons. Whatever the checkbox shows at that moment is stored.
        dialog.setOnDismissListener(d -> getPreferences(MODE_PRIVATE)
                .edit()
                .putBoolean("hideSyncReport", hideNextTime.isChecked())
                .apply());

        dialog.show();
    }

    private static String summarizeUploadedProducts(JSONArray uploaded) {
        if (uploaded == null || uploaded.length() == 0) {
            return "  <none>\n";
        }

        StringBuilder out = new StringBuilder();

        for (int i = 0; i < uploaded.length(); i++) {
            JSONObject u = uploaded.optJSONObject(i);

            if (u == null) {
                continue;
            }

            JSONObject row = u.optJSONObject("data");

            // A top-level code wins; otherwise the code is read from data.
            String code = u.optString(
                    "code",
                    row == null ? "" : row.optString("code", "")
            );

            // A top-level local_id key wins even when its value is empty. Only without that key
            // does data's local_id, then data's id, apply.
            String localId = u.has("local_id")
                    ? u.optString("local_id", "")
                    : row == null
                    ? ""
                    : row.optString("local_id", row.optString("id", ""));

            String name = row == null
                    ? ""
                    : row.optString("mnemonic", row.optString("subject", ""));

            String lastModified = row == null
                    ? ""
                    : row.optString("last_modified", "");

            out.append("  ")
                    .append(i + 1)
                    .append(": barcode=")
                    .append(code.isEmpty() ? "<empty>" : code)
                    .append(", local_id=")
                    .append(localId.isEmpty() ? "<none>" : localId)
                    .append(", name=")
                    .append(name.isEmpty() ? "<empty>" : name)
                    .append(", last_modified=")
                    .append(lastModified.isEmpty() ? "<empty>" : lastModified)
                    .append("\n");
        }

        return out.toString();
    }

    private void showRefreshRecovery(String base, String reason) {
        LinearLayout body = column();
        body.setPadding(dp(24), 0, dp(24), 0);
        TextView text = new TextView(this);
        text.setText(reason + "\n\n" + "The server snapshot was not available. "
                + "You can still test uploading the phone's local catalog.");
        body.addView(text);
        Button uploadAll = new Button(this);
        uploadAll.setText("Upload all local products");
        body.addView(uploadAll);
        Button forceUploadAll = new Button(this);
        forceUploadAll.setText("Force upload all local products");
        body.addView(forceUploadAll);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Product sync recovery")
                .setView(body)
                .setNegativeButton("Keep phone data", null)
                .create();
        // Has no "products" key, so the upload path finds no server timestamps and sends every
        // expected_last_modified as "".
        JSONObject emptyServerResponse = new JSONObject();
        uploadAll.setOnClickListener(v -> {
            dialog.dismiss();
            uploadAllLocalProducts(base, emptyServerResponse);
        });
        // Asks for a second confirmation before a forced overwrite, even in recovery.
        forceUploadAll.setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle("Force upload all local products")
                        .setMessage("The server snapshot could not be downloaded. This will send the entire local catalog and request overwrite on the server. Continue?")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Force upload", (dlg, which) -> {
                            dialog.dismiss();
                            forceUploadAllLocalProducts(base, emptyServerResponse);
                        })
                        .show());
        dialog.show();
    }

    /**
     * True only when every item has exactly one newer side and all items point the same way. A tie
     * (both or neither newer) returns false at once. An empty list also returns false, because
     * neither flag gets set and false XOR false is false.
     */
    private boolean canAutoResolve(List<ProductSyncDiff.Item> diffs) {
        boolean hasUpload = false;
        boolean hasDownload = false;

        for (ProductSyncDiff.Item item : diffs) {
            if (item.serverNewer == item.localNewer) {
                return false;
            }

            hasUpload |= item.localNewer;
            hasDownload |= item.serverNewer;
        }

        return hasUpload ^ hasDownload;
    }

    private void autoResolveSync(String base, JSONObject doc, List<ProductSyncDiff.Item> diffs) {
        // Relies on canAutoResolve having returned true. Then the first item's direction holds for
        // every item and the list is not empty; on an empty list get(0) would throw.
        boolean uploadLocal = diffs.get(0).localNewer;

        if (uploadLocal) {
            uploadLocalProducts(base, diffs);
            return;
        }

        try {
            ProductCatalog accepted = new ProductCatalog(doc.getJSONArray("products"));
            persistCatalog(base, accepted);
            catalog = accepted;
            updateCatalogTotals();
            updateCategories(false);
            message("Synchronization completed: server data downloaded.", true);
        } catch (Exception e) {
            message("Automatic download failed. Local product data was retained. "
                    + e.getMessage(), true);
        }
    }

    private void uploadLocalProducts(String base, List<ProductSyncDiff.Item> diffs) {
        io.execute(() -> {
            try {
                JSONArray products = new JSONArray();

                for (ProductSyncDiff.Item item : diffs) {
                    if (item.local == null) {
                        continue;
                    }

                    JSONObject product = new JSONObject();

                    // The local_id is sent only when present, non-null and positive. Other rows go
                    // without it.
                    if (item.local.has("local_id")
                            && !item.local.isNull("local_id")
                            && item.local.optLong("local_id") > 0) {
                        product.put("local_id", item.local.optLong("local_id"));
                    }

                    // An empty string is sent when the server has no matching row.
                    product.put("expected_last_modified",
                            item.server == null
                                    ? ""
                                    : item.server.optString("last_modified", ""));

                    product.put("data", ShortageSync.forWebsite(item.local));

                    products.put(product);
                }

                String cursor = readSyncCursor(base);
                String posId = getPreferences(MODE_PRIVATE).getString("personId", "");

                JSONObject upload = new JSONObject()
                        .put("personId", posId)
                        .put("products", products)
                        .put("syncTime", cursor);

                JSONObject response = requestSync(
                        base,
                        "/products/mobileSync/products",
                        upload,
                        null
                );
                // The delta is merged into the rows persisted for this base, not into the
                // in-memory catalog. The cursor advances only when the server returns a non-empty
                // nextCursor.
                JSONArray changedSnapshot = response.optJSONArray("products");
                if (changedSnapshot != null) {
                    JSONArray savedRows = new JSONArray(getSharedPreferences("product_catalogs", MODE_PRIVATE).getString(base, "[]"));
                    JSONArray merged = mergeProductDelta(savedRows, changedSnapshot);
                    ProductCatalog accepted = new ProductCatalog(merged);
                    persistCatalog(base, accepted);
                    String nextCursor = response.optString("nextCursor", "");
                    if (!nextCursor.isEmpty()) {
                        getPreferences(MODE_PRIVATE).edit().putString("product_cursor:" + base, nextCursor).apply();
                    }
                    // Assigned from the io thread, and the totals and categories are not refreshed
                    // here.
                    catalog = accepted;
                }
                int uploaded = response.optJSONArray("uploaded") == null
                        ? 0
                        : response.optJSONArray("uploaded").length();

                int failed = response.optJSONArray("failed") == null
                        ? 0
                        : response.optJSONArray("failed").length();

                int conflicts = response.optJSONArray("conflicts") == null
                        ? 0
                        : response.optJSONArray("conflicts").length();

                String finalMessage =
                        "Phone Product data uploaded. "
                                + "POS ID: " + posId + ". "
                                + "Requested: " + products.length()
                                + ", uploaded: " + uploaded
                                + ", failed: " + failed
                                + ", conflicts: " + conflicts;
                System.out.println(
                        "[ProductUpload] POS_ID=" + posId
                                + " requested=" + products.length()
                                + " uploaded=" + uploaded
                                + " failed=" + failed
                                + " conflicts=" + conflicts
                );

                // Result messages are posted to the main looper because this block runs on the io
                // executor.
                main.post(() -> message(finalMessage, true));

            } catch (Exception e) {
                main.post(() -> message("Upload failed. Local product data was retained. "
                        + e.getMessage(), true));
            }
        });
    }

    /**
     * The first row that matches wins. Within a row, the id test (id, falling back to local_id)
     * runs before the code test. code must be non-null, and it is compared against the trimmed row
     * code. Any exception yields null.
     */
    private static JSONObject findCatalogRow(ProductCatalog catalog, int localId, String code) {
        if (catalog == null) return null;
        try {
            for (ProductCatalog.Product product : catalog.all()) {
                JSONObject row = product.row();
                if (localId > 0 && row.optInt("id", row.optInt("local_id", -1)) == localId) return row;
                if (!code.isEmpty() && code.equals(row.optString("code", "").trim())) return row;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void uploadAllLocalProducts(
            String base,
            JSONObject serverSnapshot
    ) {
        uploadAllLocalProducts(base, serverSnapshot, false);
    }

    private void forceUploadAllLocalProducts(
            String base,
            JSONObject serverSnapshot
    ) {
        uploadAllLocalProducts(base, serverSnapshot, true);
    }

    private void uploadAllLocalProducts(
            String base,
            JSONObject serverSnapshot,
            boolean force
    ) {
        io.execute(() -> {
            try {
                // Reads the field once so the whole upload works on a single catalog. Without one,
                // it falls back to the catalog persisted for this base.
                ProductCatalog local = catalog;

                if (local == null) {
                    String payload = getSharedPreferences(
                            "product_catalogs",
                            MODE_PRIVATE
                    ).getString(base, "[]");

                    local = new ProductCatalog(
                            new JSONArray(payload)
                    );
                }

                // Thrown so that an empty catalog ends in the failure message rather than an empty
                // request.
                if (local.size() == 0) {
                    throw new IOException(
                            "No local products are available to upload"
                    );
                }

                JSONArray localProducts = new JSONArray(
                        local.serialize()
                );

                // Keyed by local_id, falling back to id. On duplicate keys the later row wins.
                // Rows with neither key land under 0, which is never looked up because only
                // positive ids are.
                Map<Long, String> serverModified =
                        new HashMap<>();

                JSONArray serverRows =
                        serverSnapshot.optJSONArray("products");

                if (serverRows != null) {
                    for (int i = 0; i < serverRows.length(); i++) {
                        JSONObject row =
                                serverRows.getJSONObject(i);

                        serverModified.put(
                                row.optLong(
                                        "local_id",
                                        row.optLong("id")
                                ),
                                row.optString("last_modified", "")
                        );
                    }
                }

                JSONArray uploadRows = new JSONArray();

                for (int i = 0; i < localProducts.length(); i++) {
                    JSONObject product =
                            localProducts.getJSONObject(i);

                    // 0 means there is no local id. Such rows get an empty expected_last_modified
                    // and no local_id field.
                    long localId =
                            product.optLong("local_id", 0L);

                    JSONObject upload =
                            new JSONObject()
                                    .put(
                                            "expected_last_modified",
                                            localId > 0
                                                    && serverModified.containsKey(localId)
                                                    ? serverModified.get(localId)
                                                    : ""
                                    )
                                    .put(
                                            "data",
                                            ShortageSync.forWebsite(product)
                                    );

                    if (localId > 0) {
                        upload.put("local_id", localId);
                    }

                    uploadRows.put(upload);
                }

                JSONObject body =
                        new JSONObject()
                                .put(
                                        "personId",
                                        getPreferences(MODE_PRIVATE)
                                                .getString("personId", "")
                                )
                                .put(
                                        "syncTime",
                                        readSyncCursor(base)
                                )
                                .put(
                                        "products",
                                        uploadRows
                                )
                                .put(
                                        "force",
                                        force
                                );

                JSONObject response = requestSync(
                        base,
                        "/products/mobileSync/products",
                        body,
                        null
                );

                JSONArray uploaded =
                        response.optJSONArray("uploaded");

                JSONArray failed =
                        response.optJSONArray("failed");

                JSONArray conflicts =
                        response.optJSONArray("conflicts");

                int uploadedCount =
                        uploaded == null
                                ? 0 :
                                uploaded.length();

                int failedCount =
                        failed == null
                                ? 0 :
                                failed.length();

                int conflictCount =
                        conflicts == null
                                ? 0 :
                                conflicts.length();
                // Falls back to "unknown" for display only. The request body sent "" when the
                // preference was missing.
                String posId =
                        getPreferences(MODE_PRIVATE)
                                .getString("personId", "unknown");

                String finalMessage =
                        (force ? "FORCE upload" : "All local Products upload")
                                + " finished. "
                                + "POS ID: " + posId + ". "
                                + "Requested: " + uploadRows.length()
                                + ", uploaded: " + uploadedCount
                                + ", failed: " + failedCount
                                + ", conflicts: " + conflictCount;
                System.out.println(
                        "[ProductUploadAll] "
                                + "force=" + force
                                + " POS_ID=" + posId
                                + " requested=" + uploadRows.length()
                                + " uploaded=" + uploadedCount
                                + " failed=" + failedCount
                                + " conflicts=" + conflictCount
                );

                // Reported as a plain success only when nothing failed and nothing conflicted. The
                // single-diff upload always passes true.
                main.post(() ->
                        message(
                                finalMessage,
                                failedCount == 0
                                        && conflictCount == 0
                        )
                );

            } catch (Exception e) {
                main.post(() ->
                        message(
                                "All local Products upload failed. "
                                        + "Local data was retained. "
                                        + e.getMessage(),
                                true
                        )
                );
            }
        });
    }

    /**
     * The label falls back from mnemonic to subject to code. A null row shows "<missing>".
     */
    private static String summary(JSONObject row) {
        if (row == null) return "<missing>";
        String label = row.optString("mnemonic",
                row.optString("subject", row.optString("code", "")));
        return label + " | modified=" + row.optString("last_modified", "");
    }
    private void showLocalProductPhoto(int localProductId) {
        if (productPhoto == null) {
            return;
        }

        // Always remove the previous selected product's image first.
        productPhoto.setImageDrawable(null);
        // Reset so that a CENTER_CROP left by an earlier file photo never applies to the next
        // image.
        productPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // A non-positive id leaves the view empty.
        if (localProductId <= 0) {
            return;
        }

        JSONObject selectedProduct = this.selected;

        // The barcode image comes from the current selection, not from localProductId, and it
        // takes precedence over the stored file.
        if (selectedProduct != null) {
            String barcode = selectedProduct.optString("code", "");

            Bitmap barcodePhoto = ProductImageStore.decode(this, barcode);

            if (barcodePhoto != null) {
                productPhoto.setImageBitmap(barcodePhoto);
                productPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                return;
            }
        }

        File photoFile = new File(
                new File(getFilesDir(), "product-photos"),
                "product-" + localProductId + ".jpg"
        );

        if (photoFile.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());

            if (bitmap != null) {
                productPhoto.setImageBitmap(bitmap);
                // File photos are cropped to fill the view, while barcode images are fitted inside
                // it.
                productPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    /**
     * Takes the largest of three sources. Cached is the larger of weekly_sales_qty (falling back
     * to weeklySalesQty) and lastSevenDaysQty. Live is the sum of movingSales values, with
     * negatives counted as 0. For example, 5, 7 and {a:3, b:-2, c:6} give cached 7 and live 9, so
     * 9 is returned.
     */
    private int weeklySales(JSONObject product) {
        int cached = Math.max(
                product.optInt("weekly_sales_qty",
                        product.optInt("weeklySalesQty", 0)),
                product.optInt("lastSevenDaysQty", 0));
        JSONObject moving = product.optJSONObject("movingSales");
        if (moving == null) return cached;
        int live = 0;
        Iterator<String> it = moving.keys();
        while (it.hasNext()) live += Math.max(0, moving.optInt(it.next(), 0));
        return Math.max(cached, live);
    }

    private void updateCatalogTotals() {
        if (totalNumber == null || totalPrice == null) return;
        int quantity = 0;
        // Counts distinct cart lines, while quantity sums the units across them.
        int products = cart.size();
        // Accumulated as long so price times quantity does not overflow int. For example, 3 units
        // at 999 cents add 2997.
        long extendedCents = 0L;

        for (CartLine line : cart.values()) {
            quantity += line.quantity;
            extendedCents += (long) line.unitPriceCents * line.quantity;
        }

        totalNumber.setText("QTY: " + quantity);
        // Clamped to Integer.MAX_VALUE because formatMoneyCents takes an int.
        totalPrice.setText(ui(R.string.ui_total) + ": " + formatMoneyCents((int) Math.min(Integer.MAX_VALUE, extendedCents)));

        if (cartSummaryView != null) {
            cartSummaryView.setText(formatCartSummary(products, quantity, extendedCents));
        }
        if (cartBadge != null) {
            cartBadge.setText(String.valueOf(quantity));
            // The badge is hidden when the cart holds no units.
            cartBadge.setVisibility(quantity > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
