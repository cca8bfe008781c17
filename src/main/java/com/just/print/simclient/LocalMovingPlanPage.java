/*
 * Runs an offline moving-plan screen. It reads the cached product catalog and turns it into inputs
 * with LocalMovingInputs and into a plan with MovingPlan, storing both in SharedPreferences under
 * keys that end in the base address. It then syncs one checked row at a time. Background work runs
 * on a single-thread executor, and results are posted back through a main-looper handler only
 * while alive() holds. Each submission is saved as a pending record before the network write, so
 * load and Retry sync resend that same prepared command until its receipt is verified. The busy,
 * pending and fresh state together decide which controls render() enables.
 */
package com.just.print.simclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fentaro.shared.inventory.MovingPlan;
import org.json.JSONArray;
import org.json.JSONObject;

// Offline moving-plan page. Suggestions are calculated locally from the cached
// product catalog and kept as a draft until each moved item is synced.
final class LocalMovingPlanPage {
    private final Activity activity;
    /**
     * Appended to every preference key and passed to each request, so drafts, pending records and
     * catalogs are kept separately per sync target.
     */
    private final String base;
    /**
     * Runs on the io thread after the pending record is stored and before the stock write request.
     * An exception here takes the same catch path as a failed request.
     */
    private final BeforeStockWrite beforeWrite;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread means load and submit work runs one task after another, never at the same
     * time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    private final boolean website;
    private final String personId;
    private final java.util.function.IntConsumer openProduct;
    /**
     * Called after every setBusy change.
     */
    private final Runnable busyChanged;

    /**
     * Inputs calculated from the catalog. Its products array supplies the categories used for
     * sorting and for the details dialog.
     */
    private JSONObject input;
    /**
     * The current plan, with a rows array. Rows are matched to submissions and to quantity edits
     * by their group value.
     */
    private JSONObject draft;
    /**
     * The prepared submission that is not yet confirmed. While it is set, checkboxes and quantity
     * boxes are disabled and Retry sync is shown.
     */
    private JSONObject pending;
    /**
     * True only when the draft matches the current catalog cache. Checkboxes need it, and after a
     * submit it is set only if the catalog refresh succeeded.
     */
    private boolean fresh;
    private boolean busy;
    private boolean externalBusy;
    private boolean closed;
    private boolean pageVisible;
    /**
     * Set when a submit starts and read-and-cleared by consumeInventoryChange.
     */
    private boolean inventoryTouched;
    private TextView feedback;
    private ListView list;
    private TextView summary;
    /**
     * The quantity box being edited and its row. flushQuantity writes its value into the draft.
     */
    private EditText activeQuantity;
    private JSONObject activeRow;
    /**
     * Stops flushQuantity from running again while setText or a focus change triggered inside it
     * calls back in.
     */
    private boolean savingQuantity;
    private Button retrySync;
    /**
     * Index into the sort spinner: 0 sorts by quantity, 1 by product name (the default), 2 by
     * category.
     */
    private int sortOrder = 1;

    /**
     * Lets the pre-write hook throw checked exceptions.
     */
    interface BeforeStockWrite { void run() throws Exception; }

    LocalMovingPlanPage(Activity activity, String base, BeforeStockWrite writeWork,
                        java.util.function.IntConsumer openProduct, Runnable busyChanged) {
        this.activity = activity; this.base = base; beforeWrite = writeWork;
        website = MovingSyncTarget.website(base);
        // Empty when no personId is stored in the activity's private preferences.
        personId = activity.getPreferences(Context.MODE_PRIVATE).getString("personId", "").trim();
        this.openProduct = openProduct; this.busyChanged = busyChanged;
        prefs = activity.getSharedPreferences("moving_drafts", Context.MODE_PRIVATE);
    }

