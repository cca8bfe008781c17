package com.just.print.simclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.just.print.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network calls run one at a time on the single-thread `io` executor. Every result is posted back
 * through `main`, so the cart, the dialog and `saving` are only touched on the UI thread.
 */
public class SimClientActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private String server;

    /**
     * Keyed by product id, so adding a product twice reuses one line. Insertion order matters: the
     * stocking-plan checkbox matches cart lines to row labels by position.
     */
    private final LinkedHashMap<Integer, CartLine> cart = new LinkedHashMap<>();
    private boolean cartAsStockingPlan;
    private TextView cartButton;
    private TextView cartBadge;
    private LinearLayout cartContent;
    private AlertDialog cartDialog;
    private TextView cartSummaryView;
    /**
     * Set while a stocking plan request is in flight so that a second submit is ignored.
     */
    private boolean saving;

    private JSONObject selected;

    /**
     * `unitPriceCents` holds either `salePriceCents` or `purchasePriceCents`, depending on
     * stocking-plan mode. A new line starts at quantity 1.
     */
    private static final class CartLine {
        final int productId;
        final String productCode;
        final String name;
        final String category;
        final int salePriceCents;
        final int purchasePriceCents;
        int unitPriceCents;
        int quantity = 1;

        CartLine(int id, String code, String name, String category, int salePriceCents, int purchasePriceCents) {
            this.productId = id;
            // A null code becomes "", which lets `submitCart` reject lines that have no product
            // code.
            this.productCode = code == null ? "" : code.trim();
            this.name = name;
            this.category = category == null ? "" : category;
            this.salePriceCents = salePriceCents;
            this.purchasePriceCents = purchasePriceCents;
            this.unitPriceCents = salePriceCents;
        }

        /**
         * Sale and purchase price are the same here, so switching to stocking-plan mode leaves
         * this line's price unchanged.
         */
        CartLine(int id, String name, int priceCents) {
            this(id, "", name, "", priceCents, priceCents);
        }

        CartLine(int id, String name, String category, int priceCents) {
            this(id, "", name, category, priceCents, priceCents);
        }
    }

    private int cartQuantity() {
        int total = 0;
        for (CartLine line : cart.values()) {
            total += line.quantity;
        }
        return total;
    }

    private long cartTotalCents() {
        long total = 0L;
        for (CartLine line : cart.values()) {
            // Widened to long before multiplying: 3,000,000 cents × 1,000 is 3,000,000,000, which
            // is past `Integer.MAX_VALUE`.
            total += (long) line.unitPriceCents * line.quantity;
        }
        return total;
    }

    private String formatCartSummary(int products, int items, long totalCents) {
        // Shows distinct lines / total quantity / total money, e.g. "(2 / 5 / …)". The total is
        // clamped because `formatMoneyCents` takes an int.
        return "(" + products + " / " + items + " / " + formatMoneyCents(
                (int) Math.min(Integer.MAX_VALUE, totalCents)) + ")";
    }

    private void addSelectedProductToCart() {
        if (selected == null) {
            message("Select a product before adding it to the cart.", false);
            return;
        }
        int productId = selected.optInt("id", -1);
        // Products without a positive id are ignored and no message is shown.
        if (productId <= 0) {
            return;
        }
        CartLine line = cart.get(productId);
        boolean alreadyInCart = line != null;
        if (line == null) {
            cart.put(productId, new CartLine(productId,
                    selected.optString("code", selected.optString("barcode", "")),
                    selected.optString("mnemonic", "Product"),
                    selected.optString("category", ""),
                    finalPriceCents(selected),
                    selected.has("cost") ? selected.optInt("cost", 0) : finalPriceCents(selected)));
        }
        // Re-read so `line` is non-null whether it was just created or already present.
        line = cart.get(productId);
        // A stocking plan is priced at purchase cost instead of sale price.
        if (cartAsStockingPlan) {
            line.unitPriceCents = line.purchasePriceCents;
        } else if (alreadyInCart) {
            line.quantity++;
        }
        // Cancelling first stops rapid repeated adds from stacking scale animations.
        cartButton.animate().cancel();
        cartButton.animate().scaleX(1.25f).scaleY(1.25f).setDuration(90).withEndAction(
                () -> cartButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()).start();
        cartBadge.animate().cancel();
        cartBadge.animate().scaleX(1.30f).scaleY(1.30f).setDuration(90).withEndAction(
                () -> cartBadge.animate().scaleX(1.0f).scaleY(1.0f).setDuration(120).start()).start();
        updateCatalogTotals();
        message("Added to cart.", false);
    }

    /**
     * Builds the cart dialog, or rebuilds the rows of an open one. `cartContent` is reused across
     * calls, and the dialog itself is only created when none is showing.
     */
    private void showCartDialog() {
        LinearLayout content = cartContent;
        ArrayList<TextView> itemLabels = new ArrayList<>();
        if (content == null) {
            content = column();
            cartContent = content;
        } else {
            content.removeAllViews();
        }
        content.setPadding(dp(20), dp(8), dp(20), dp(16));
        content.setMinimumHeight(dp(220));
        if (cart.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(ui(R.string.ui_cart_empty));
            empty.setGravity(Gravity.CENTER);
            empty.setMinHeight(dp(130));
            content.addView(empty, full());
        } else {
            for (Map.Entry<Integer, CartLine> entry : cart.entrySet()) {
                int productId = entry.getKey();
                CartLine line = entry.getValue();
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, 0, 0, dp(18));
                TextView text = new TextView(this);
                text.setText(line.name + "  " + formatMoneyCents(line.unitPriceCents * line.quantity));
                text.setTextSize(15);
                text.setMaxLines(2);
                itemLabels.add(text);
                row.addView(text, new LinearLayout.LayoutParams(-1, -2));
                LinearLayout quantityControls = new LinearLayout(this);
                quantityControls.setGravity(Gravity.CENTER_VERTICAL);
                Button minus = new Button(this);
                minus.setText("−");
                minus.setTextSize(14);
                minus.setAllCaps(false);
                minus.setMinWidth(0);
                minus.setMinHeight(0);
                minus.setPadding(0, 0, 0, 0);
                minus.setTextColor(0xff087f8c);
                minus.setBackground(roundBackground(0xffdff4f2, 0xff087f8c, 18));
                minus.setOnClickListener(v -> {
                    // Quantity never goes below 0. A zero line stays in the cart and in the
                    // summary's line count, but both submit paths skip it.
                    line.quantity = Math.max(0, line.quantity - 1);
                    updateCatalogTotals();
                    // Re-entering rebuilds the rows. Because the dialog is open, the call returns
                    // before creating a new dialog.
                    showCartDialog();
                });
                LinearLayout.LayoutParams minusParams = new LinearLayout.LayoutParams(dp(44), dp(28));
                minusParams.rightMargin = dp(14);
                quantityControls.addView(minus, minusParams);
                EditText quantity = new EditText(this);
                quantity.setSingleLine(true);
                CalculationInput.configure(quantity);
                quantity.setText(String.valueOf(line.quantity));
                quantity.setSelectAllOnFocus(true);
                quantity.setGravity(Gravity.CENTER);
                // Posted so that `selectAll` runs after the click has placed the cursor, not
                // before.
                quantity.setOnClickListener(v -> quantity.post(() -> {
                    if (quantity.hasFocus()) {
                        quantity.selectAll();
                    }
                }));
                // The typed expression is committed only when focus leaves the field. Negative or
                // unparsable input keeps the previous quantity.
                quantity.setOnFocusChangeListener((v, focused) -> {
                    if (!focused) {
                        try {
                            line.quantity = quantityExpression(quantity.getText().toString().trim());
                        } catch (Exception ignored) {
                            quantity.setText(String.valueOf(line.quantity));
                        }
                        quantity.setText(String.valueOf(line.quantity));
                        text.setText(line.name + "  " + formatMoneyCents(line.unitPriceCents * line.quantity));
                        updateCatalogTotals();
                    }
                });
                quantityControls.addView(quantity, new LinearLayout.LayoutParams(dp(52), dp(48)));
                Button plus = new Button(this);
                plus.setText("+");
                plus.setTextSize(14);
                plus.setAllCaps(false);
                plus.setMinWidth(0);
                plus.setMinHeight(0);
                plus.setPadding(0, 0, 0, 0);
                plus.setTextColor(0xff087f8c);
                plus.setBackground(roundBackground(0xffdff4f2, 0xff087f8c, 18));
                plus.setOnClickListener(v -> {
                    line.quantity++;
                    updateCatalogTotals();
                    showCartDialog();
                });
                LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(dp(44), dp(28));
                plusParams.leftMargin = dp(14);
                quantityControls.addView(plus, plusParams);
                LinearLayout.LayoutParams quantityParams = new LinearLayout.LayoutParams(dp(196), dp(48));
                quantityParams.leftMargin = dp(12);
                row.addView(quantityControls, quantityParams);
                content.addView(row, full());
            }
        }
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        Button clear = new Button(this);
        clear.setText(ui(R.string.ui_clear_cart));
        clear.setAllCaps(false);
        styleWarningButton(this, clear);
        clear.setOnClickListener(v -> {
            cart.clear();
            cartAsStockingPlan = false;
            updateCatalogTotals();
            if (cartDialog != null) {
                cartDialog.dismiss();
            }
            showEditingPage(null);
            message("Cart cleared.", false);
        });
        LinearLayout.LayoutParams clearP = new LinearLayout.LayoutParams(dp(120), dp(52));
        clearP.rightMargin = dp(5);
        actions.addView(clear, clearP);
        Button submit = new Button(this);
        submit.setText(ui(R.string.ui_submit));
        stylePrimaryButton(this, submit);
        submit.setTextColor(0xffffffff);
        LinearLayout.LayoutParams submitP = new LinearLayout.LayoutParams(dp(120), dp(52));
        submitP.leftMargin = dp(5);
        actions.addView(submit, submitP);
        CheckBox stockingPlan = new CheckBox(this);
        stockingPlan.setText(ui(R.string.ui_submit_as_stocking_plan));
        stockingPlan.setChecked(cartAsStockingPlan);
        stockingPlan.setOnCheckedChangeListener((view, checked) -> {
            cartAsStockingPlan = checked;
            // Index `i` in the cart values lines up with `itemLabels` only because both follow the
            // `LinkedHashMap` insertion order.
            for (int i = 0; i < cart.size(); i++) {
                CartLine line = new ArrayList<>(cart.values()).get(i);
                line.unitPriceCents = checked ? line.purchasePriceCents : line.salePriceCents;
                itemLabels.get(i).setText(line.name + "  "
                        + formatMoneyCents((int) Math.min(Integer.MAX_VALUE,
                        (long) line.unitPriceCents * line.quantity)));
            }
            updateCatalogTotals();
        });
        submit.setOnClickListener(v -> {
            if (cartAsStockingPlan) {
                createStockingPlanFromCart(stockingPlan, submit, clear);
            } else {
                submitCart();
            }
        });
        LinearLayout footer = column();
        footer.setPadding(dp(20), dp(8), dp(20), dp(20));
        footer.addView(stockingPlan, full());
        footer.addView(actions, full());

        // An open dialog already shows `content`, so refreshing its rows was enough. Its title and
        // footer are kept.
        if (cartDialog != null && cartDialog.isShowing()) {
            return;
        }
        // A view can only have one parent. `content` must leave the old `ScrollView` before it is
        // added to the new one, or `addView` throws `IllegalStateException`.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }

        LinearLayout titleView = column();
        titleView.setPadding(dp(20), 0, dp(8), 0);
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText(ui(R.string.ui_selected_products));
        title.setTextSize(20);
        title.setTextColor(0xff16344b);
        title.setIncludeFontPadding(false);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, dp(32), 1f));
        ImageButton cross = new ImageButton(this);
        cross.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        cross.setContentDescription("Close selected products");
        cross.setTooltipText("Close");
        cross.setBackgroundColor(Color.TRANSPARENT);
        cross.setColorFilter(0xff16344b);
        cross.setOnClickListener(v -> {
            if (cartDialog != null) {
                cartDialog.dismiss();
            }
            showEditingPage(null);
        });
        titleRow.addView(cross, new LinearLayout.LayoutParams(dp(52), dp(32)));
        titleView.addView(titleRow, full());
        cartSummaryView = new TextView(this);
        cartSummaryView.setTextSize(11);
        cartSummaryView.setTextColor(0xff48636d);
        cartSummaryView.setSingleLine(true);
        cartSummaryView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        cartSummaryView.setIncludeFontPadding(false);
        cartSummaryView.setLineSpacing(0, 0.85f);
        cartSummaryView.setPadding(dp(50), 0, 0, 0);
        cartSummaryView.setText(formatCartSummary(cart.size(), cartQuantity(), cartTotalCents()));
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, dp(16));
        summaryParams.topMargin = -dp(8);
        titleView.addView(cartSummaryView, summaryParams);

        LinearLayout dialogContent = column();
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);
        scroll.setFillViewport(false);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        dialogContent.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        dialogContent.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        // 82% of screen height, e.g. 2000 px gives 1640 px. The minimum height leaves about 72 dp
        // for the title and never drops below 240 dp.
        int desiredHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.82f);
        dialogContent.setMinimumHeight(Math.max(dp(240), desiredHeight - dp(72)));

        cartDialog = new AlertDialog.Builder(this)
                .setCustomTitle(titleView)
                .setView(dialogContent)
                .create();
        // Clearing the field lets the next call build a fresh dialog instead of returning early.
        cartDialog.setOnDismissListener(dismissed -> cartDialog = null);
        cartDialog.show();
        if (cartDialog.getWindow() != null) {
            cartDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Width is the screen minus 16 dp on each side, capped at 460 dp.
            cartDialog.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(460)), desiredHeight);
        }
    }

    private void createStockingPlanFromCart(CheckBox checkbox, Button submit, Button clear) {
        // An empty cart or a request in flight makes this a no-op.
        if (cart.isEmpty() || saving) {
            return;
        }
        try {
            JSONArray rows = new JSONArray();
            int quantity = 0;
            long total = 0L;
            for (CartLine line : cart.values()) {
                if (line.quantity <= 0) {
                    continue;
                }
                // Each row total is clamped to int range, and so is the running total at 371.
                int rowTotal = (int) Math.min(Integer.MAX_VALUE, (long) line.unitPriceCents * line.quantity);
                rows.put(new JSONObject()
                        .put("productId", line.productId)
                        .put("name", line.name)
                        .put("category", line.category)
                        .put("quantity", line.quantity)
                        .put("totalCents", rowTotal));
                quantity += line.quantity;
                total = Math.min(Integer.MAX_VALUE, total + rowTotal);
            }
            if (rows.length() == 0) {
                message("Enter a quantity greater than zero to create a stocking plan.", true);
                return;
            }
            if (server == null || server.trim().isEmpty()) {
                message("Enter the POS address in Settings first.", true);
                return;
            }
            int submittedQuantity = quantity;
            long submittedTotal = total;
            JSONObject payload = new JSONObject()
                    .put("draftId", UUID.randomUUID().toString())
                    .put("category", "Cart")
                    .put("weeks", 0)
                    .put("note", "")
                    .put("totalCents", submittedTotal)
                    .put("rows", rows);
            // The controls stay disabled until the result is posted back, which together with
            // `saving` prevents duplicate plans.
            saving = true;
            submit.setEnabled(false);
            clear.setEnabled(false);
            checkbox.setEnabled(false);
            updateTabs();
            io.execute(() -> {
                int billId = -1;
                String failure = null;
                try {
                    billId = request(server, "/AikaPos/stockingPlan", payload).optInt("billId", -1);
                    // A missing "billId" defaults to -1 and is treated as a failure.
                    if (billId < 0) {
                        throw new IOException("POS did not return a stocking plan ID");
                    }
                } catch (Exception error) {
                    failure = detail(error);
                }
                String resultMessage = failure;
                int resultBillId = billId;
                main.post(() -> {
                    saving = false;
                    submit.setEnabled(true);
                    clear.setEnabled(true);
                    checkbox.setEnabled(true);
                    // On failure the cart and stocking-plan mode are kept so the user can retry.
                    if (resultMessage != null) {
                        message("Stocking plan submission failed: " + resultMessage + ". Cart remains.", true);
                        updateTabs();
                        return;
                    }
                    cart.clear();
                    cartAsStockingPlan = false;
                    updateCatalogTotals();
                    if (cartDialog != null) {
                        cartDialog.dismiss();
                    }
                    message("Stocking plan " + resultBillId + " submitted: "
                            + submittedQuantity + " item(s), total "
                            + formatMoneyCents((int) submittedTotal) + ". Cart cleared.", false);
                    updateTabs();
                });
            });
        } catch (Exception error) {
            message("Could not create stocking plan: " + error.getMessage(), true);
        }
    }

    /**
     * Rejects negative results so a quantity can never go below zero.
     */
    private int quantityExpression(String text) {
        int value = ProductCatalog.expressionQuantity(text);
        if (value < 0) {
            throw new IllegalArgumentException("Quantity must be non-negative");
        }
        return value;
    }

    private void submitCart() {
        int quantity = 0;
        long total = 0L;
        for (CartLine line : cart.values()) {
            quantity += line.quantity;
            total += (long) line.unitPriceCents * line.quantity;
        }
        // Zero means the cart is empty or every line has quantity 0.
        if (quantity == 0) {
            if (cartDialog != null) {
                cartDialog.dismiss();
            }
            new AlertDialog.Builder(this)
                    .setTitle("Cart submission failed")
                    .setMessage("The cart is empty.")
                    .setPositiveButton("OK", (dialog, which) -> showEditingPage(null))
                    .show();
            return;
        }
        if (server == null || server.trim().isEmpty()) {
            message("Cart submission failed: configure the iK POS address first. Cart remains.", true);
            return;
        }
        final int submittedQuantity = quantity;
        // Clamped to int range because the payload and `formatMoneyCents` use int cents.
        final int submittedTotal = (int) Math.min(Integer.MAX_VALUE, total);
        JSONObject payload = new JSONObject();
        try {
            payload.put("saleId", "SIM-" + System.currentTimeMillis());
            payload.put("totalCents", submittedTotal);
            JSONArray items = new JSONArray();
            for (CartLine line : cart.values()) {
                if (line.quantity <= 0) {
                    continue;
                }
                // One positive-quantity line without a code aborts the whole sale at 489, before
                // anything is sent.
                if (line.productCode.isEmpty()) {
                    throw new IllegalArgumentException("Selected product has no barcode/productCode");
                }
                items.put(new JSONObject()
                        .put("productCode", line.productCode)
                        .put("name", line.name)
                        .put("category", line.category)
                        .put("quantity", line.quantity)
                        .put("unitPrice", line.unitPriceCents)
                        .put("totalCents", line.unitPriceCents * line.quantity)
                        .put("stockField", "stock1"));
            }
            payload.put("items", items);
        } catch (Exception error) {
            message("Cart submission failed: could not prepare the POS order. Cart remains.", true);
            return;
        }
        // The dialog closes before the request. On failure the cart is left as it was.
        if (cartDialog != null) {
            cartDialog.dismiss();
        }
        // A snapshot of the server is taken so the success handler can tell whether the setting
        // changed during the request.
        String submitServer = server;
        boolean website = isWebsiteDomain(submitServer);
        message(website ? "Submitting cart to website…" : "Submitting cart to iK POS…", false);
        io.execute(() -> {
            try {
                if (website) {
                    // "personId" is added on the executor thread, only for the website path. It
                    // falls back to "" when the preference is unset.
                    payload.put("personId", getPreferences(MODE_PRIVATE).getString("personId", ""));
                    JSONObject response = requestSync(submitServer, "/products/mobileSync/sales", payload, null);
                    if (!response.optBoolean("ok", false)) {
                        throw new IOException("Website did not acknowledge the sale");
                    }
                } else {
                    request(submitServer, "/AikaPos/sales", payload);
                }
                main.post(() -> {
                    cart.clear();
                    updateCatalogTotals();
                    // The sale is already saved and the cart cleared, so shortage is not recorded
                    // against a server the sale was not sent to.
                    if (!submitServer.equals(server)) {
                        message("Sale saved and cart cleared, but the server setting changed before shortage could be updated. Reconcile the sale on "
                                + submitServer + ".", true);
                        return;
                    }
                    try {
                        // Runs on the UI thread after the cart has been cleared, so a failure here
                        // cannot bring the cart back.
                        JSONArray uploads = recordSubmittedSale(submitServer, payload.getJSONArray("items"));
                        String outcome = "Cart submitted successfully to " + (website ? "website" : "iK POS")
                                + ": " + submittedQuantity + " item(s), total "
                                + formatMoneyCents(submittedTotal) + ". Cart cleared; local shortage updated.";
                        message(outcome, false);
                        // Shortage upload takes the website path or the POS path, matching where
                        // the sale was sent. Nothing is uploaded when no rows were recorded.
                        if (website && uploads.length() > 0) {
                            uploadSaleShortages(submitServer, uploads, outcome);
                        } else if (uploads.length() > 0) {
                            uploadPosSaleShortages(submitServer, uploads, payload.getJSONArray("items"), outcome);
                        }
                    } catch (Exception error) {
                        message("Sale saved and cart cleared, but local shortage could not be updated: "
                                + detail(error) + ". Refresh/reconcile the affected products before another sale.",
                                true);
                    }
                });
            } catch (Exception error) {
                // The cart is left untouched when the request fails.
                main.post(() -> message("Cart submission failed: " + detail(error) + ". Cart remains.", true));
            }
        });
    }
}
