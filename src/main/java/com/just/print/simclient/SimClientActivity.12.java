package com.just.print.simclient;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.just.print.R;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class SimClientActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private volatile boolean closed;
    private TextView status;
    private Spinner category;
    private AutoCompleteTextView product;
    private final EditText[] quantities = new EditText[4];
    private final EditText[] prices = new EditText[2];
    private final TextView[] priceLabels = new TextView[2];
    private final String[] priceKeys = {"cost", "price"};
    private JSONObject selected;
    private boolean settingValues;
    private LocalMovingPlanPage movingPlan;
    private IdCheckingPage idChecking;

    /**
     * Builds a price from a markup entered as "N%" on the stored cost, rounding half-up to whole
     * cents. For example, a cost of 1000 with "25%" gives 1.25 × 1000 = 1250. Any failure,
     * including empty text, a negative percent or a result too large for an int, ends up as the
     * same "valid profit percentage" message.
     */
    private int percentagePriceCents(String text) {
        if (selected == null || !selected.has("cost")) {
            throw new IllegalArgumentException("Enter Cost first");
        }
        try {
            BigDecimal percent = new BigDecimal(text.substring(0, text.length() - 1).trim());
            // A negative markup is rejected here and reported by the catch below.
            if (percent.signum() < 0) throw new Exception();
            return percent.movePointLeft(2).add(BigDecimal.ONE)
                    .multiply(BigDecimal.valueOf(selected.getInt("cost")))
                    .setScale(0, RoundingMode.HALF_UP).intValueExact();
        } catch (Exception invalid) {
            throw new IllegalArgumentException("Enter a valid profit percentage");
        }
    }

    private boolean isCalculationInput(String text) {
        return text.endsWith("%") || text.indexOf('+') >= 0 || text.indexOf('-') >= 0
                || text.indexOf('/') >= 0 || text.indexOf('*') >= 0
                || text.indexOf('@') >= 0 || text.indexOf('×') >= 0 || text.indexOf('(') >= 0;
    }

    private int calculatePriceInput(int index, String text) {
        // Only the price field (index 1) accepts a trailing "..". That form turns a tax-included
        // amount into a price.
        if (index == 1 && text.endsWith("..")) {
            if (selected == null) throw new IllegalArgumentException("Select a product first");
            // GST applies only when folderid is nonzero, and QST only when qst is nonzero. The
            // fallback rates are 500 and 998 basis points.
            int gstRate = selected.optInt("folderid", 0) != 0
                    ? settingRate("tax_gst_basis_points", 500) : 0;
            int qstRate = selected.optInt("qst", 0) != 0
                    ? settingRate("tax_qst_basis_points", 998) : 0;
            return TaxIncludedPrice.cents(text, gstRate, qstRate);
        }
        // A leading + or - adjusts the stored value, but only when more text follows and the
        // product already has this key. Otherwise the whole text, sign included, goes to
        // expressionCents.
        if (text.length() > 1
                && (text.charAt(0) == '+' || text.charAt(0) == '-')
                && selected != null && selected.has(priceKeys[index])) {
            int amount = ProductCatalog.expressionCents(text.substring(1));
            return text.charAt(0) == '+' ? selected.optInt(priceKeys[index]) + amount
                    : selected.optInt(priceKeys[index]) - amount;
        }
        return ProductCatalog.expressionCents(text);
    }

    private void updatePriceLabel() {
        updatePriceLabel(prices[1] == null ? "" : prices[1].getText().toString());
    }

    /**
     * Shows the old price when the entry is an arithmetic expression. Otherwise it appends the
     * markup over cost, so a price of 1250 on a cost of 1000 shows " 25%".
     */
    private void updatePriceLabel(String expression) {
        if (priceLabels[1] == null) return;
        String base = ui(R.string.ui_price);
        if (expression.indexOf('+') >= 0 || expression.indexOf('-') >= 0
                || expression.indexOf('/') >= 0
                || expression.indexOf('*') >= 0
                || expression.indexOf('@') >= 0
                || expression.indexOf('×') >= 0) {
            try {
                if (selected != null && selected.has("price")) {
                    String oldPrice = ProductCatalog.money(selected, "price");
                    if (!oldPrice.equals("—")) {
                        priceLabels[1].setText(base + " (old: $" + oldPrice + ")");
                        return;
                    }
                }
            } catch (Exception ignored) {}
        }
        try {
            // A cost of zero or less adds no percentage, which avoids dividing by zero.
            if (selected != null && selected.has("cost") && selected.getInt("cost") > 0) {
                // Reads the field itself, not the expression argument.
                int n = ProductCatalog.expressionCents(prices[1].getText().toString().trim());
                double pct = (n / (double) selected.getInt("cost") - 1) * 100.0;
                base += String.format(Locale.ROOT, " %.0f%%", pct);
            }
        } catch (Exception e) {
            // Ignore partial numeric entry until a valid number is typed.
        }
        priceLabels[1].setText(base);
    }

    private void updateCostLabel(String expression) {
        if (priceLabels[0] == null) return;

        // For calculation inputs, show original cost with strikethrough
        if (isCalculationInput(expression) && selected != null && selected.has("cost")) {
            showOriginalCostLabel();
        } else {
            priceLabels[0].setText(ui(R.string.ui_cost));
        }
    }

    private void showOriginalCostLabel() {
        if (selected == null || !selected.has("cost")) return;

        String oldCost = ProductCatalog.money(selected, "cost");
        SpannableString spannable = new SpannableString(ui(R.string.ui_cost) + " " + oldCost);
        // Only the amount is struck through. The label and the space stay plain.
        int strikeStart = ui(R.string.ui_cost).length() + 1; // After the label and the space
        spannable.setSpan(new StrikethroughSpan(), strikeStart, spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceLabels[0].setText(spannable);
    }

    private void autoSaveIfChanged(EditText field, String key, boolean price) {
        autoSaveIfChanged(field, key, price, false);
    }

    private final LinkedHashMap<String, AutoSaveRequest> pendingAutoSaves = new LinkedHashMap<>();

    private void autoSaveIfChanged(EditText field, String key, boolean price, boolean name) {
        // Values filled in by code, edits with no product selected, and disabled fields are never
        // saved.
        if (settingValues || selected == null || !field.isEnabled()) return;
        main.post(this::drainAutoSaves);
        if (!ProductFieldChange.changed(selected, key, field.getText().toString(), price, name)) return;
        // The product id is captured now, with -1 when it has none, so the save targets the
        // product that was edited.
        AutoSaveRequest request = new AutoSaveRequest(selected.optInt("id", -1), field, key, price, name);
        // Keyed by field key, so a newer edit of the same field replaces the queued one.
        // LinkedHashMap keeps the key's original queue position.
        pendingAutoSaves.put(key, request);
        main.post(this::drainAutoSaves);
    }

    /**
     * True while focus is in any edit field other than the product search box.
     */
    private boolean continuingProductEdit() {
        View focus = getCurrentFocus();
        return focus instanceof EditText && focus != product;
    }

    private void enableValues(boolean editable) {
        for (EditText field : quantities) field.setEnabled(editable);
        for (int i = 0; i < prices.length; i++) {
            // A price field stays disabled when the selected product has no value under its key.
            prices[i].setEnabled(editable && (selected == null || selected.has(priceKeys[i])));
        }
    }

    private void styleInput(EditText input) {
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first matching state. Disabled must come before focused, and
        // the empty catch-all set must be last.
        int[][] states = {
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_focused},
                new int[]{},
        };
        int[] strokeColors = {
                0xFFCDE5EB, // disabled
                0xFF087F8C, // focused
                0xFFB6D5DF, // default
        };
        for (int stroke = 0; stroke < states.length; stroke++) {
            GradientDrawable radius = new GradientDrawable();
            radius.setColor(stroke == 0 ? 0xFFE4F1F5 : Color.WHITE);
            radius.setCornerRadius(dp(12));
            // A focused field gets a 2 dp stroke. Other states get 1 dp.
            radius.setStroke(dp(stroke == 1 ? 2 : 1), strokeColors[stroke]);
            background.addState(states[stroke], radius);
        }
        input.setBackground(background);
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        input.setMinHeight(dp(52));
        input.setTextColor(0xFF152638);
        input.setHintTextColor(0xFF627386);
    }

    private static String httpError(int code) {
        switch (code) {
            case 400: return "Invalid product or quantity. Tap Refresh and check your input.";
            case 401: return "This POS server requires an update. Install the version with IP-only inventory access.";
            case 404: return "Inventory endpoint not found. Check the POS server version.";
            case 409: return "Stock changed or POS is busy. Finish editing on POS, then tap Refresh.";
            case 413: return "Request is too large.";
            case 500: return "POS reached the moving-plan service, but the service failed internally. Check the POS server log; the phone did submit the request.";
            default: return "Server request failed. Check POS and reload stock before retrying.";
        }
    }

    /**
     * Binary units with one decimal, so 1536 gives "1.5 KB". Locale.ROOT keeps the decimal point a
     * dot on every device.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private void message(String value, boolean toast) {
        status.setText(value);
        status.setTextColor(0xFF16344B);
        // Clears any tap action left on the status line by an earlier message.
        status.setOnClickListener(null);
        if (toast) {
            Toast.makeText(this, value, Toast.LENGTH_LONG).show();
        }
    }

    private ImageButton toolbarIcon(int drawable, String description) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(drawable);
        // The disabled tint comes first, because the empty state set matches everything.
        button.setImageTintList(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{0xFF688797, 0xFFD8FAF4}));
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setScaleType(ImageView.ScaleType.CENTER);
        TypedValue selectable = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,
                selectable, true);
        button.setBackgroundResource(selectable.resourceId);
        return button;
    }

    private void selectAllOnFocus(EditText field) {
        field.setSelectAllOnFocus(true);
        field.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                // Selection is redone after the focus event, because touch handling can move the
                // cursor and drop the select-all. The hasFocus check skips the select-all when
                // focus has already moved on.
                field.post(() -> { if (field.hasFocus()) field.selectAll(); });
            }
        });
    }

    static void stylePrimaryButton(Activity activity, Button button) {
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable enabled = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF087F8C, 0xFF146783});
        enabled.setCornerRadius(12 * density);
        GradientDrawable disabled = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFC857, 0xFFF29D38});
        disabled.setCornerRadius(12 * density);

        StateListDrawable content = new StateListDrawable();
        // The disabled state must be added before the catch-all enabled state, or it would never
        // be used.
        content.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        content.addState(new int[]{}, enabled);

        RippleDrawable ripple = new RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x3370DCCC), content, null);
        button.setBackground(ripple);
        button.setTextColor(new android.content.res.ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{0xFF67420B, Color.WHITE}));
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setAllCaps(false);
        button.setMinHeight(Math.round(52 * density));
    }

    static void styleAccentButton(Activity activity, Button button) {
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE9F3FA);
        background.setCornerRadius(12 * density);
        // The stroke is at least 1 px even on low-density screens.
        background.setStroke(Math.max(1, Math.round(density)), 0xFF9ABBD0);
        RippleDrawable ripple = new RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x223C7295), background, null);
        button.setBackground(ripple);
        button.setTextColor(0xFF28536F);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setAllCaps(false);
        button.setMinHeight(Math.round(48 * density));
    }

    private void styleWarningButton(Activity activity, Button button) {
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFE2B8, 0xFFFFCF91});
        background.setCornerRadius(12 * density);
        background.setStroke(Math.max(1, Math.round(density)), 0xFFD68A32);
        RippleDrawable ripple = new RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x33A85F12), background, null);
        button.setBackground(ripple);
        button.setTextColor(0xFF6F3E0D);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setAllCaps(false);
        button.setMinHeight(Math.round(52 * density));
    }

    private LinearLayout.LayoutParams secondaryButtonParams() {
        LinearLayout.LayoutParams p = full();
        p.topMargin = dp(6); p.bottomMargin = dp(6); return p;
    }

    private LinearLayout column() { LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    private LinearLayout.LayoutParams full() { return new LinearLayout.LayoutParams(-1,-2); }
    /**
     * Converts dp to pixels, for example 12 dp at density 2.0 gives 24 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private interface DownloadProgress { void update(String phase, int percent); }

    /**
     * The unit price starts at the sale price and the quantity starts at 1. A null code or
     * category is stored as "".
     */
    private static final class CartLine {
        final int productId; final String productCode; final String name; final String category;
        final int salePriceCents; final int purchasePriceCents; int unitPriceCents; int quantity = 1;
        /**
         * The short constructors use one amount as both sale and purchase price.
         */
        CartLine(int id, String n, int c) { this(id, "", n, "", c, c); }
        CartLine(int id, String n, String category, int c) { this(id, "", n, category, c, c); }
        CartLine(int id, String code, String n, String category, int saleCents,
                int purchaseCents) {
            productId = id; productCode = code == null ? "" : code.trim(); name = n;
            this.category = category == null ? "" : category;
            salePriceCents = saleCents; purchasePriceCents = purchaseCents;
            unitPriceCents = saleCents;
        }
    }

    static final class RequestException extends IOException {
        final int code;
        /**
         * Keeps the HTTP status code with the message so callers can tell failures apart.
         */
        RequestException(int code, String message) { super(message); this.code = code; }
    }

    final static class AutoSaveRequest {
        final int productId;
        final android.widget.EditText field;
        final String key;
        final boolean price;
        final boolean name;
        final boolean category;
        AutoSaveRequest(int productId, android.widget.EditText field,
                String key, boolean price) {
            this(productId, field, key, price, false);
        }

        AutoSaveRequest(int productId, android.widget.EditText field,
                String key, boolean price, boolean name) {
            this(productId, field, key, price, name, false);
        }

        AutoSaveRequest(int productId, android.widget.EditText field,
                String key, boolean price, boolean name, boolean category) {
            this.productId=productId;
            this.field=field;
            this.key=key;
            this.price=price;
            this.name=name;
            this.category=category;
        }
    }

    @Override protected void onDestroy() {
        // The flag is volatile so the io thread sees it.
        closed=true;
        if (movingPlan != null) movingPlan.dispose();
        if (idChecking != null) idChecking.dispose();
        // Dropping queued main-thread callbacks keeps pending auto-save drains from running after
        // destroy. shutdown lets a running io task finish but accepts no new ones.
        main.removeCallbacksAndMessages(null); io.shutdown(); super.onDestroy(); }
}