    /**
     * Must run before activate or setExternalBusy, because render uses list and retrySync without
     * null checks.
     */
    View createView() {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL); page.setPadding(dp(18), dp(18), dp(18), dp(8));
        LinearLayout sort = new LinearLayout(activity); sort.setGravity(Gravity.CENTER_VERTICAL);
        TextView sortLabel = new TextView(activity); sortLabel.setText("Sort by"); sortLabel.setGravity(Gravity.CENTER_VERTICAL);
        sort.addView(sortLabel, new LinearLayout.LayoutParams(dp(66), dp(48)));
        Spinner order = new Spinner(activity); ArrayAdapter<String> orderAdapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, new String[]{
                        "Moving quantity", "Product name", "Category"});
        orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        order.setAdapter(orderAdapter); order.setSelection(sortOrder);
        SimClientActivity.styleDropdown(activity, order);
        order.setContentDescription("Sort moving plan");
        order.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // The null check skips rendering if a selection event arrives before the list and
                // retry button exist.
                sortOrder = pos; if (list != null && retrySync != null) render();
            }
            public void onNothingSelected(AdapterView<?> p) {} });
        sort.addView(order, new LinearLayout.LayoutParams(dp(150), dp(48)));
        summary = new TextView(activity); summary.setTextSize(16f);
        // Lets the quantity EditTexts inside rows take focus instead of the list row taking it.
        list = new ListView(activity); list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Zero height with weight 1 makes the list fill the space above the footer.
        page.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout footer = new LinearLayout(activity); footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.addView(sort, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footer.setGravity(Gravity.CENTER);
        page.addView(footer);
        // A polite live region makes accessibility services announce each new feedback message.
        feedback = new TextView(activity); feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(feedback);
        retrySync = new Button(activity); retrySync.setText("Retry sync");
        SimClientActivity.stylePrimaryButton(activity, retrySync);
        // A null row means submit proceeds only when a pending record exists.
        retrySync.setOnClickListener(v -> submit(null));
        page.addView(retrySync); page.setBackgroundColor(0xfff0f8fa); return page;
    }

    void activate() { pageVisible = true; load(); }
    /**
     * Flushes first, so a typed quantity is saved or reverted before the page is hidden.
     */
    void deactivate() { flushQuantity(); pageVisible = false; }
    boolean isBusy() { return busy || externalBusy; }
    void setExternalBusy(boolean value) { externalBusy = value; render(); }
    boolean consumeInventoryChange() { boolean value = inventoryTouched; inventoryTouched = false; return value; }

    /**
     * Does nothing while a submission is pending. Otherwise it drops the in-memory plan and the
     * stored inputs and draft. The stored pending record is left untouched.
     */
    void invalidateForInventoryChange() {
        if (pending != null) return;
        input = null;
        draft = null;
        fresh = false;
        prefs.edit().remove("inputs:" + base).remove("draft:" + base).commit();
    }

    void dispose() {
        // After this, alive() is false so late results are dropped. The executor accepts no new
        // tasks.
        closed = true; io.shutdown(); main.removeCallbacksAndMessages(null);
    }

    /**
     * The key is a prefix such as "draft:" plus base. Returns null when nothing is stored.
     */
    private JSONObject read(String key) throws Exception {
        String value = prefs.getString(key + base, null);
        return value == null ? null : new JSONObject(value);
    }

    private void load() {
        // A pending submission takes priority, so load resends it instead of recalculating.
        if (isBusy()) return; if (pending != null) { submit(null); return; }
        // An invalid typed quantity stops the load. flushQuantity has already shown the reason.
        if (!flushQuantity()) return;
        fresh = false; setBusy(true); setFeedback("Reading refreshed inventory and calculating plan…");
        io.execute(() -> {
            String stage = "starting";
            try {
                stage = "reading saved moving state";
                JSONObject localDraft = read("draft:"); JSONObject localPending = read("pending:");
                JSONObject localInput = read("inputs:");
                // A pending record found on disk, for example after the app restarts, restores its
                // draft and inputs and is resent with fresh set to false.
                if (localPending != null) { main.post(() -> { if (alive()) { draft = localDraft; input = localInput; pending = localPending; fresh = false; setBusy(false); submit(null); } }); return; }
                stage = "reading local inventory cache";
                // After a 409 conflict on a website target, the catalog is fetched from the server
                // again before calculating. The flag is removed only after that catalog save
                // succeeds, so a failure repeats the recovery on the next load.
                if (website && prefs.getBoolean("conflictRefresh:" + base, false)) {
                    stage = "recovering inventory after a moving conflict";
                    saveCatalog(SimClientActivity.request(base, MovingSyncTarget.path(base) + "?personId=" + URLEncoder.encode(personId, "UTF-8"), null));
                    if (!prefs.edit().remove("conflictRefresh:" + base).commit()) throw new java.io.IOException("Could not save conflict recovery state");
                }
                SharedPreferences catalogs = activity.getSharedPreferences("product_catalogs", Context.MODE_PRIVATE);
                String saved = catalogs.getString(base, null);
                if (saved == null) throw new java.io.IOException("No refreshed inventory is available on this phone. Tap Refresh products first.");
                JSONArray products = new JSONArray(saved);
                stage = "calculating moving suggestions";
                JSONObject latest = LocalMovingInputs.fromCatalog(products);
                boolean cached = true;
                stage = "saving calculated moving draft locally";
                // The plan is always regenerated from the cached catalog, with no earlier draft
                // passed in.
                JSONObject local = MovingPlan.generate(latest, null);
                // Inputs and draft go into one commit. If it fails, fail() changes only busy and
                // feedback, so the previous in-memory plan stays.
                if (!prefs.edit().putString("inputs:" + base, latest.toString()).putString("draft:" + base, local.toString()).commit()) throw new java.io.IOException("Phone storage rejected the draft (SharedPreferences.commit returned false).");
                JSONObject finalInput = latest;
                String text = local.getJSONArray("rows").length() == 0
                        ? "Calculation complete. No moves suggested by the saved Monque and Stock3 values."
                        : "Calculation complete. Moving plan updated from the latest local inventory (" +
                        local.getJSONArray("rows").length() + " suggestion(s))."; if (!cached) text = "Refresh inventory to verify the previous stock update before syncing.";
                String finalText = text;
                // Fields are assigned on the main thread, where render reads them.
                main.post(() -> { if (alive()) { input = finalInput; draft = local; fresh = cached; setBusy(false); setFeedback(finalText); } });
            } catch (Exception ex) {
                // The stage names the step that failed. The class's simple name stands in when the
                // exception has no message.
                fail("Moving plan failed while " + stage + ": " +
                        (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
            }
        });
    }

    /**
     * Replaces this base's cached catalog with a serialized ProductCatalog built from the
     * response's products array. It also removes any pending entry from the catalog preferences.
     */
    private void saveCatalog(JSONObject response) throws Exception {
        ProductCatalog catalog = new ProductCatalog(response.getJSONArray("products"));
        if (!activity.getSharedPreferences("product_catalogs", Context.MODE_PRIVATE).edit()
                .putString(base, catalog.serialize()).remove("pending:" + base).commit())
            throw new java.io.IOException("Could not save inventory cache");
    }

    private void submit(JSONObject selectedRow) {
        // A new submission needs a fresh draft. A retry needs only the pending record.
        if (isBusy() || (pending == null && (!fresh || draft == null))) return;
        if (pending == null && selectedRow == null) return;
        if (!flushQuantity()) return;
        // Set before the request, so even a failed submit reports a possible inventory change.
        inventoryTouched = true;
        setBusy(true); setFeedback(website
                ? "Syncing moved item to website…"
                : "Syncing moved item to AikaPos…");
        io.execute(() -> {
            try {
                // A retry reuses the stored command unchanged, so the server receives the same
                // prepared submission.
                JSONObject command = pending;
                if (command == null) {
                    // A copy of the row is marked done and wrapped in a one-row group with a new
                    // draftId. MovingPlan.command builds the command against the current inputs.
                    JSONObject row = new JSONObject(selectedRow.toString()).put("state", "done");
                    JSONObject oneGroup = new JSONObject().put("draftId", UUID.randomUUID().toString())
                            .put("rows", new JSONArray().put(row));
                    command = MovingPlan.command(input, oneGroup);
                }
                JSONObject prepared = MovingSubmission.prepare(base, personId, command);
                // The recovery record is committed before the hook and the request, so an
                // interrupted sync is found again by load.
                if (!prefs.edit().putString("pending:" + base, prepared.toString()).commit())
                    throw new java.io.IOException("Could not save submission recovery record");
                pending = prepared;
                beforeWrite.run();
                JSONObject receipt = SimClientActivity.request(base,
                        MovingSyncTarget.path(base), prepared);
                // The receipt is checked against the prepared command before the draft is changed.
                MovingSubmission.verify(base, prepared, receipt);
                // Drops every draft row whose group was submitted. For example, with draft groups
                // A, B and C and a submission carrying B, rows A and C remain. A missing draft
                // becomes an empty one with a new id.
                JSONObject nextDraft = draft == null ? new JSONObject()
                        .put("draftId", UUID.randomUUID().toString()) : new JSONObject(draft.toString());
                JSONArray remains = new JSONArray();
                JSONArray oldRows = nextDraft.optJSONArray("rows");
                java.util.Set<String> submitted = new java.util.HashSet<>();
                JSONArray submittedRows = prepared.getJSONArray("rows");
                for (int sr = 0; sr < submittedRows.length(); sr++)
                    submitted.add(submittedRows.getJSONObject(sr).getString("group"));
                if (oldRows != null) for (int i = 0; i < oldRows.length(); i++) {
                    JSONObject row = oldRows.getJSONObject(i);
                    if (!submitted.contains(row.getString("group"))) remains.put(row);
                }
                nextDraft.put("rows", remains);
                // Receipt, pending removal and the new draft are saved in one commit. If it fails,
                // the pending record stays on disk and a retry resends the same command.
                if (!prefs.edit().putString("receipt:" + base, receipt.toString()).remove("pending:" + base)
                        .putString("draft:" + base, nextDraft.toString()).commit())
                    throw new java.io.IOException("Server saved the plan; retry to save the local receipt");
                String success = website
                        ? "Saved to website. Stock updated. Item completed."
                        : "Saved to POS as moving plan #" + receipt.getInt("billId") +
                        ". Stock updated. Item completed.";
                boolean afterCache = false;
                // Refreshing the catalog after success is best effort. A failure only adds a hint
                // and leaves fresh false, so checkboxes stay disabled.
                try {
                    saveCatalog(SimClientActivity.request(base, website
                            ? MovingSyncTarget.path(base) + "?personId=" + URLEncoder.encode(personId, "UTF-8")
                            : "/AikaPos/stockProducts", null));
                    afterCache = true;
                } catch (Exception refreshFailure) {
                    success += " Refresh inventory before editing stock.";
                }
                String message = success; boolean afterCacheRefresh = afterCache;
                main.post(() -> { if (alive()) { pending = null; draft = nextDraft; fresh = afterCacheRefresh; setBusy(false); setFeedback(message); } });
            } catch (Exception ex) {
                // A 404 means the endpoint is missing. The pending record is removed from both
                // preference files and the draft is kept.
                if (ex instanceof SimClientActivity.RequestException &&
                        ((SimClientActivity.RequestException) ex).code == 404) {
                    // The in-memory pending is cleared only when the commit succeeds, keeping
                    // memory and disk in step.
                    if (prefs.edit().remove("pending:" + base).commit()) pending = null;
                    activity.getSharedPreferences("product_catalogs", Context.MODE_PRIVATE).edit()
                            .remove("pending:" + base).commit();
                    fail(website
                            ? "The website does not support stock moving yet. Install the website update before submitting. Your local plan is saved."
                            : "The POS does not support final plan sync yet. Update POS before submitting. Your local plan is saved and can still be edited.");
                    return;
                }
                // A 409 conflict drops the pending record and sets the conflict flag, so the next
                // website load refetches the catalog. fresh becomes false, which disables
                // checkboxes.
                if (ex instanceof SimClientActivity.RequestException && ((SimClientActivity.RequestException) ex).code == 409) {
                    if (prefs.edit().remove("pending:" + base).putBoolean("conflictRefresh:" + base, true).commit())
                        pending = null;
                    fresh = false;
                }
                // The advice depends on whether a pending record still exists.
                fail(ex.getMessage() + (pending == null
                        ? " Draft retained. Refresh and try again."
                        : " Draft retained. Use Retry sync to confirm the same submission."));
            }
        });
    }

    private boolean alive() { return !closed && !activity.isDestroyed() && !activity.isFinishing(); }

    private void fail(String message) { main.post(() -> { if (alive()) { setBusy(false); setFeedback(message); } }); }

    /**
     * A null or empty message hides the feedback view.
     */
    private void setFeedback(String message) { feedback.setText(message); feedback.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE); }

    private void setBusy(boolean value) { busy = value; render(); busyChanged.run(); }

    /**
     * Flushes first so an in-progress edit is saved before the adapter and its views are replaced.
     * A new adapter is built on every call.
     */
    private void render() {
        flushQuantity();
        List<JSONObject> rows = new ArrayList<>();
        JSONArray sortedRows = draft == null ? new JSONArray() : draft.optJSONArray("rows");
        if (sortedRows != null) for (int i = 0; i < sortedRows.length(); i++) {
            JSONObject row = sortedRows.optJSONObject(i); if (row != null) rows.add(row);
        }
        // Maps product id to category. Rows with no matching product fall back to their own
        // category field.
        Map<Integer, String> categories = new HashMap<>();
        JSONArray products = input == null ? null : input.optJSONArray("products");
        if (products != null) for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null) categories.put(product.optInt("id"), product.optString("category", ""));
        }
        Collections.sort(rows, (left, right) -> {
            int result = 0;
            // Quantity sort puts larger cases first, so 5 comes before 2. Ties fall to a
            // case-insensitive name compare and then ascending productId, which gives a total
            // order.
            if (sortOrder == 0) result = Long.compare(right.optLong("cases"), left.optLong("cases"));
            else if (sortOrder == 2) result = category(left, categories)
                    .compareToIgnoreCase(category(right, categories));
            if (result == 0) result = left.optString("name").compareToIgnoreCase(right.optString("name"));
            return result != 0 ? result : Integer.compare(left.optInt("productId"), right.optInt("productId"));
        });
        // Retry sync is visible only while a submission is pending, and usable only when not busy.
        retrySync.setVisibility(pending == null ? View.GONE : View.VISIBLE);
        retrySync.setEnabled(!isBusy() && pending != null);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int i) { return rows.get(i); }
            public long getItemId(int i) { return rows.get(i).optLong("productId"); }
            // Builds a fresh row view each time without reusing convert.
            public View getView(int i, View convert, ViewGroup parent) {
                JSONObject row = rows.get(i);
                LinearLayout line = new LinearLayout(activity); line.setGravity(Gravity.CENTER_VERTICAL);
                line.setBackgroundColor((i % 2 == 0) ? 0xffffffff : 0xffedf7f8);
                // The checkbox always starts unchecked. Clicking it submits this row, and it is
                // enabled only when not busy, nothing is pending and the draft is fresh.
                CheckBox sent = new CheckBox(activity); sent.setMinHeight(dp(48)); sent.setMinWidth(0);
                sent.setPadding(0, 0, 0, 0); sent.setChecked(false);
                sent.setEnabled(!isBusy() && pending == null && fresh);
                sent.setContentDescription("Already moved " + row.optString("name"));
                sent.setOnClickListener(v -> submit(row));
                line.addView(sent, new LinearLayout.LayoutParams(dp(32), dp(56)));
                EditText count = new EditText(activity); count.setTextSize(17f); count.setSingleLine(true);
                count.setSelectAllOnFocus(true); CalculationInput.configure(count); count.setGravity(Gravity.CENTER);
                count.setPadding(dp(2), 0, dp(2), 0); count.setText(String.valueOf(row.optLong("cases")));
                count.setContentDescription("Quantity in cases for " + row.optString("name"));
                count.setEnabled(!isBusy() && pending == null);
                android.graphics.drawable.GradientDrawable box = new android.graphics.drawable.GradientDrawable();
                box.setColor(0xffffffff); box.setCornerRadius(dp(6)); box.setStroke(dp(1), 0xffb7c5cf);
                count.setBackground(box);
                // Gaining focus records the box and row. selectAll is posted so it runs after
                // focus handling. Losing focus flushes only if this box is still the active one.
                count.setOnFocusChangeListener((view, focused) -> {
                    if (focused) {
                        activeQuantity = count; activeRow = row;
                        count.post(() -> { if (count.hasFocus()) count.selectAll(); });
                    } else if (activeQuantity == count) flushQuantity();
                });
                // Clearing focus triggers the flush through the focus listener. Returning false
                // keeps the default editor handling.
                count.setOnEditorActionListener((view, actionId, event) -> {
                    count.clearFocus(); return false;
                });
                line.addView(count, new LinearLayout.LayoutParams(dp(32), dp(40)));
                TextView name = new TextView(activity); name.setTextSize(16); name.setText(row.optString("name"));
                name.setPadding(dp(6), dp(12), dp(6), dp(12)); name.setMinHeight(dp(56));
                name.setGravity(Gravity.CENTER_VERTICAL);
                name.setEnabled(!isBusy() && pending == null);
                line.setContentDescription(row.optString("name") +
                        ". Double-tap to edit product. Single-tap for actions.");
                line.setEnabled(!isBusy() && pending == null);
                // A click shows the details dialog, whose Edit product button passes the row's
                // productId.
                line.setOnClickListener(v -> new AlertDialog.Builder(activity)
                        .setTitle(row.optString("name")).setMessage(details(row, categories))
                        .setNegativeButton("Close", null)
                        .setNeutralButton("Edit product", (d, w) -> openProduct.accept(row.optInt("productId")))
                        .show());
                // onDown returns true so the detector receives the whole gesture. A single tap is
                // confirmed only after the double-tap window and then opens the dialog. A double
                // tap opens the product directly.
                GestureDetector gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDown(MotionEvent event) { return true; }
                    @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                        if (pageVisible && !isBusy() && pending == null && alive()) line.performClick();
                        return true;
                    }
                    @Override public boolean onDoubleTap(MotionEvent event) {
                        if (pageVisible && !isBusy() && pending == null && alive())
                            openProduct.accept(row.optInt("productId"));
                        return true;
                    }
                });
                // Returns the detector's result, so the row consumes its own touches.
                line.setOnTouchListener((view, event) -> gestures.onTouchEvent(event));
                line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                return line;
            }
        });
    }

    private String details(JSONObject row, Map<Integer, String> categories) {
        StringBuilder text = new StringBuilder("Category: ")
                .append(category(row, categories)).append('\n');
        // Each source prints as stored, for example "• name: 3 × 12 = 36 units". Nothing is
        // recomputed.
        JSONArray breakdown = row.optJSONArray("shortageBreakdown");
        if (breakdown != null && breakdown.length() > 0) {
            text.append("Shortage breakdown:\n");
            for (int b = 0; b < breakdown.length(); b++) {
                JSONObject source = breakdown.optJSONObject(b); if (source != null)
                    text.append("• ").append(source.optString("name")).append(": ")
                            .append(source.optLong("count")).append(" × ")
                            .append(source.optLong("unitsPerItem")).append(" = ")
                            .append(source.optLong("units")).append(" units\n");
            }
            text.append("Shortage total: ").append(row.optLong("shortage"))
                    .append(" units\n");
        }
        // For example, "2 case(s) × 6 = 12 units" followed by the product code.
        text.append(row.optLong("cases")).append(" case(s) × ")
                .append(row.optLong("unitsPerCase")).append(" = ")
                .append(row.optLong("units")).append(" units\n")
                .append(row.optString("code"));
        return text.toString();
    }

    /**
     * Returns true when there is nothing to save. It returns false only when the typed value was
     * rejected, and callers then abort.
     */
    boolean flushQuantity() {
        if (activeQuantity == null || savingQuantity) return true; EditText box = activeQuantity; JSONObject row = activeRow;
        savingQuantity = true;
        try {
            long cases = ProductCatalog.expressionQuantity(box.getText().toString().trim());
            // multiplyExact throws on overflow and lands in the catch. For example, 3 cases × 24
            // units per case gives 72 units.
            long unitsValue = Math.multiplyExact(cases, row.getLong("unitsPerCase"));
            // Rejects fewer than one case, or a units total above int range.
            if (cases < 1 || unitsValue > Integer.MAX_VALUE) throw new IllegalArgumentException();
            // An unchanged value skips the write.
            if (cases != row.getLong("cases")) {
                JSONObject updated = new JSONObject(draft.toString()); JSONArray rows = updated.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject other = rows.getJSONObject(i);
                    // Every draft row sharing the group gets the new cases and units and is marked
                    // manual.
                    if (other.getString("group").equals(row.getString("group")))
                        other.put("cases", cases).put("units", unitsValue).put("manualQuantity", true);
                }
                if (!prefs.edit().putString("draft:" + base, updated.toString()).commit())
                    throw new java.io.IOException("Unable to save quantity");
                // The draft is replaced only after the commit succeeds. The row object belongs to
                // the previous draft copy, so it is updated too for the current list.
                draft = updated; row.put("cases", cases).put("units", unitsValue).put("manualQuantity", true);
            }
            // The box is set to the parsed number, and the edit is finished.
            box.setText(String.valueOf(cases)); activeQuantity = null; activeRow = null; return true;
        } catch (Exception ex) {
            // On any failure the box reverts to the stored quantity and the edit is dropped.
            box.setText(String.valueOf(row.optLong("cases"))); activeQuantity = null; activeRow = null;
            setFeedback("Quantity not saved. Enter a positive whole number. Previous quantity retained.");
            return false;
        } finally { savingQuantity = false; }
    }

    /**
     * Builds a bold, centered 13sp heading.
     */
    private TextView tableHeading(String text) {
        TextView heading = new TextView(activity); heading.setText(text); heading.setTextSize(13f);
        heading.setTypeface(null, Typeface.BOLD); heading.setGravity(Gravity.CENTER); heading.setPadding(dp(2), 0, dp(2), 0); return heading;
    }

    /**
     * Prefers the catalog category for the row's productId, then the row's own category, then an
     * empty string.
     */
    private String category(JSONObject row, Map<Integer, String> categories) {
        String value = categories.get(row.optInt("productId"));
        return value == null ? row.optString("category", "") : value;
    }

    /**
     * Scales density-independent pixels to pixels and rounds, so 18 at density 2.0 gives 36.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
