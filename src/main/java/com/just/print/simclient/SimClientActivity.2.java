package com.just.print.simclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import com.just.print.R;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Single-screen product editor built in code: name search with suggestions, quantity and price
 * fields, category, photo and cart, plus tabs for stocking, moving and a camera ID page.
 */
public class SimClientActivity extends Activity {
    private TextView status;
    private TextView totalNumber;
    private TextView totalPrice;
    private TextView weeklySales;
    private TextView priceWithTax;
    private ImageButton connection;
    private Button moving;
    private ImageButton refresh;
    private LinearLayout refreshProgress;
    private TextView refreshProgressText;
    private ProgressBar refreshProgressBar;
    private Spinner category;
    private Button editCategory;
    private boolean editingCategory;
    private Button editProductName;
    private boolean editingProductName;
    private AutoCompleteTextView product;
    private ImageView productPhoto;
    private FrameLayout pages;
    private View editingPage;
    private Button editingTab;
    private TextView cartBadge;
    private TextView cartButton;
    private Button stocking;
    private ImageButton idTab;
    private boolean settingValues;
    private boolean settingText;
    private boolean saving;
    private boolean imeVisible;
    /**
     * Volatile so a change is seen by any thread that reads it.
     */
    private volatile boolean closed;
    private String server;
    private String selectedCategory;
    private JSONObject selected;
    private Integer editedFromProductId;
    private Runnable pendingSearch;
    /**
     * Advanced on each pick from the suggestion list. Queued searches compare it with the value
     * they captured and stop when it changed.
     */
    private int generation;
    private final Handler main = new Handler(Looper.getMainLooper());
    private List<String> categories = new ArrayList<>();
    private final CompletionEchoGuard completionEcho = new CompletionEchoGuard();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // One-time migration that sets tax_eco_cents to 2. The version key stops it from
        // overwriting a later change. A new migration needs a higher version.
        if (prefs.getInt("eco_container_policy_version", 0) < 1) {
            prefs.edit()
                    .putInt("tax_eco_cents", 2)
                    .putInt("eco_container_policy_version", 1)
                    .apply();
        }
        // activation_code is removed on every start, so it never survives a relaunch.
        prefs.edit()
                .remove("activation_code")
                .apply();
        applyUiLocale();
        setTitle("DEPQC");
        setFinishOnTouchOutside(false);
        // The stored address is normalized before use. An empty result means no server: nothing
        // loads on start and settings are suggested.
        server = normalizeServerAddress(prefs.getString("server", "https://www.pos-server.example"));
        LinearLayout root = column(); int d = dp(18); root.setPadding(d,d,d,d);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setFocusableInTouchMode(true);
        // Tapping empty space ends product-field editing. The touch listener returns false so the
        // click is still delivered.
        root.setOnClickListener(v -> finishProductFieldEditing());
        root.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                finishProductFieldEditing();
            return false;
        });
        // WindowInsets.isVisible and Type.ime need API 30, so older devices get no keyboard-hide
        // handling here.
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                boolean shown = insets.isVisible(WindowInsets.Type.ime());
                // Acts only on the change from keyboard shown to hidden. Focus is cleared first,
                // and editing is finished on a later pass, after focus listeners have run.
                boolean hidden = imeVisible && !shown;
                imeVisible = shown;
                if (hidden) {
                    View focused = getCurrentFocus();
                    if (focused instanceof EditText) {
                        focused.clearFocus();
                        focused.post(this::finishProductFieldEditing);
                    }
                }
                return insets;
            });
        }
        TextView appTitle = new TextView(this); SpannableString title = new SpannableString("DEPQC");
        // Colours characters 0 to 2 of the title, and the whole title is bold italic.
        title.setSpan(new ForegroundColorSpan(0xFF64E5CE), 0, 3, 0);
        title.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), 0, title.length(), 0);
        appTitle.setText(title); appTitle.setTextColor(Color.WHITE);
        appTitle.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        appTitle.setLetterSpacing(0.035f);
        appTitle.setSingleLine(true);
        appTitle.setContentDescription("DEPQC");
        appTitle.setGravity(Gravity.CENTER);
        // The title shrinks from 28sp down to 16sp in 1sp steps to stay on one line.
        appTitle.setAutoSizeTextTypeUniformWithConfiguration(16, 28, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout brandMark = column();
        brandMark.setGravity(Gravity.CENTER);
        brandMark.addView(appTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));
        TextView brandTagline = new TextView(this);
        brandTagline.setText(ui(R.string.ui_brand_tagline));
        brandTagline.setTextSize(12f);
        brandTagline.setTextColor(0xFFA6D9DA);
        brandTagline.setGravity(Gravity.CENTER);
        brandTagline.setSingleLine(true);
        brandTagline.setEllipsize(TextUtils.TruncateAt.END);
        brandMark.addView(brandTagline, full());
        connection = toolbarIcon(R.drawable.ic_sim_settings, ui(R.string.ui_settings));
        connection.setOnClickListener(v -> configure());
        refresh = toolbarIcon(R.drawable.ic_sim_refresh, ui(R.string.ui_refresh));
        refresh.setOnClickListener(v -> refreshCatalog());
        LinearLayout connectionRow = new LinearLayout(this); connectionRow.setGravity(Gravity.CENTER_VERTICAL);
        connectionRow.addView(connection, new LinearLayout.LayoutParams(dp(48), dp(48)));
        connectionRow.addView(brandMark, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        connectionRow.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48)));
        connectionRow.setPadding(dp(12), dp(4), dp(12), dp(4));
        connectionRow.setMinimumHeight(dp(76));
        connectionRow.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF112D46, 0xFF17465A}));
        connectionRow.setElevation(dp(4));
        moving = new Button(this);
        moving.setText(ui(R.string.ui_stock_moving));
        moving.setAllCaps(false);
        moving.setOnClickListener(v -> openMovingPlans());
        refreshProgress = column();
        refreshProgressText = new TextView(this);
        refreshProgressText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        refreshProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        refreshProgressBar.setMax(100);
        refreshProgress.addView(refreshProgressText, full());
        refreshProgress.addView(refreshProgressBar, full());
        refreshProgress.setVisibility(View.GONE);
        TextView categoryLabel = new TextView(this); categoryLabel.setText(ui(R.string.ui_category));
        LinearLayout categoryRow = new LinearLayout(this); categoryRow.setGravity(Gravity.CENTER_VERTICAL);
        categoryRow.addView(categoryLabel, new LinearLayout.LayoutParams(dp(80), dp(48))); categoryLabel.setGravity(Gravity.CENTER_VERTICAL);
        category = new Spinner(this); styleDropdown(this, category); categoryRow.addView(category, new LinearLayout.LayoutParams(0, dp(48), 1));
        editCategory = new Button(this); editCategory.setText("✎"); editCategory.setTextSize(24); editCategory.setAllCaps(false); editCategory.setScaleX(-1f);
        editCategory.setContentDescription("Edit category"); editCategory.setEnabled(false);
        // Category editing opens only with a product selected and no save running.
        editCategory.setOnClickListener(v -> { if (selected == null || saving) return; editingCategory = true; editCategory.setSelected(true); category.setEnabled(true); });
        categoryRow.addView(editCategory, new LinearLayout.LayoutParams(dp(58), dp(48)));
        category.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                // The spinner position can be past the end of the list, so it is ignored then.
                if (pos >= categories.size()) return;
                // Reselecting the current category does nothing.
                String chosen = categories.get(pos); if (chosen.equals(selectedCategory)) return;
                // In category edit mode with a product selected, the choice moves that product to
                // the category and saves it instead of filtering. Selections made while
                // settingValues is set are excluded.
                if (editingCategory && selected != null && !settingValues) {
                    editingCategory = false; editCategory.setSelected(false); selectedCategory = chosen; saveCategory(chosen); return;
                }
                // Otherwise the category acts as a filter: the selection is dropped and the
                // current text is searched again with the current generation, without inline
                // completion.
                selectedCategory = chosen; invalidateSelection();
                String current = product.getText().toString().trim(); if (!current.isEmpty()) search(current, generation, false);
            }
        });
        product = new AutoCompleteTextView(this) {
            // Left empty so the built-in dropdown filtering never runs on the typed text.
            @Override protected void performFiltering(CharSequence text, int keyCode) {}
            // Completion replacements run with settingText set, so the input filter and the text
            // watcher both skip them. The finally clears the flag even if the replacement throws.
            @Override protected void replaceText(CharSequence text) { completionEcho.reset(); settingText = true; try { super.replaceText(text); } finally { settingText = false; } }
            @Override protected void onSelectionChanged(int start, int end) {
                super.onSelectionChanged(start, end);
                // Moving the cursor or selection anywhere but the end of the text drops the
                // pending echo. Moves made during a replacement are exempt.
                if (!settingText && (start != length() || end != length())) completionEcho.reset();
            }
        };
        product.setHint(ui(R.string.ui_enter_product_name)); product.setSingleLine(true); product.setSelectAllOnFocus(true);
        // Input filter for the product field. Text set by code passes untouched. Otherwise the
        // echo guard may drop leading characters of the insert that repeat a pending completion.
        // For example, with 2 consumed, an insert of "abc" keeps only "c". When nothing is
        // consumed it returns null, which keeps the insert as typed.
        product.setThreshold(1); product.setFilters(new InputFilter[] { (source, start, end, dest, dstart, dend) -> {
            if (settingText) return null;
            int consumed = completionEcho.consume(
                    dest.toString(), dstart, dend, source.subSequence(start, end).toString(), SystemClock.uptimeMillis());
            return consumed == 0 ? null : source.subSequence(start + consumed, end);
        } });
        // Touching the field ends any pending completion echo.
        product.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) completionEcho.reset();
            return false;
        });
        // On gaining focus, select all on the next pass, and only if focus is still held. Losing
        // focus clears the echo and, in rename mode, leaves it and auto-saves the mnemonic.
        product.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                product.post(() -> {
                    if (product.hasFocus()) product.selectAll();
                });
            } else {
                completionEcho.reset();
                if (editingProductName) {
                    editingProductName = false;
                    editProductName.setSelected(false);
                    autoSaveIfChanged(product, "mnemonic", false, true);
                }
            }
        });
        styleInput(product); product.setTextSize(20); product.setMinHeight(dp(64));
        TextView productLabel = new TextView(this);
        productLabel.setText(ui(R.string.ui_product_name));
        productLabel.setIncludeFontPadding(false);
        productLabel.setPadding(0, 0, 0, 0);
        LinearLayout productRow = new LinearLayout(this);
        productRow.setGravity(Gravity.CENTER_VERTICAL);
        productRow.addView(product, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        editProductName = new Button(this); editProductName.setText("✎"); editProductName.setTextSize(24); editProductName.setAllCaps(false); editProductName.setScaleX(-1f);
        editProductName.setContentDescription("Edit product name");
        editProductName.setTooltipText("Edit product name");
        editProductName.setEnabled(false);
        // Toggles rename mode. The first press enables and focuses the field with its text
        // selected. A second press saves the mnemonic, drops focus and hides the keyboard.
        editProductName.setOnClickListener(v -> {
            if (selected == null || saving) return;
            if (editingProductName) {
                editingProductName = false;
                editProductName.setSelected(false);
                autoSaveIfChanged(product, "mnemonic", false, true);
                product.clearFocus();
                hideKeyboard(product);
            } else {
                editingProductName = true;
                editProductName.setSelected(true);
                product.setEnabled(true);
                product.requestFocus();
                product.selectAll();
            }
        });
        productRow.addView(editProductName, new LinearLayout.LayoutParams(dp(58), dp(64)));
        LinearLayout productTaxRow = new LinearLayout(this); productTaxRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT); productTaxRow.setPadding(0, 0, 0, 0);
        cartButton = new TextView(this);
        cartButton.setText("🛒");
        cartButton.setTextSize(25);
        cartButton.setTextColor(0xFF087F8C);
        cartButton.setAlpha(1f);
        cartButton.setGravity(Gravity.CENTER);
        cartButton.setIncludeFontPadding(false);
        cartButton.setPadding(0, 0, 0, 0);
        cartButton.setContentDescription("Show cart");
        cartButton.setClickable(true);
        cartButton.setOnClickListener(v -> showCartDialog());
        FrameLayout cartAnchor = new FrameLayout(this);
        cartAnchor.setClipChildren(false);
        cartAnchor.addView(cartButton, new FrameLayout.LayoutParams(dp(36), dp(32)));
        cartBadge = new TextView(this);
        cartBadge.setTextSize(9);
        cartBadge.setTextColor(Color.WHITE);
        cartBadge.setGravity(Gravity.CENTER);
        cartBadge.setBackground(roundBackground(0xFFE53935, 0xFFE53935, 20));
        FrameLayout.LayoutParams badgeLayout = new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.TOP | Gravity.LEFT);
        badgeLayout.topMargin = dp(2); badgeLayout.leftMargin = dp(3);
        cartAnchor.addView(cartBadge, badgeLayout);
        TextView addToCart = new TextView(this);
        addToCart.setText(ui(R.string.ui_add_to_cart));
        addToCart.setTextSize(12);
        addToCart.setTextColor(0xFF087F8C);
        addToCart.setGravity(Gravity.CENTER_VERTICAL);
        addToCart.setIncludeFontPadding(false);
        addToCart.setContentDescription("Add selected product to cart");
        addToCart.setTooltipText("Add selected product to cart");
        addToCart.setPaintFlags(addToCart.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        addToCart.setPadding(0, 0, dp(8), 0);
        addToCart.setOnClickListener(v -> addSelectedProductToCart());
        productTaxRow.addView(addToCart, new LinearLayout.LayoutParams(-2, dp(32)));
        productTaxRow.addView(cartAnchor, new LinearLayout.LayoutParams(dp(36), dp(32)));
        totalNumber = summaryText("QTY: 0", "Total number of products");
        totalNumber.setTextSize(12);
        totalNumber.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        totalNumber.setTypeface(null, android.graphics.Typeface.NORMAL);
        totalNumber.setIncludeFontPadding(false);
        totalNumber.setPadding(0, 0, dp(8), 0);
        totalPrice = summaryText(ui(R.string.ui_total) + ": $0.00", "Total price of products");
        totalPrice.setTextSize(12);
        totalPrice.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        totalPrice.setTypeface(null, android.graphics.Typeface.NORMAL);
        totalPrice.setIncludeFontPadding(false);
        totalPrice.setClickable(false);
        totalPrice.setTextColor(Color.BLACK);
        totalPrice.setPadding(0, 0, dp(8), 0);
        LinearLayout.LayoutParams totalPriceLayout = new LinearLayout.LayoutParams(-2, dp(32));
        totalPriceLayout.leftMargin = dp(12);
        productTaxRow.addView(totalPrice, totalPriceLayout);
        LinearLayout.LayoutParams productTaxLayout = full();
        // The negative margins pull this row 14dp up into the root padding and overlap 4dp of the
        // next row. The root turns off child and padding clipping so the pulled-up part still
        // draws.
        productTaxLayout.topMargin = -dp(14);
        productTaxLayout.bottomMargin = -dp(4);
        root.addView(productTaxRow, productTaxLayout);
        root.addView(productLabel, full());
        root.addView(productRow, full());
        LinearLayout quantities = new LinearLayout(this);
        // Number fields 0 to 2 are for sale, buffer and warehouse, and index 3 is shortage. Price
        // fields 0 and 1 are cost and price.
        for (int i=0;i<3;i++) {
            String lbl = new String[]{ui(R.string.ui_for_sale), ui(R.string.ui_buffer), ui(R.string.ui_warehouse)}[i];
            LinearLayout item = numberField(i, lbl); quantities.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(quantities, full());
        LinearLayout moneyDetails = new LinearLayout(this);
        moneyDetails.addView(numberField(3, ui(R.string.ui_shortage)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        moneyDetails.addView(priceField(0, ui(R.string.ui_cost)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        moneyDetails.addView(priceField(1, ui(R.string.ui_price)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(moneyDetails, full());
        LinearLayout readOnlyValues = new LinearLayout(this); readOnlyValues.setGravity(Gravity.CENTER_VERTICAL);
        weeklySales = summaryText(ui(R.string.ui_weekly_sales) + ": —",
                "Weekly sales, read only");
        priceWithTax = summaryText(ui(R.string.ui_add_tax) + ": —",
                "Price with Tax, read only");
        readOnlyValues.addView(weeklySales, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        readOnlyValues.addView(priceWithTax, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(readOnlyValues, full());
        LinearLayout.LayoutParams categoryLayout = full();
        categoryLayout.topMargin = dp(12);
        root.addView(categoryRow, categoryLayout);
        productPhoto = new ImageView(this);
        productPhoto.setContentDescription("Product photo");
        productPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        GradientDrawable photoFrame = new GradientDrawable();
        photoFrame.setColor(0xFFE8F2F4);
        photoFrame.setStroke(dp(1), 0xFFB7CDD2);
        productPhoto.setBackground(photoFrame);
        productPhoto.setForeground(roundBackground(Color.TRANSPARENT, 0xFF8FAEB5, 0));
        productPhoto.setClickable(true);
        productPhoto.setFocusable(true);
        productPhoto.setOnClickListener(v -> captureProductPhoto());
        LinearLayout.LayoutParams photoLayout = new LinearLayout.LayoutParams(dp(180), dp(120));
        photoLayout.topMargin = dp(16);
        photoLayout.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(productPhoto, photoLayout);
        // The weighted Space takes the leftover height so the status line sits at the bottom.
        // fillViewport on the scroll view supplies that height.
        root.addView(new Space(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        status = new TextView(this); status.setTextSize(14); status.setGravity(Gravity.CENTER_VERTICAL); status.setMinHeight(dp(48)); status.setPadding(0, dp(8), 0, dp(8));
        LinearLayout.LayoutParams statusLayout = full();
        statusLayout.bottomMargin = dp(20);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status, statusLayout);
        // When the scroll view takes a drag, product-field editing ends. Taps and events it does
        // not consume pass without ending it.
        ScrollView rootScroll = new ScrollView(this) {
            @Override public boolean onInterceptTouchEvent(MotionEvent event) {
                boolean consumed = super.onInterceptTouchEvent(event);
                if (consumed && event.getActionMasked() == MotionEvent.ACTION_MOVE)
                    finishProductFieldEditing();
                return consumed;
            }

            @Override public boolean onTouchEvent(MotionEvent event) {
                boolean consumed = super.onTouchEvent(event);
                if (consumed && event.getActionMasked() == MotionEvent.ACTION_MOVE)
                    finishProductFieldEditing();
                return consumed;
            }
        };
        rootScroll.setFillViewport(true); rootScroll.setClipToPadding(false);
        rootScroll.setBackgroundColor(0xFFF0F8FA);
        rootScroll.addView(root); editingPage = rootScroll;
        LinearLayout workspace = column();
        workspace.addView(connectionRow, full());
        pages = new FrameLayout(this); pages.addView(editingPage, new FrameLayout.LayoutParams(-1, -1));
        workspace.addView(pages, new LinearLayout.LayoutParams(-1, 0, 1)); View tabDivider = new View(this); tabDivider.setBackgroundColor(0xFFD9ECEF); workspace.addView(tabDivider, new LinearLayout.LayoutParams(-1, dp(1))); workspace.addView(refreshProgress, full());
        LinearLayout navigation = new LinearLayout(this);
        navigation.setPadding(0, 0, 0, dp(8));
        navigation.setBackgroundColor(Color.WHITE);
        navigation.setElevation(dp(8));
        editingTab = new Button(this);
        editingTab.setText(ui(R.string.ui_product));
        editingTab.setAllCaps(false);
        editingTab.setOnClickListener(v -> showEditingPage(null));
        stocking = new Button(this);
        stocking.setText(ui(R.string.ui_stocking));
        stocking.setAllCaps(false);
        stocking.setOnClickListener(v -> showStockingPage());
        idTab = new ImageButton(this);
        idTab.setImageResource(R.drawable.ic_sim_camera);
        idTab.setScaleType(ImageView.ScaleType.CENTER);
        idTab.setContentDescription("Camera: find product or check ID");
        idTab.setTooltipText("Camera");
        idTab.setOnClickListener(v -> showIdPage(null));
        // All four tabs get equal width through weight 1. Text settings apply only to Buttons,
        // since idTab is an icon.
        View uniqueNavigationTabs[] = {editingTab, moving, stocking, idTab};
        for (int i = 0; i < uniqueNavigationTabs.length; i++) {
            View tabView = uniqueNavigationTabs[i];
            if (tabView instanceof Button) {
                Button labelledTab = (Button) tabView;
                labelledTab.setTextSize(13);
                labelledTab.setMinWidth(0);
                labelledTab.setMinimumWidth(0);
                labelledTab.setMaxLines(2);
            }
            tabView.setPadding(dp(4), dp(4), dp(4), dp(4));
            LinearLayout.LayoutParams tabLayout = new LinearLayout.LayoutParams(0, dp(56), 1);
            tabLayout.setMargins(0, 0, 0, 0);
            navigation.addView(tabView, tabLayout);
        }
        workspace.addView(navigation, full()); setContentView(workspace); updateTabs();
        // The window fills the screen, and ADJUST_RESIZE shrinks the layout above the keyboard.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        enableValues(true);

        product.addTextChangedListener(new TextWatcher() {
            private boolean appended;
            private String previous;
            // The old text is kept so afterTextChanged can ignore edits that leave the text equal.
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previous = s.toString();
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // True only for an insertion that ends at the end of the text, i.e. typing at the
                // end. Only then may the search complete inline. Changes made by code keep the
                // previous value.
                if (!settingText) appended = count > 0 && start + count == s.length();
            }
            @Override public void afterTextChanged(Editable s) {
                // Text set by code and renaming the selected product never start a search.
                if (settingText || editingProductName) return;
                if (s.toString().equals(previous)) return;
                // Records which product the text was changed from before the selection is dropped.
                // It is -1 when the row has no id.
                if (selected != null) editedFromProductId = selected.optInt("id", -1);
                invalidateSelection();
                String query = s.toString().trim();
                if (query.isEmpty()) { message("Type a name, then select a product from the list.", false); return; }
                boolean allowInline = appended;
                // The search is posted, and it runs only if the activity is still open and no list
                // item was picked since then. A pick advances generation.
                int localGeneration = generation;
                pendingSearch = () -> {
                    if (!closed && localGeneration == generation) search(query, localGeneration, allowInline);
                };
                main.post(pendingSearch);
            }
        });
        product.setOnItemClickListener((p, v, i, id) -> {
            ProductCatalog.Product selectedProduct = (ProductCatalog.Product) p.getItemAtPosition(i);
            // Advancing generation voids searches queued under the old value. The queued one is
            // also removed outright.
            generation++;
            if (pendingSearch != null) main.removeCallbacks(pendingSearch);
            // A cached row that cannot be filled shows a message instead of failing the click.
            try { fillProduct(selectedProduct.row()); clearProductSearchFocus(); } catch (Exception e) { message("Invalid cached product. Tap Refresh.", false); }
        });
        message(server.isEmpty()?"Open Settings to enter the POS address.":"Type a name, then select a product from the list.",false);
        product.requestFocus();
        String savedPersonId = getPreferences(MODE_PRIVATE)
                .getString("personId", "").trim();
        // The catalog loads on start only when a server is set and, for a website domain, a person
        // ID is saved.
        boolean loadOnStart = !server.isEmpty()
                && (!isWebsiteDomain(server) || !savedPersonId.isEmpty());
        loadCatalog(loadOnStart);
        // Restores the ID page after recreation if it was showing.
        if (saved != null && saved.getBoolean("showingId")) showIdPage(saved);
        // Without a person ID, settings open on a posted pass after onCreate returns.
        if (getPreferences(MODE_PRIVATE).getString("personId", "").trim().isEmpty()) {
            main.post(this::configure);
        }
    }

}
