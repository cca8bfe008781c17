package com.just.print.simclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimClientActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private volatile boolean closed;
    private Spinner category;
    private String selectedCategory;
    private int generation;
    private AutoCompleteTextView product;
    private JSONObject selected;
    private ProductCatalog catalog;
    private String server;
    private boolean settingText;
    private Integer editedFromProductId;
    private AlertDialog localInventoryDialog;
    private List<String> categories = new ArrayList<>();
    private final EditText[] quantities = new EditText[4];
    /**
     * Parallel to quantities: index i saves under keys[i].
     */
    private final String[] keys = {"stock1", "stock2", "stock3", "monque"};
    private final EditText[] prices = new EditText[2];
    private final TextView[] priceLabels = new TextView[2];
    /**
     * One flag per entry in prices, set while a calculated value is shown but not yet saved.
     */
    private final boolean[] calculatedPricePendingSave = new boolean[2];
    private final String[] priceKeys = {"cost", "price"};

    private void viewLocalInventory() {
        LinearLayout view = column();
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        EditText filter = new EditText(this);
        filter.setHint("Filter Local Inventory");
        filter.setSingleLine(true);
        selectAllOnFocus(filter);
        styleInput(filter);
        // Stays disabled until the saved catalog has loaded and the watcher below is attached.
        filter.setEnabled(false);
        view.addView(filter, full());
        Button backupButton = new Button(this);
        Button importButton = new Button(this);
        importButton.setText("Import");
        styleAccentButton(this, importButton);
        // 2403: request code for the JSON catalog import picker
        importButton.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json"), 2403));
        backupButton.setText("Backup");
        styleAccentButton(this, backupButton);
        TextView counts = new TextView(this);
        counts.setPadding(0, dp(8), dp(8), 0);
        counts.setGravity(Gravity.CENTER_VERTICAL);
        ListView rows = new ListView(this);
        rows.setDivider(new ColorDrawable(0xffd9ecef));
        rows.setDividerHeight(dp(1));

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout table = column();
        final String[] headings = {"Product", "Category", "Stock\n1", "Stock\n2", "Stock\n3", "Cost", "Price"};
        LinearLayout header = localInventoryRow(headings, true);
        table.addView(header, full());
        table.addView(rows, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView empty = new TextView(this);
        empty.setText("No matching products.");
        empty.setPadding(dp(12), dp(24), dp(12), dp(24));
        empty.setVisibility(View.GONE);
        table.addView(empty, full());
        rows.setEmptyView(empty);
        // 612 dp is the sum of the row's column widths: 200 + 96 + 3×52 + 2×80.
        scroll.addView(table, new FrameLayout.LayoutParams(dp(612), -1));
        LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(-1, 0, 1);
        tableParams.topMargin = dp(12);
        view.addView(scroll, tableParams);

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        view.addView(counts, full());
        LinearLayout.LayoutParams importParams = new LinearLayout.LayoutParams(0, dp(52), 1);
        importParams.rightMargin = dp(4);
        actions.addView(importButton, importParams);

        LinearLayout.LayoutParams backupParams = new LinearLayout.LayoutParams(0, dp(52), 1);
        backupParams.leftMargin = dp(4);
        backupParams.rightMargin = dp(4);
        actions.addView(backupButton, backupParams);

        Button close = new Button(this);
        close.setText("Close");
        styleAccentButton(this, close);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(0, dp(52), 1);
        closeParams.leftMargin = dp(4);
        actions.addView(close, closeParams);
        view.addView(actions, full());
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        close.setOnClickListener(v -> dialog.dismiss());
        localInventoryDialog = dialog;
        dialog.show();
        // Set after show(), once the dialog window exists, so the dialog fills the screen.
        dialog.getWindow().setLayout(-1, -1);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Captured now so the background read uses the server that was current when the dialog
        // opened.
        String db = server;
        io.execute(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences("product_catalogs", MODE_PRIVATE);
                ProductCatalog loaded = new ProductCatalog(new JSONArray(prefs.getString(db, "[]")));
                prefs.getBoolean("pending:" + db, false);
                main.post(() -> {
                    // The dialog may be dismissed, or the activity closed, before the read
                    // finishes, so the UI is left alone then.
                    if (closed || !dialog.isShowing()) return;
                    filter.setEnabled(true);
                    // This single list is changed in place by the filter. The backup button and
                    // the header clicks therefore always act on the current filter result.
                    List<ProductCatalog.Product> filteredRows = new ArrayList<>(loaded.all());
                    // One-element arrays let the header and filter lambdas share and change the
                    // sort state.
                    int[] sortColumn = {-1};
                    boolean[] ascending = {true};
                    counts.setText("Total: " + loaded.size() + " · Filtered: " + filteredRows.size());
                    showLocalRows(rows, filteredRows, sortColumn[0], ascending[0]);
                    backupButton.setOnClickListener(v -> startProductBackup(filteredRows));
                    for (int i = 0; i < header.getChildCount(); i++) {
                        int column = i;
                        header.getChildAt(i).setOnClickListener(v -> {
                            // Clicking the sorted column again flips the direction. A new column
                            // starts ascending.
                            if (sortColumn[0] == column) ascending[0] = !ascending[0];
                            else {
                                sortColumn[0] = column;
                                ascending[0] = true;
                            }
                            updateInventorySortIndicators(header, headings, sortColumn[0], ascending[0]);
                            showLocalRows(rows, filteredRows, sortColumn[0], ascending[0]);
                        });
                    }
                    filter.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        @Override public void afterTextChanged(Editable text) {
                            filteredRows.clear();
                            filteredRows.addAll(text.toString().trim().isEmpty()
                                    ? loaded.all()
                                    : loaded.search(text.toString()));
                            showLocalRows(rows, filteredRows, sortColumn[0], ascending[0]);
                            counts.setText("Total: " + loaded.size()
                                    + " · Filtered: " + filteredRows.size());
                        }
                    });
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (!closed && dialog.isShowing()) counts.setText("Unable to read saved inventory.");
                });
            }
        });
    }

    private void updateInventorySortIndicators(LinearLayout header, String[] headings, int sortedColumn, boolean ascending) {
        // Bounded by both lengths so a header with extra or fewer cells cannot index past
        // headings.
        for (int i = 0; i < header.getChildCount() && i < headings.length; i++) {
            String marker = i == sortedColumn ? (ascending ? " ↑" : " ↓") : "";
            ((TextView) header.getChildAt(i)).setText(headings[i] + marker);
        }
    }

    private void showLocalRows(ListView rows, List<ProductCatalog.Product> filtered, int sortColumn, boolean ascending) {
        // Sorts a copy so the filtered list keeps its search order.
        List<ProductCatalog.Product> ordered = new ArrayList<>(filtered);
        if (sortColumn >= 0) Collections.sort(ordered, (firstProduct, secondProduct) -> {
            try {
                JSONObject first = firstProduct.row(), second = secondProduct.row();
                int result;
                if (sortColumn == 0) result = firstProduct.name.compareToIgnoreCase(secondProduct.name);
                else if (sortColumn == 1) result = firstProduct.category.compareToIgnoreCase(secondProduct.category);
                else if (sortColumn <= 4) result = Integer.compare(first.optInt("stock" + (sortColumn - 1)), second.optInt("stock" + (sortColumn - 1)));
                else if (sortColumn == 5) result = Integer.compare(first.optInt("cost"), second.optInt("cost"));
                else result = Integer.compare(first.optInt("price"), second.optInt("price"));
                return ascending ? result : -result;
            } catch (Exception e) { return 0; }
        });
        List<String[]> data = new ArrayList<>();
        for (ProductCatalog.Product productItem : ordered) {
            String[] row = {productItem.name, productItem.category, "—", "—", "—", "—", "—"};
            try {
                JSONObject productRow = productItem.row();
                for (int i = 0; i < 3; i++) row[i + 2] = String.valueOf(productRow.getInt("stock" + (i + 1)));
                row[5] = ProductCatalog.money(productRow, "cost");
                row[6] = ProductCatalog.money(productRow, "price");
            } catch (Exception e) { row[0] += " (Invalid record — refresh)"; }
            data.add(row);
        }
        rows.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return data.size(); }
            @Override public Object getItem(int position) { return data.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convert, ViewGroup parent) {
                LinearLayout row = convert instanceof LinearLayout
                        ? (LinearLayout) convert
                        : localInventoryRow(new String[7], false);
                String[] value = data.get(position);
                for (int i = 0; i < value.length; i++) {
                    TextView cell = (TextView) row.getChildAt(i);
                    cell.setText(value[i]);
                    cell.setTooltipText(value[i]);
                }
                // Set on every bind because rows are reused at other positions.
                row.setBackgroundColor(position % 2 == 0 ? 0xffffffff : 0xffedf7f8);
                return row;
            }
        });
    }

    private void showEditingSearch(String barcode) {
        showEditingPage(null);
        // Edit state is cleared before the default category is selected, so the new search is not
        // tied to a previous product.
        editedFromProductId = null;
        invalidateSelection();
        if (catalog != null) {
            String beerCategory = catalog.defaultCategory();
            int position = categories.indexOf(beerCategory);
            if (position >= 0) {
                selectedCategory = beerCategory;
                category.setSelection(position);
            }
        }
        String query = barcode == null ? "" : barcode.trim();
        // Marks the change as programmatic only for the duration of setText.
        settingText = true;
        product.setText(query);
        product.setSelection(query.length());
        settingText = false;
        product.requestFocus();
        // The current generation lets results from an older search be told apart.
        if (!query.isEmpty()) search(query, generation, false);
        else message("Beer detected. Enter its barcode or product name.", false);
    }

    private LinearLayout localInventoryRow(String[] values, boolean header) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(52));
        int[] widths = {200, 96, 52, 52, 52, 80, 80};
        if (header) row.setBackgroundColor(0xffdceff2);
        for (int i = 0; i < widths.length; i++) {
            TextView cell = new TextView(this);
            cell.setText(values[i]);
            cell.setTextSize(header ? 12 : 14);
            cell.setTextColor(0xff16344b);
            cell.setPadding(dp(6), dp(8), dp(6), dp(8));
            // Text columns align left, stock columns centre and money columns right.
            cell.setGravity((i < 2 ? Gravity.LEFT : i < 5 ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
            if (i < 2) {
                cell.setMaxLines(2);
                cell.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (header) cell.setTypeface(null, Typeface.BOLD);
            else if (i >= 2) cell.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            row.addView(cell, new LinearLayout.LayoutParams(dp(widths[i]), -2));
        }
        return row;
    }

    private void report(Exception e, int target) {
        main.post(() -> {
            // Errors from a search that has since been superseded are dropped.
            if (!closed && generation == target) message("Unable to load products: " + e.getMessage(), false);
        });
    }

    private TextView summaryText(String text, String accessibleLabel) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextSize(16);
        value.setTextColor(0xff48636d);
        value.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        value.setPadding(0, dp(8), dp(8), dp(8));
        value.setContentDescription(accessibleLabel);
        return value;
    }

    private Drawable roundBackground(int color, int stroke, int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setStroke(dp(1), stroke);
        background.setCornerRadius(dp(radius));
        return background;
    }

    private int settingRate(String key, int fallback) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int stored = preferences.getInt(key, fallback);
        // A stored QST rate of exactly 9975 is replaced by 998 and written back, so later reads
        // return 998 directly.
        if ("tax_qst_basis_points".equals(key) && stored == 9975) {
            stored = 998;
            preferences.edit().putInt(key, stored).apply();
        }
        return stored;
    }

    private int finalPriceCents(JSONObject row) {
        // A negative stored price counts as 0.
        long subtotal = Math.max(0, row.optLong("price", 0));
        long total = subtotal;
        int gstRate = settingRate("tax_gst_basis_points", 500);
        int qstRate = settingRate("tax_qst_basis_points", 998);
        // Rates are in basis points: a 1000-cent price at 500 adds 50 for GST, and at 998 adds
        // round(99.8) = 100 for QST, giving 1150 before fees.
        if (row.optInt("folderid", 0) != 0) total += Math.round(subtotal * gstRate / 10000.0);
        if (row.optInt("qst", 0) != 0) total += Math.round(subtotal * qstRate / 10000.0);
        boolean bottle = bottleCategory(row.optString("category", ""));
        // Bottle categories take the stored eco rate. Other rows take it from the row's own
        // fields, or 0 when none is present.
        int eco = bottle
                ? settingRate("tax_eco_cents", 2)
                : feeCents(row, 0, "eco_tax", "ecoTax", "ecotax", "clear_fee", "clearFee", "clear_fee_cents");
        eco = BottlePackSize.feeCents(row.optString("mnemonic", "") + " " + row.optString("subject", ""), eco);
        int bottleFee = feeCents(row, bottle ? defaultBottleFeeCents(row) : 0,
                "bottle_fee", "bottleFee", "bottlefee", "deposit", "bottle_fee_cents");
        total += eco + bottleFee;
        // The eco fee is taxed at the same rates, but only on rows that carry the matching tax
        // flags. This is on unless the stored setting turns it off.
        if (eco != 0 && getPreferences(MODE_PRIVATE).getBoolean("tax_eco_taxable", true)) {
            if (row.optInt("folderid", 0) != 0) total += Math.round(eco * gstRate / 10000.0);
            if (row.optInt("qst", 0) != 0) total += Math.round(eco * qstRate / 10000.0);
        }
        // Clamped so a huge stored price cannot wrap negative when narrowed to int.
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    private boolean bottleCategory(String value) {
        // The match ignores case and surrounding spaces. A null category never counts as a bottle.
        String category = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return category.equals("BIERE") || category.equals("MOLSON") || category.equals("LABATT")
                || category.equals("SLEEMAN") || category.equals("POPPERS");
    }

    private int defaultBottleFeeCents(JSONObject row) {
        String text = (row.optString("mnemonic", "") + " " + row.optString("subject", "")).toUpperCase(Locale.ROOT);
        // Matches a single-digit litre size such as "2L" or "2.5 L" after upper-casing, which
        // takes the 25-cent fee. "1.5L" and "12L" do not match and fall back to the stored rate,
        // 10 by default.
        int feeCents = text.matches(".*\\b[2-9](?:\\.\\d+)?\\s*L\\b.*")
                ? 25
                : settingRate("tax_bottle_cents", 10);
        return BottlePackSize.feeCents(text, feeCents);
    }

    private int feeCents(JSONObject row, int fallback, String... names) {
        // Names are tried in the order given and the first present, non-null one decides the fee.
        // Later aliases are ignored even when the first one holds a bad value.
        for (String name : names) if (row.has(name) && !row.isNull(name)) {
            Object value = row.opt(name);
            // A plain number below 10 is taken as dollars and one of 10 or more as cents, so 2.5
            // gives 250 and 25 gives 25. A text value that fails to parse returns 0, not the
            // fallback.
            if (value instanceof Number) return (int) Math.round(((Number) value).doubleValue() < 10
                    ? ((Number) value).doubleValue() * 100 : ((Number) value).doubleValue());
            try { return ProductCatalog.moneyCents(String.valueOf(value)); } catch (Exception e) { return 0; }
        }
        return fallback;
    }

    /**
     * Locale.ROOT keeps a dot separator, so 1999 shows as "$19.99".
     */
    private String formatMoneyCents(int cents) { return String.format(Locale.ROOT, "$%.2f", cents / 100.0); }

    private LinearLayout numberField(int index, String label) {
        LinearLayout field = column();
        field.setPadding(dp(4), dp(16), dp(4), dp(8));
        TextView top = new TextView(this);
        top.setText(label);
        field.addView(top);
        EditText value = new EditText(this);
        value.setSingleLine();
        styleInput(value);
        CalculationInput.configure(value);
        value.setSelectAllOnFocus(true);
        value.setContentDescription(label);
        LinearLayout.LayoutParams params = full();
        quantities[index] = value;
        value.setOnFocusChangeListener((v, focused) -> {
            // Posted so the selection is applied after the focus change completes. The check skips
            // it if focus has already moved on.
            if (focused) value.post(() -> { if (value.hasFocus()) value.selectAll(); });
            else {
                try {
                    String input = value.getText().toString().trim();
                    // An empty field with no product selected is left as is. Otherwise the
                    // expression is reduced to a whole quantity before the save check.
                    if (selected != null || !input.isEmpty()) {
                        int quantity = ProductCatalog.expressionQuantity(input);
                        value.setText(String.valueOf(quantity));
                        autoSaveIfChanged(value, keys[index], false);
                    }
                } catch (IllegalArgumentException e) { message(e.getMessage(), false); }
            }
        });
        field.addView(value, params);
        return field;
    }

    private LinearLayout priceField(int index, String label) {
        LinearLayout field = column();
        field.setPadding(dp(4), dp(16), dp(4), dp(8));
        TextView top = new TextView(this);
        top.setText(label);
        field.addView(top);
        priceLabels[index] = top;
        EditText value = new EditText(this);
        value.setSingleLine();
        styleInput(value);
        CalculationInput.configure(value, true);
        value.setSelectAllOnFocus(true);
        value.setContentDescription(label);
        prices[index] = value;
        if (index == 0 || index == 1) value.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String input = s == null ? "" : s.toString();
                if (index == 1) updatePriceLabel(input); else updateCostLabel(input);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        value.setOnFocusChangeListener((view, focused) -> {
            if (focused) value.post(() -> { if (value.hasFocus()) value.selectAll(); });
            else {
                try {
                    String input = value.getText().toString().trim();
                    if (!input.isEmpty()) {
                        // A price entry ending in ".." is not treated as a calculation, so it
                        // saves on the first blur.
                        boolean calculated = isCalculationInput(input) && (index != 1 || !input.endsWith(".."));
                        int cents = calculatePriceInput(index, input);
                        // The result is rewritten in dollars with a dot, for example 1234 cents
                        // becomes "12.34".
                        value.setText(String.format(Locale.ROOT, "%.2f", cents / 100.0));
                        // The first blur after a calculated entry only shows the result and marks
                        // it pending; it returns without saving. The next blur, or a plain entry,
                        // clears the flag and saves.
                        if (selected != null && calculated && !calculatedPricePendingSave[index]) {
                            calculatedPricePendingSave[index] = true;
                            if (index == 1) updatePriceLabel();
                            else showOriginalCostLabel();
                            return;
                        }
                        calculatedPricePendingSave[index] = false;
                    }
                    updatePriceLabel();
                } catch (IllegalArgumentException e) { message(e.getMessage(), false); }
                // This sits outside the try, so the save check also runs after a rejected entry or
                // an empty field.
                autoSaveIfChanged(value, priceKeys[index], true);
            }
        });
        field.addView(value, full());
        return field;
    }

}
