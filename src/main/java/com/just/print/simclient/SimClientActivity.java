/*
 * Runs a product editor and sales screen built entirely in code, backed by a per-server JSON
 * product catalog cached in the product_catalogs preferences and kept in step with either a
 * website sync endpoint or a POS server. Typing a name searches the cached catalog; choosing a
 * product fills the quantity, price, category and photo fields, and leaving a changed field queues
 * an AutoSaveRequest that drainAutoSaves starts one at a time. startAutoSave writes the edit into
 * the local catalog first, then the io executor sends and verifies it, and the result comes back
 * to the UI thread through AutoSaveCompletion. Refresh uploads rows newer than the stored sync
 * cursor and merges the reply by numeric barcode, while the cart sells or plans stock and then
 * adjusts the shortage field locally and on the server. The generation counter cancels stale
 * searches, saving blocks overlapping operations, and closed stops posted work after onDestroy.
 */
package com.just.print.simclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.just.print.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single-screen product editor built in code: name search with suggestions, quantity and price
 * fields, category, photo and cart, plus tabs for stocking, moving and a camera ID page.
 *
 * Network calls run one at a time on the single-thread `io` executor. Every result is posted back
 * through `main`, so the cart, the dialog and `saving` are only touched on the UI thread.
 *
 * Product editor that saves either to a website (mobileSync) or to an AikaPos server. Network work
 * runs on io and every UI or catalog update is posted back to main.
 *
 * Tax preferences hold rates in basis points (hundredths of a percent) and fees in cents, so 500
 * means 5.00% and 998 means 9.98%.
 */
public class SimClientActivity extends Activity {
    /**
     * Request codes handed to startActivityForResult. onActivityResult tests them in the order
     * backup, import, photo, and a result with any other code is forwarded to the camera ID page
     * if that page exists.
     */
    private static final int PRODUCT_PHOTO_REQUEST = 2401;
    private static final int PRODUCT_BACKUP_REQUEST = 2402;
    private static final int PRODUCT_IMPORT_REQUEST = 2403;
    /**
     * Static, so it is shared by every instance and outlives any one activity.
     *
     * This list is static, so every instance shares it. All access synchronizes on the list itself
     * because merges can run off the main thread.
     */
    private static final List<String> mergeOverwriteDetails = new ArrayList<>();

    /**
     * Handler on the main looper. Background work reaches the views by posting here, and onDestroy
     * removes every pending callback from it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Background tasks run one at a time in submission order.
     *
     * A single worker thread runs disk and network tasks one at a time, in the order they were
     * submitted.
     *
     * A single-thread executor, so uploads run one at a time in submission order.
     *
     * A single thread, so uploads and verifications run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Catalog of the current server, or null while loadCatalog reads the cache. Loads, refreshes,
     * imports, sales and saves replace it by assigning the catalog they built.
     */
    private ProductCatalog catalog;
    /**
     * Name field that doubles as the search box. search gives it an adapter that already holds
     * only the hits, and picking a hit fills the editor.
     */
    private AutoCompleteTextView product;
    private Spinner category;
    private Button moving;
    private LinearLayout cartContent;
    private TextView cartSummaryView;
    private TextView cartBadge;
    private TextView cartButton;
    /**
     * Cart dialog while it is shown, else null. Its dismiss listener clears this field, which is
     * how showCartDialog tells a rebuild of the rows apart from building a new dialog.
     */
    private AlertDialog cartDialog;
    /**
     * Local inventory dialog, kept so a finished import can close it and open a fresh one with the
     * merged rows.
     */
    private AlertDialog localInventoryDialog;
    /**
     * When true, cart lines are priced at their purchase price and Submit sends a stocking plan
     * instead of a sale; clearing the cart, or a plan that empties it, resets it.
     */
    private boolean cartAsStockingPlan;
    private StockingPlanPage stockingPlan;
    private LocalMovingPlanPage movingPlan;
    /**
     * Views inside pages. The editor exists from onCreate; the other three are built the first
     * time their tab opens, and each show method makes its own page visible and hides the rest.
     */
    private View idPage;
    private View stockingPage;
    private View movingPage;
    private View editingPage;
    private Button editingTab;
    private ImageButton idTab;
    /**
     * At most one of the three is true, and all false means the product editor is shown;
     * updateTabs maps them to tab 3, 2 or 1, and the editor to 0.
     */
    private boolean showingId;
    private boolean showingStocking;
    private boolean showingMoving;
    /**
     * Set when Stock Moving is asked for while edits are queued or in flight; finishAutoSave opens
     * the page once the queue is empty and the last save was verified, or clears the flag with a
     * message.
     */
    private boolean openMovingAfterSave;
    /**
     * Category values in spinner order, so a spinner position indexes this list; the empty value
     * is shown as Uncategorized.
     */
    private List<String> categories = new ArrayList<>();
    /**
     * Category that limits name searches; while it is null, search finds nothing.
     */
    private String selectedCategory;
    private TextView priceWithTax;
    /**
     * Shows the cart's extended total; updateCatalogTotals writes it together with totalNumber,
     * the badge and the dialog summary.
     */
    private TextView totalPrice;
    // ================= UI =================
    private TextView totalNumber;
    private TextView weeklySales;
    /**
     * Last search posted by the name watcher, kept so a selection, a tab change or a newer edit
     * can cancel it with removeCallbacks.
     */
    private Runnable pendingSearch;
    /**
     * Catalog row of the product being edited, or null. Payloads take their expected values from
     * it, and startAutoSave replaces it with the locally updated copy before the sync starts.
     */
    private JSONObject selected;
    /**
     * Status line at the bottom of the editor; message rewrites it and removes any click listener,
     * and messageRetry turns it into a retry button.
     */
    private TextView status;
    private TextView refreshProgressText;
    private ProgressBar refreshProgressBar;
    private LinearLayout refreshProgress;
    /**
     * File the camera activity is told to write; onActivityResult reads it back for
     * PRODUCT_PHOTO_REQUEST.
     */
    private File pendingProductPhoto;
    /**
     * JSON text of a backup waiting for the save-location picker; onActivityResult writes it out
     * and then clears it whatever the outcome.
     */
    private String pendingProductBackup;
    /**
     * Product to reopen after loadCatalog finishes, set by showEditingPage when Stock Moving
     * changed the inventory.
     */
    private Integer requestedProductId;
    private ImageView productPhoto;
    /**
     * Quantity fields in keys order: indexes 0 to 2 are the three stock levels and 3 is the
     * shortage field (monque).
     */
    private final EditText[] quantities = new EditText[4];
    private final TextView[] priceLabels = new TextView[2];
    /**
     * Cost and price fields in priceKeys order; index 1 also accepts a tax-included entry ending
     * in "..".
     */
    private final EditText[] prices = new EditText[2];
    /**
     * One flag per price field. The first blur after a calculated entry only shows the computed
     * amount and sets the flag; the next blur clears it and saves, so a formula is not saved
     * before its result has been shown.
     */
    private final boolean[] calculatedPricePendingSave = new boolean[2];
    /**
     * Row keys of the four quantity fields; singleAutoSavePayload sends all four in each payload,
     * with only the edited one changed.
     */
    private final String[] keys = {"stock1", "stock2", "stock3", "monque"};
    /**
     * Row keys of the two price fields, stored in cents. A row without one of these keys leaves
     * that field disabled (see enableValues).
     */
    private final String[] priceKeys = {"cost", "price"};
    /**
     * Keyed by field key. A second edit of the same key replaces the queued request but keeps its
     * original queue position.
     *
     * Keyed by field key, so a newer request for the same key replaces the older one but keeps its
     * original queue position; entries drain oldest first.
     */
    private final LinkedHashMap<String, AutoSaveRequest> pendingAutoSaves = new LinkedHashMap<>();
    /**
     * Keyed by product id, so a product has at most one line. Insertion order is kept.
     *
     * Keyed by product id. Insertion order keeps the cart lines in the order they were added.
     *
     * Keyed by product id, so adding a product twice reuses one line. Insertion order matters: the
     * stocking-plan checkbox matches cart lines to row labels by position.
     */
    private final LinkedHashMap<Integer, CartLine> cart = new LinkedHashMap<>();
   /**
    * True while code writes the name field, so the text watcher, the input filter and the
    * selection hook treat the change as not typed.
    */
   private boolean settingText;
   /**
    * True while fillProduct writes the fields, so the blur handlers it triggers do not queue
    * saves.
    */
   private boolean settingValues;
   /**
    * True while the name is unlocked for renaming; the text watcher then skips searching, and
    * losing focus or tapping the pencil again queues the rename.
    */
   private boolean editingProductName;
   /**
    * True between tapping the category pencil and the next spinner choice, which is then saved to
    * the product rather than used as a filter.
    */
   private boolean editingCategory;
   private Button editProductName;
   private Button editCategory;
    /**
     * Normalized server address; it is also the key of that server's cached catalog, its pending
     * marker and its sync cursor in preferences.
     */
    private String server;
    private ImageButton connection;
    private ImageButton refresh;
    /**
     * Keyboard visibility from the last window insets on API 30 and later, kept to spot the change
     * from shown to hidden.
     */
    private boolean imeVisible;
    private FrameLayout pages;
    private Button stocking;
    /**
     * Follows one inline completion so the characters typed next that repeat the completed text
     * can be dropped; touching the field, moving the caret away from the end or a new selection
     * resets it.
     */
    private final CompletionEchoGuard completionEcho = new CompletionEchoGuard();
    private IdCheckingPage idChecking;
    /**
     * Request being sent right now; openMovingPlans waits for it, and finishAutoSave clears it.
     */
    private AutoSaveRequest autoSaveInFlight;
    /**
     * Last unverified request and the exact payload it sent, kept so tapping the status line
     * resends the same values.
     */
    private AutoSaveRequest failedAutoSave;
    private JSONObject failedAutoSavePayload;
    /**
     * Set while a save, catalog load, refresh, stocking plan or settings save runs; most actions
     * return early while it is set.
     */
    private boolean saving;
    /** Set while a cart sale is sent, so that a second Submit does not sell the cart again. */
    private boolean cartSubmitting;
    /**
     * Id of the product shown before the name text was changed, cleared when a product is filled.
     * It is passed to ProductAutoSelection.shouldSelect, and search skips inline completion when
     * the only hit is that product.
     */
    private Integer editedFromProductId;

    /**
     * True from the local write in startAutoSave until finishAutoSave; while true, Stock Moving
     * may open and busy does not mark that page busy.
     */
    private boolean optimisticLocalPending;
    /**
     * Bumped whenever a selection changes or pending search work should be dropped; queued
     * searches and report compare their captured value with it and do nothing on a mismatch.
     */
    private int generation;
    /**
     * Volatile, so a write on one thread is visible to the others without locking.
     *
     * Volatile so a change is seen by any thread that reads it.
     *
     * Posted runnables check this and drop their UI work once it is set.
     */
    private volatile boolean closed;

    /**
     * The name and category flags default to false through the shorter constructors.
     *
     * One queued edit of one field of one product. The flags say which kind of field it is, and
     * the shorter constructors default name and category to false.
     */
    static final class AutoSaveRequest {
        final int productId;
        /**
         * The text is read when a payload is built, not when the request is queued, so the latest
         * text of the field is what gets saved.
         */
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

    /**
     * All prices are whole cents, so one line priced 1250 with quantity 3 totals 3750.
     *
     * `unitPriceCents` holds either `salePriceCents` or `purchasePriceCents`, depending on
     * stocking-plan mode. A new line starts at quantity 1.
     *
     * The unit price starts at the sale price and the quantity starts at 1. A null code or
     * category is stored as "".
     */
    private static final class CartLine {
        final int productId;
        final String productCode;
        final String name;
        final String category;
        final int salePriceCents;
        final int purchasePriceCents;
        /**
         * Switched between salePriceCents and purchasePriceCents by the stocking-plan checkbox,
         * and set to the purchase price when a product is added in stocking-plan mode.
         */
        int unitPriceCents;
        int quantity = 1;
        /**
         * With no code or category, the sale and purchase prices both take the same unit price.
         *
         * Uses the same price as both sale and purchase price, with empty code and category.
         *
         * Sale and purchase price are the same here, so switching to stocking-plan mode leaves
         * this line's price unchanged.
         *
         * The short constructors use one amount as both sale and purchase price.
         */
        CartLine(int productId, String name, int unitPriceCents) {
            this(productId, "", name, "", unitPriceCents, unitPriceCents);
        }
        CartLine(int productId, String name, String category, int unitPriceCents) {
            this(productId, "", name, category, unitPriceCents, unitPriceCents);
        }
        /**
         * A null product code or category becomes "" and the code is trimmed. The name is kept as
         * given. The unit price starts at the sale price but can change later, and the quantity
         * starts at 1.
         *
         * A null code becomes "" and the code is trimmed, so lookups by code compare trimmed
         * values. The unit price starts at the sale price but can change later.
         */
        // A null code becomes "", which lets `submitCart` reject lines that have no product
        // code.
        CartLine(int productId, String productCode, String name, String category, int salePriceCents, int purchasePriceCents) {
            this.productId = productId;
            this.productCode = productCode == null ? "" : productCode.trim();
            this.name = name;
            this.category = category == null ? "" : category;
            this.salePriceCents = salePriceCents;
            this.purchasePriceCents = purchasePriceCents;
            this.unitPriceCents = salePriceCents;
        }

        /** Unit price times quantity, capped to int range as the payloads and formatMoneyCents take. */
        int totalCents() { return (int) Math.min(Integer.MAX_VALUE, (long) unitPriceCents * quantity); }
    }

    private String ui(int resId) { return getResources().getString(resId); }

    /**
     * Maps the saved language to a locale: "zh" (the default) to simplified Chinese, "fr" to
     * French, anything else to English. It sets the default locale and the resource configuration,
     * so it runs before any view text is loaded through ui().
     */
    private void applyUiLocale() {
        String language = getPreferences(MODE_PRIVATE).getString("language", "zh");
        Locale locale = "zh".equalsIgnoreCase(language) ? Locale.SIMPLIFIED_CHINESE
                : ("fr".equalsIgnoreCase(language) ? Locale.FRENCH : Locale.ENGLISH);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Runs once: a policy version below 1 sets the eco tax to 2 cents and records version 1,
        // so later starts keep whatever value the user saves.
        if (prefs.getInt("eco_container_policy_version", 0) < 1) {
            prefs.edit()
                    .putInt(PREF_ECO_TAX_CENTS, 2)
                    .putInt("eco_container_policy_version", 1)
                    .apply();
        }
        // Any stored activation code is removed on each start.
        prefs.edit()
                .remove("activation_code")
                .apply();
        applyUiLocale();
        setTitle("DEPQC");
        setFinishOnTouchOutside(false);
        // Normalized the same way the settings dialog saves it, so this address matches the keys
        // used for the cached catalog.
        server = normalizeServerAddress(prefs.getString("server", "https://www.pos-server.example"));
        LinearLayout root = column(); int d = dp(18); root.setPadding(d,d,d,d);
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.setFocusableInTouchMode(true);
        // Tapping empty space ends editing; the touch listener does the same on every press and
        // returns false so the event still reaches click handling.
        root.setOnClickListener(v -> finishProductFieldEditing());
        root.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                finishProductFieldEditing();
            return false;
        });
        // On API 30 and later, a keyboard that goes from shown to hidden takes focus off the
        // focused field, which fires its blur handler and so its save; the full clean-up is posted
        // to run after that.
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                boolean shown = insets.isVisible(WindowInsets.Type.ime());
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
        // The first three characters get their own color; bold italic covers the whole title.
        title.setSpan(new ForegroundColorSpan(0xFF64E5CE), 0, 3, 0);
        title.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, title.length(), 0);
        appTitle.setText(title); appTitle.setTextColor(Color.WHITE);
        appTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        appTitle.setLetterSpacing(0.035f);
        appTitle.setSingleLine(true);
        appTitle.setContentDescription("DEPQC");
        appTitle.setGravity(Gravity.CENTER);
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
        // Top bar: settings icon on the left, title and tagline stretched in the middle, refresh
        // icon on the right.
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
        // Refresh progress block under the pages; refreshCatalog shows it and the final refresh
        // step hides it.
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
        // The mirrored pencil (scaleX -1) starts disabled; fillProduct enables it once a product
        // is selected.
        editCategory = new Button(this); editCategory.setText("✎"); editCategory.setTextSize(24); editCategory.setAllCaps(false); editCategory.setScaleX(-1f);
        editCategory.setContentDescription("Edit category"); editCategory.setEnabled(false);
        // Arms editingCategory so the next spinner choice saves to the selected product instead of
        // changing the search filter; nothing happens with no product or during a save.
        editCategory.setOnClickListener(v -> { if (selected == null || saving) return; editingCategory = true; editCategory.setSelected(true); category.setEnabled(true); });
        categoryRow.addView(editCategory, new LinearLayout.LayoutParams(dp(58), dp(48)));
        category.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                // Positions outside categories are ignored, and reselecting the current value does
                // nothing, which also skips the callback from setSelection with an unchanged
                // value.
                if (pos >= categories.size()) return;
                String chosen = categories.get(pos); if (chosen.equals(selectedCategory)) return;
                // Only a choice made after the pencil, with a product selected and outside
                // fillProduct, is saved.
                if (editingCategory && selected != null && !settingValues) {
                    editingCategory = false; editCategory.setSelected(false); selectedCategory = chosen; saveCategory(chosen); return;
                }
                // Any other choice is a filter change: the selection is dropped and a typed name
                // is searched again in the new category, without inline completion.
                selectedCategory = chosen; invalidateSelection();
                String current = product.getText().toString().trim(); if (!current.isEmpty()) search(current, generation, false);
            }
        });
        // Widget filtering is turned off because search supplies an adapter already filtered;
        // replaceText, used when a dropdown item is picked, runs with settingText set so the pick
        // is not searched again.
        product = new AutoCompleteTextView(this) {
            @Override protected void performFiltering(CharSequence text, int keyCode) {}
            @Override protected void replaceText(CharSequence text) { completionEcho.reset(); settingText = true; try { super.replaceText(text); } finally { settingText = false; } }
            // Moving the caret or selection away from the end of the text, other than by code,
            // ends the completion echo.
            @Override protected void onSelectionChanged(int start, int end) {
                super.onSelectionChanged(start, end);
                if (!settingText && (start != length() || end != length())) completionEcho.reset();
            }
        };
        product.setHint(ui(R.string.ui_enter_product_name)); product.setSingleLine(true); product.setSelectAllOnFocus(true);
        // While code is not writing the text, each edit is passed to completionEcho.consume with
        // the text before the edit, the replaced range and the time; that many leading typed
        // characters are dropped, and 0 keeps the input unchanged.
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
        // Selecting all is posted so it runs after the tap has placed the caret. Losing focus
        // during a rename ends rename mode and queues a save of the name under "mnemonic".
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
        // The pencil toggles rename mode: the first tap unlocks and focuses the name, the second
        // queues the rename, drops focus and hides the keyboard.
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
        // Cart icon; tapping it opens the cart dialog, and the small red badge laid over its
        // corner shows the item count.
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
        // Underlined text link that adds the selected product to the cart.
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
        productTaxRow.addView(addToCart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
        productTaxRow.addView(cartAnchor, new LinearLayout.LayoutParams(dp(36), dp(32)));
        totalNumber = summaryText("QTY: 0", "Total number of products");
        totalNumber.setTextSize(12);
        totalNumber.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        totalNumber.setTypeface(null, Typeface.NORMAL);
        totalNumber.setIncludeFontPadding(false);
        totalNumber.setPadding(0, 0, dp(8), 0);
        totalPrice = summaryText(ui(R.string.ui_total) + ": $0.00", "Total price of products");
        totalPrice.setTextSize(12);
        totalPrice.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        totalPrice.setTypeface(null, Typeface.NORMAL);
        totalPrice.setIncludeFontPadding(false);
        totalPrice.setClickable(false);
        totalPrice.setTextColor(Color.BLACK);
        totalPrice.setPadding(0, 0, dp(8), 0);
        LinearLayout.LayoutParams totalPriceLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        totalPriceLayout.leftMargin = dp(12);
        productTaxRow.addView(totalPrice, totalPriceLayout);
        LinearLayout.LayoutParams productTaxLayout = full();
        // Negative margins pull this row up into the top padding and toward the name label.
        productTaxLayout.topMargin = -dp(14);
        productTaxLayout.bottomMargin = -dp(4);
        root.addView(productTaxRow, productTaxLayout);
        root.addView(productLabel, full());
        root.addView(productRow, full());
        LinearLayout quantities = new LinearLayout(this);
        // Fields 0 to 2 of quantities (stock1 to stock3) go in the first row; field 3 (monque)
        // shares the second row with cost and price.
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
        // Product photo; tapping it opens the camera for the selected product.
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
        // Weighted empty space that pushes the status line to the bottom when the form is shorter
        // than the screen.
        root.addView(new Space(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        status = new TextView(this); status.setTextSize(14); status.setGravity(Gravity.CENTER_VERTICAL); status.setMinHeight(dp(48)); status.setPadding(0, dp(8), 0, dp(8));
        LinearLayout.LayoutParams statusLayout = full();
        statusLayout.bottomMargin = dp(20);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status, statusLayout);
        // When the scroll view takes over a drag (a consumed move event), field editing ends, so
        // scrolling commits the focused value like leaving the field.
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
        // Pages host; the editor is added now and the other pages are added on first use.
        pages = new FrameLayout(this); pages.addView(editingPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        workspace.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); View tabDivider = new View(this); tabDivider.setBackgroundColor(0xFFD9ECEF); workspace.addView(tabDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))); workspace.addView(refreshProgress, full());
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
        // Tab order here matches the tabs array and the 0 to 3 page index in updateTabs.
        View[] navigationTabs = {editingTab, moving, stocking, idTab};
        for (int i = 0; i < navigationTabs.length; i++) {
            View tabView = navigationTabs[i];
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
        // updateTabs first runs here, once the tabs exist; its null check on editingTab makes
        // calls before this point do nothing.
        workspace.addView(navigation, full()); setContentView(workspace); updateTabs();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Value fields start enabled with no product; autoSaveIfChanged ignores them until a
        // product is selected.
        enableValues(true);

        // Decides when typing in the name field starts a search. The old text is kept so an edit
        // that leaves it unchanged is ignored. appended is true only when characters were inserted
        // ending at the last position, and only then may search write an inline completion: typing
        // "b" after "cola" gives start 4, count 1, length 5, so true; a deletion has count 0, so
        // false.
        product.addTextChangedListener(new TextWatcher() {
            private boolean appended;
            private String previous;
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previous = s.toString();
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!settingText) appended = count > 0 && start + count == s.length();
            }
            @Override public void afterTextChanged(Editable s) {
                if (settingText || editingProductName) return;
                if (s.toString().equals(previous)) return;
                // Remembers which product was shown before this edit, for search.
                if (selected != null) editedFromProductId = selected.optInt("id", -1);
                invalidateSelection();
                String query = s.toString().trim();
                if (query.isEmpty()) { message("Type a name, then select a product from the list.", false); return; }
                boolean allowInline = appended;
                // The search is posted instead of run here, and the captured generation lets a
                // selection or a newer edit cancel it before it runs.
                int localGeneration = generation;
                pendingSearch = () -> {
                    if (!closed && localGeneration == generation) search(query, localGeneration, allowInline);
                };
                main.post(pendingSearch);
            }
        });
        // generation is bumped and the queued search removed before filling, so a search still
        // waiting cannot replace the chosen product.
        product.setOnItemClickListener((p, v, i, id) -> {
            ProductCatalog.Product selectedProduct = (ProductCatalog.Product) p.getItemAtPosition(i);
            generation++;
            if (pendingSearch != null) main.removeCallbacks(pendingSearch);
            try { fillProduct(selectedProduct.row()); clearProductSearchFocus(); } catch (Exception e) { message("Invalid cached product. Tap Refresh.", false); }
        });
        // Initial hint depends on whether a server address is saved.
        message(server.isEmpty()?"Open Settings to enter the POS address.":"Type a name, then select a product from the list.",false);
        product.requestFocus();
        String savedPersonId = getPreferences(MODE_PRIVATE)
                .getString("personId", "").trim();
        // Loads the cache and then refreshes only when a server is set and, for a website, a
        // person id is saved; otherwise only the cached catalog is loaded.
        boolean loadOnStart = !server.isEmpty()
                && (!isWebsiteDomain(server) || !savedPersonId.isEmpty());
        loadCatalog(loadOnStart);
        // Reopens the camera page after recreation; showIdPage skips the busy check and the
        // capture when given saved state.
        if (saved != null && saved.getBoolean("showingId")) showIdPage(saved);
        // With no person id, settings open from a posted call, after onCreate has finished
        // building the screen.
        if (getPreferences(MODE_PRIVATE).getString("personId", "").trim().isEmpty()) {
            main.post(this::configure);
        }
    }

	/**
	 * Resets the editor to no product: ends any completion echo, cancels queued searches by
	 * bumping generation, clears selected, blanks the fields and gives the name an empty adapter.
	 * Totals are redrawn because they come from the cart, not the selection.
	 */
	private void invalidateSelection() {
		completionEcho.reset();
		generation++;
		if (pendingSearch != null) main.removeCallbacks(pendingSearch);
		selected = null;
		updateCatalogTotals();
		for (EditText price : prices) price.setText("");
		enableValues(true);
		for (EditText quantity : quantities) quantity.setText("");
		product.dismissDropDown();
		product.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>()));
	}

	/**
	 * Searches the cached catalog in the selected category. When ProductAutoSelection approves the
	 * hits, the first hit is filled at once; otherwise an inline completion may be written and the
	 * dropdown lists every hit. complete says whether completion is allowed.
	 */
	private void search(String query, int generation, boolean complete) {
		if (catalog == null || catalog.size() == 0) { message("No local products. Set the POS address, then tap Refresh.", false); return; }
		// With no category selected the hit list stays empty.
		List<ProductCatalog.Product> found = selectedCategory == null ? new ArrayList<>() : catalog.search(query, selectedCategory);
		// The decision comes from ProductAutoSelection, given the hit count, the first hit's id
		// (-1 when there are none) and the product shown before editing.
		if (ProductAutoSelection.shouldSelect(found.size(), found.isEmpty() ? -1 : found.get(0).id, editedFromProductId)) {
			ProductCatalog.Product match = found.get(0);
			// Bumping generation stops queued searches from replacing this automatic selection.
			this.generation++;
			if (pendingSearch != null) main.removeCallbacks(pendingSearch);
			completionEcho.reset();
			try {
				fillProduct(match.row());
				product.dismissDropDown();
				clearProductSearchFocus();
				message("Product selected automatically: " + match.name, false);
			} catch (Exception error) {
				message("Invalid cached product. Tap Refresh.", false);
			}
			return;
		}
		Editable text = product.getText();
		// No inline completion is written when the only hit is the product that was shown before
		// the edit.
		boolean uniqueCurrentProduct = found.size() == 1 && editedFromProductId != null
				&& found.get(0).id == editedFromProductId;
		// Completion is written only for appended text, while the field has focus, the caret sits
		// at the end with no selection, and the keyboard has no composing span open.
		if (!uniqueCurrentProduct && complete && product.hasFocus()
				&& product.getSelectionStart() == text.length() && product.getSelectionEnd() == text.length()
				&& BaseInputConnection.getComposingSpanStart(text) < 0) {
			String typed = text.toString();
			String completion = ProductCatalog.complete(typed, found);
			if (!completion.equals(typed)) {
				settingText = true;
				try {
					// setText with false skips filtering; settingText keeps the text watcher and
					// input filter out, and arm records the typed text and the completion for the
					// echo guard.
					product.setText(completion, false);
					product.setSelection(completion.length());
					completionEcho.arm(typed, completion, SystemClock.uptimeMillis());
				} finally {
					settingText = false;
				}
			}
		}
		product.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, found));
		if (!found.isEmpty() && product.hasFocus()) product.showDropDown();
		message(found.isEmpty() ? "No matching products in this category." : "Found " + found.size() + " products locally. Select one to continue.", false);
	}

	/**
	 * Rebuilds the category spinner from the catalog. reset, or a selected value no longer
	 * present, switches to the catalog default; a default not in the list falls back to position
	 * 0, and an empty list leaves selectedCategory null.
	 */
	private void updateCategories(boolean reset) {
		categories = catalog == null ? new ArrayList<>() : catalog.categories();
		if (reset || !categories.contains(selectedCategory)) selectedCategory = catalog == null ? null : catalog.defaultCategory();
		List<String> labels = new ArrayList<>();
		for (String value : categories) labels.add(value.isEmpty() ? "Uncategorized" : value);
		/* Bind color to category identity, not to its list row. */
		final List<String> categoryNames = new ArrayList<>(categories);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels) {
			private View style(View view, int position, boolean drop) {
				TextView text = (TextView) view;
				// A color of 0 means no category color: white background, normal weight and, in
				// the dropdown, a wider left indent.
				int color = ProductCatalog.categoryColor(categoryNames.get(position));
				text.setBackgroundColor(color == 0 ? 0xffffffff : color);
				// The two colors listed here get white text; every other color gets near-black
				// text.
				text.setTextColor(color == 0xffdc143c || color == 0xff228b22 ? 0xffffffff : 0xff111111);
				text.setTypeface(null, color == 0 ? Typeface.NORMAL : Typeface.BOLD);
				text.setTextSize(18);
				text.setMinHeight(dp(48));
				text.setGravity(Gravity.CENTER_VERTICAL);
				text.setPadding(dp(drop && color == 0 ? 28 : 12), dp(8), dp(12), dp(8));
				return text;
			}
			@Override public View getView(int position, View view, ViewGroup parent) {
				return style(super.getView(position, view, parent), position, false);
			}
			@Override public View getDropDownView(int position, View view, ViewGroup parent) {
				return style(super.getDropDownView(position, view, parent), position, true);
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		category.setAdapter(adapter);
		if (!categories.isEmpty()) {
			int index = selectedCategory == null ? 0 : categories.indexOf(selectedCategory);
			if (index < 0) index = 0;
			selectedCategory = categories.get(index);
			category.setSelection(index);
		} else selectedCategory = null;
		// The spinner stays disabled during a save or with no categories.
		category.setEnabled(!saving && !categories.isEmpty());
	}

	/**
	 * Sets saving and toggles every control that could start another operation. During an
	 * optimistic local save the Stock Moving page is not told it is busy, so it stays usable.
	 */
	private void busy(boolean value) {
		saving = value;
		if (movingPlan != null) movingPlan.setExternalBusy(value && !optimisticLocalPending);
		product.setEnabled(!value); category.setEnabled(!value && !categories.isEmpty()); connection.setEnabled(!value); refresh.setEnabled(!value);
		moving.setEnabled(!value);
		updateTabs(); enableValues(!value);
	}

	private void loadCatalog() { loadCatalog(false); }

	/**
	 * Clears the selection and catalog, then reads this server's cached JSON on io. A read or
	 * parse failure leaves the catalog null with a warning. Back on the UI thread the result is
	 * installed, categories reset, and either a refresh starts or requestedProductId is opened.
	 */
	private void loadCatalog(boolean refreshAfterLoad) {
		invalidateSelection();
		catalog = null;
		busy(true);
		message("Loading local products…", false);
		// The address is captured so the read uses the server current at the call, even if the
		// setting changes before io runs it.
		String base = server;
		io.execute(() -> {
			ProductCatalog loaded = null; String text = "Local data needs verification. Tap Refresh before editing.";
			try {
				SharedPreferences preferences = getSharedPreferences("product_catalogs", MODE_PRIVATE);
				// A pending marker means a save wrote its recovery flag and did not reach a later
				// cache write.
				boolean pending = preferences.getBoolean("pending:" + base, false);
				String json = preferences.getString(base, "[]");
				loaded = new ProductCatalog(new JSONArray(json));
				text = loaded.size() + " products loaded locally. " + (pending ? "A previous update was not confirmed; use Refresh or Force Upload to recover." : "Tap Refresh to download the latest data.");
			} catch (Exception error) { }
			ProductCatalog result = loaded; String message = text;
			main.post(() -> {
				if (closed) return;
				catalog = result; updateCatalogTotals(); updateCategories(true); busy(false); message(message, false);
				if (refreshAfterLoad && !base.isEmpty()) refreshCatalog();
				else {
					Integer requested = requestedProductId;
					if (requested != null) { requestedProductId = null; selectProductById(requested); }
				}
			});
		});
	}

	/**
	 * Serializes the catalog, rewrites each last_modified with canonicalSyncTimestamp, and stores
	 * it with commit so a failed write becomes an IOException. The same edit removes this server's
	 * pending marker, so a successful write is what ends recovery mode.
	 */
	private void persistCatalog(String base, ProductCatalog loaded) throws Exception {
		JSONArray saved = new JSONArray(loaded.serialize());
		for (int index = 0; index < saved.length(); index++) {
			JSONObject row = saved.getJSONObject(index);
			String stamp = row.optString("last_modified", "").trim();
			if (!stamp.isEmpty()) row.put("last_modified", canonicalSyncTimestamp(stamp));
		}
		if (!getSharedPreferences("product_catalogs", MODE_PRIVATE).edit()
				.putString(base, saved.toString()).remove("pending:" + base)
				.commit()) throw new IOException("Local storage could not be updated");
	}

	/** Drops fractional seconds from UTC timestamps; other values are only trimmed. */
	private static String canonicalSyncTimestamp(String value) {
		if (value == null) return "";
		String stamp = value.trim();
		return stamp.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*Z")
				? stamp.substring(0, 19) + "Z" : stamp;
	}

	/**
	 * Merge key for a row: only an all-digit barcode gives one. "0123" gives "barcode:0123"; "A12"
	 * or a missing code gives "", which keeps the row from merging with any other.
	 */
	private static String productKey(JSONObject row) {
		String barcode = row.optString("code", "").trim();
		if (barcode.matches("[0-9]+")) return "barcode:" + barcode;
		return "";
	}

	/**
	 * Merges by numeric barcode: saved rows go in first, then delta rows, so a delta row with a
	 * known barcode replaces the saved one while keeping its place in the LinkedHashMap. A second
	 * pass dedupes by local_id, else id, again keeping the later row in the earlier row's place;
	 * rows with no numeric id are all kept.
	 */
	private static JSONArray mergeProductDelta(JSONArray current, JSONArray delta) throws Exception {
		LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
		// Clears the shared diagnostics so mergeOverwriteSummary reports only this merge.
		synchronized (mergeOverwriteDetails) { mergeOverwriteDetails.clear(); }
		for (int index = 0; index < current.length(); index++) {
			JSONObject row = current.getJSONObject(index);
			putProductWithoutCollision(merged, productKey(row), row);
		}
		for (int index = 0; index < delta.length(); index++) {
			JSONObject row = delta.getJSONObject(index);
			putProductWithoutCollision(merged, productKey(row), row);
		}
		/* Deduplicate the merged rows by their internal id. */
		JSONArray normalized = new JSONArray(); LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
		for (JSONObject row : merged.values()) {
			String identity = row.optString("local_id", "").trim();
			if (identity.isEmpty()) identity = row.optString("id", "").trim();
			String key = identity.matches("-?[0-9]+") ? "id:" + identity : "row:" + rows.size();
			rows.put(key, row);
		}
		for (JSONObject row : rows.values()) normalized.put(row);
		return normalized;
	}

	/**
	 * The count shown is the size of the stored list, which putProductWithoutCollision caps at 10.
	 */
	private static String mergeOverwriteSummary() {
		synchronized (mergeOverwriteDetails) {
			if (mergeOverwriteDetails.isEmpty()) return "Merge overwrites: 0";
			StringBuilder text = new StringBuilder("Merge overwrites: ").append(mergeOverwriteDetails.size())
					.append(" (first 10):\n");
			for (String detail : mergeOverwriteDetails) text.append("- ").append(detail).append("\n");
			return text.toString().trim();
		}
	}

	/**
	 * The count is the full number of conflicts, but at most the first 10 are listed, and null
	 * entries are skipped.
	 */
	private static String syncConflictSummary(JSONObject response) {
		JSONArray conflicts = response.optJSONArray("conflicts");
		if (conflicts == null || conflicts.length() == 0) return "Time conflicts: 0";
		StringBuilder text = new StringBuilder("Time conflicts: ").append(conflicts.length()).append(" (first 10):\n");
		for (int index = 0; index < conflicts.length() && index < 10; index++) {
			JSONObject conflict = conflicts.optJSONObject(index);
			if (conflict == null) continue;
			text.append("- ").append(conflict.optString("comparison", "unknown"))
					.append("; client=").append(conflict.optString("client_last_modified", "<empty>"))
					.append("; server=").append(conflict.optString("server_last_modified", "<empty>"))
					.append("; barcode=").append(conflict.optString("code", "<empty>")).append("\n");
		}
		return text.toString().trim();
	}

	/**
	 * One line for a barcode replacement: local_id falls back to id and subject to mnemonic, for
	 * both the old and the new row.
	 */
	private static String productDiagnostic(String key, JSONObject old,
			JSONObject replacement) {
		return "key=" + key + "; old{barcode=" + old.optString("code", "")
				+ ", local_id=" + old.optString("local_id", old.optString("id", ""))
				+ ", subject=" + old.optString("subject", old.optString("mnemonic", ""))
				+ ", last_modified=" + old.optString("last_modified", "")
				+ "} -> new{barcode=" + replacement.optString("code", "")
				+ ", local_id=" + replacement.optString("local_id", replacement.optString("id", ""))
				+ ", subject=" + replacement.optString("subject", replacement.optString("mnemonic", ""))
				+ ", last_modified=" + replacement.optString("last_modified", "") + "}";
	}

	/**
	 * A row with an empty key goes under "row:<size>", with "#" appended until unused, so keyless
	 * rows never replace each other; a map holding two entries gives "row:2". A repeated key
	 * records a diagnostic (first 10 only) and then the new row replaces the old.
	 */
	private static void putProductWithoutCollision(LinkedHashMap<String, JSONObject> rows,
			String key, JSONObject row) {
		if (key.isEmpty()) {
			String unused = "row:" + rows.size();
			while (rows.containsKey(unused)) unused += "#";
			rows.put(unused, row);
		} else if (!rows.containsKey(key)) {
			rows.put(key, row);
		} else {
			synchronized (mergeOverwriteDetails) {
				if (mergeOverwriteDetails.size() < 10)
					mergeOverwriteDetails.add(productDiagnostic(key, rows.get(key), row));
			}
			rows.put(key, row);
		}
	}

	/**
	 * Checks that the cached JSON still parses before clearing anything, snapshots it, reads the
	 * sync cursor and the activation flag, and hands the upload and merge to RefreshTask on io.
	 */
	private void refreshCatalog() {
		if (saving) return;
		if (server.isEmpty()) { message("Enter the POS address in Settings first.", false); return; }
		/* Verify the saved catalog before clearing the selected product. */
		try {
			String localJson = getSharedPreferences("product_catalogs", MODE_PRIVATE)
					.getString(server, "[]");
			new ProductCatalog(new JSONArray(localJson));
		} catch (Exception error) {
			message("Refresh is blocked because the saved product data could not be verified. Do not overwrite it.",
					true);
			return;
		}
		// Id and code of the open product, used after the refresh to reopen it.
		int keptId = selected == null ? -1 : selected.optInt("id", -1);
		String keptCode = selected == null ? "" : selected.optString("code", "").trim();
		invalidateSelection();
		busy(true);
		refreshProgress.setVisibility(View.VISIBLE);
		showRefreshProgress("Connecting to POS…", -1);
		message("Refreshing products…", false);
		String base = server;
		/* Snapshot the verified cache before the background refresh starts. */
		String initialCatalogJson = getSharedPreferences("product_catalogs",
				MODE_PRIVATE).getString(server, "[]");
		try {
			new ProductCatalog(new JSONArray(initialCatalogJson));
		} catch (Exception error) {
			message("Refresh is blocked because the saved product data could not be verified. Do not overwrite it.",
					true);
			return;
		}
		String watermark = readSyncCursor(base);
		String activationUserId = getPreferences(MODE_PRIVATE)
				.getString("personId", "");
		// Flag set by a successful website activation; while it is set, the refresh requests a
		// full activation snapshot and uploads no rows.
		String activationSnapshotKey = "activation_snapshot:" + base + ":" + activationUserId;
		boolean completeSnapshotActive = getPreferences(MODE_PRIVATE)
				.getBoolean(activationSnapshotKey, false);
		io.execute(new RefreshTask(this, activationUserId, initialCatalogJson,
				completeSnapshotActive, watermark, base, activationSnapshotKey, keptId, keptCode));
	}

    /**
     * Builds the payload for one request, then folds in each other queued request for the same
     * product whose field still differs from selected, so one POST carries every pending edit of
     * that product. A name request copies both mnemonic and subject.
     */
    private JSONObject autoSavePayload(AutoSaveRequest request) throws Exception {
        JSONObject payload = singleAutoSavePayload(request);
        JSONObject values = payload.getJSONObject("values");
        JSONObject expected = payload.getJSONObject("expected");
        for (AutoSaveRequest pending : pendingAutoSaves.values()) {
            if (pending.productId != request.productId) continue;
            if (!ProductFieldChange.changed(selected, pending.key,
                    pending.field.getText().toString(), pending.price, pending.name)) continue;
            JSONObject part = singleAutoSavePayload(pending);
            for (String key : pending.name ? new String[] {"mnemonic", "subject"} : new String[] {pending.key}) {
                values.put(key, part.getJSONObject("values").get(key));
                expected.put(key, part.getJSONObject("expected").get(key));
            }
        }
        return payload;
    }

    /**
     * values start as the selected row's four quantities, with the edited one replaced by the
     * parsed number; expected holds the selected row's values the edit was based on. Price, name
     * and category requests add their own keys to both.
     */
    private JSONObject singleAutoSavePayload(AutoSaveRequest request) throws Exception {
        JSONObject payload = new JSONObject().put("productId", request.productId);
        JSONObject values = new JSONObject();
        JSONObject expected = new JSONObject();
        String edited = request.field.getText().toString().trim();
        for (String key : keys) {
            int value = selected.getInt(key);
            if (!request.price && request.key.equals(key)) {
                // Only an optional minus and digits pass. A number too large for int fails
                // parsing, and Integer.MIN_VALUE (-2147483648) is refused though it parses.
                if (!edited.matches("-?[0-9]+")) throw new IllegalArgumentException("Enter a whole number");
                try { value = Integer.parseInt(edited); }
                catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Quantity is out of range");
                }
                if (value == Integer.MIN_VALUE) throw new IllegalArgumentException("Quantity is out of range");
            }
            values.put(key, value);
            expected.put(key, selected.getInt(key));
        }
        // Price fields are disabled when the row lacks the key, so for a request made from the
        // form get finds it here.
        if (request.price) {
            values.put(request.key, ProductCatalog.moneyCents(edited));
            expected.put(request.key, selected.get(request.key));
        }
        if (request.name) {
            // An empty name is refused; mnemonic and subject both receive the same text.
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

    /**
     * Current UTC time to the second, in the same form canonicalSyncTimestamp produces, so string
     * comparisons with stored stamps order correctly.
     */
    private static String localModifiedNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // Returns a timestamp strictly later than both the previous value and the stored sync cursor.
    private String saleModifiedAfter(String base, String previous) {
        Instant floor = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        for (String candidate : new String[] {previous, readSyncCursor(base)}) {
            try {
                // A value that does not parse as an Instant is skipped. If the cursor is two
                // seconds ahead of now, the result is the cursor plus one second.
                Instant old = Instant.parse(candidate);
                if (!floor.isAfter(old)) floor = old.plusSeconds(1);
            } catch (Exception ignored) {}
        }
        return floor.toString();
    }

    /**
     * Sync cursor stored for this server, or "" when the stored value does not look like an ISO
     * UTC stamp.
     */
    private String readSyncCursor(String base) {
        String value = getPreferences(MODE_PRIVATE).getString("product_cursor:" + base, "");
        value = value == null ? "" : value.trim();
        return value.matches("\\d{4}-\\d{2}-\\d{2}T.*Z") ? value : "";
    }

    /**
     * Copy of the catalog with local_modified removed from every row.
     */
    private static ProductCatalog clearLocalModified(ProductCatalog source) throws Exception {
        JSONArray rows = new JSONArray(source.serialize());
        for (int i = 0; i < rows.length(); i++) rows.getJSONObject(i).remove("local_modified");
        return new ProductCatalog(rows);
    }

    /**
     * Refresh body: uploads rows newer than the cursor, checks the reply, merges the returned rows
     * into the sent snapshot (or takes them whole for an activation snapshot), validates,
     * persists, advances the cursor and posts the new catalog with a report. Each UI change is
     * posted to main. Any exception keeps the current catalog and shows the recovery dialog.
     */
    void applyRefreshResponse(String user, String saved, boolean snapshot,
                              String before, String base, String snapshotKey,
                              int exactId, String exactCode) {
        ProductCatalog next = null;
        String result;
        try {
            // saved is the cache snapshot refreshCatalog verified; it is both the source of the
            // upload and the base of the merge.
            JSONArray sent = new JSONArray(saved), items = new JSONArray();
            int modified = 0;
            String first = "", latest = "";
            // Stamps are compared as strings, which orders them correctly when both use the same
            // fixed-width UTC form that canonicalSyncTimestamp writes.
            for (int i = 0; i < sent.length(); i++) {
                JSONObject row = sent.getJSONObject(i);
                String full = row.optString("last_modified", "").trim();
                // Only rows modified after the server cursor are uploaded; activation snapshots upload nothing.
                if (snapshot || before.isEmpty() || full.isEmpty() || full.compareTo(before) <= 0) continue;
                modified++;
                if (first.isEmpty() || full.compareTo(first) < 0) first = full;
                if (latest.isEmpty() || full.compareTo(latest) > 0) latest = full;
                JSONObject item = new JSONObject();
                // local_id is sent when present, else id; a non-numeric value makes getLong throw
                // and fails the whole refresh.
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
            // The timestamp diagnosis is posted before the upload, so it appears even if the
            // request fails.
            main.post(new RefreshDiagnosisReport(this, before, sent, modified, first, latest));
            JSONObject request = new JSONObject().put("personId", user)
                    .put("syncTime", before).put("products", items)
                    .put("activationSnapshot", snapshot);
            main.post(() -> { if (!closed) showRefreshProgress(
                    "Uploading " + items.length() + " local products…", 0); });
            JSONObject response = requestSync(base,
                    "/products/mobileSync/products", request, null);
            if (!response.optBoolean("ok", false)) throw new IOException("Server rejected the local product upload");
            // A snapshot request must come back marked as a snapshot, or the catalog is not
            // replaced.
            if (snapshot && !response.optBoolean("activationSnapshot", false)) {
                throw new IOException("Server did not return the requested activation catalog. Previous local data retained.");
            }
            JSONArray returned = response.optJSONArray("products");
            // Counts come from optional arrays in the reply; a missing array counts as 0.
            int uploaded = response.optJSONArray("uploaded") == null ? 0 : response.optJSONArray("uploaded").length();
            int failed = response.optJSONArray("failed") == null ? 0 : response.optJSONArray("failed").length();
            int conflicts = response.optJSONArray("conflicts") == null ? 0 : response.optJSONArray("conflicts").length();
            int returnedCount = returned == null ? 0 : returned.length();
            main.post(() -> { if (!closed) showRefreshProgress("Server resolved upload: accepted " + uploaded
                    + ", conflicts " + conflicts + ", failed " + failed
                    + ", returned " + returnedCount, 65); });
            JSONArray changed = returned == null ? new JSONArray() : returned;
            // An activation snapshot replaces the catalog with the server rows; otherwise server
            // rows merge over the uploaded snapshot by barcode.
            JSONArray incoming = snapshot ? changed : mergeProductDelta(sent, changed);
            main.post(() -> { if (!closed) showRefreshProgress(
                    "Received " + incoming.length() + " products. Validating…", 0); });
            // Progress is posted at every fifth row and at the end: 10 of 40 posts 25%, and an
            // empty list posts 100%.
            ProductCatalog validated = new ProductCatalog(incoming, (done, total) -> {
                if (done == total || done % 5 == 0) {
                    int percent = total == 0 ? 100 : done * 100 / total;
                    main.post(() -> { if (!closed) showRefreshProgress(
                            "Validating products… " + done + "/" + total, percent); });
                }
            });
            main.post(() -> { if (!closed) showRefreshProgress(
                    "Comparison complete. Saving " + validated.size() + " products on this phone…", 100); });
            String backupKey = "before_activation:" + base + ":" + user;
            // Before an activation snapshot replaces a non-empty catalog, the old JSON is saved
            // under a backup key for this server and person.
            if (snapshot && sent.length() > 0 &&
                    !getSharedPreferences("product_catalogs", MODE_PRIVATE).edit()
                            .putString(backupKey, saved).commit()) {
                throw new IOException("Could not back up the previous local catalog");
            }
            // The catalog is written before the cursor moves, so a failed write leaves the old
            // cursor and the next refresh uploads the same rows again.
            persistCatalog(base, validated);
            String cursor = response.optString("nextCursor", "");
            // The cursor is saved with apply here; only the snapshot path below needs a confirmed
            // write.
            if (!cursor.isEmpty()) getPreferences(MODE_PRIVATE).edit().putString("product_cursor:" + base, cursor).apply();
            // For a snapshot the cursor is written again and the activation flag removed in one
            // commit; if that fails the flag stays and the next refresh asks for a snapshot again.
            if (snapshot) {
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
        ProductCatalog replacement = next;
        String messageText = result;
        // Final UI step: installs the new catalog, reopens the kept product, hides the progress
        // and lifts busy; on the moving page a successful refresh reactivates it, elsewhere the
        // name field gets focus.
        main.post(() -> {
            if (closed) return;
            if (replacement != null) {
                catalog = replacement;
                updateCatalogTotals();
                updateCategories(false);
                // The kept product is looked up by id or barcode in the new catalog, so it reopens
                // even if the merge moved or replaced its row.
                JSONObject recovered = findCatalogRow(replacement, exactId, exactCode);
                if (recovered != null) fillProduct(recovered);
            }
            refreshProgress.setVisibility(View.GONE);
            busy(false);
            if (showingMoving && movingPlan != null) { if (replacement != null) movingPlan.activate(); }
            else {
                product.requestFocus();
                product.selectAll();
            }
            message(messageText, true);
        });
    }

    /**
     * Shows how the cached rows split around the cursor; alreadyCounted is the number
     * applyRefreshResponse found newer than it, and the remainder is listed as at or before it.
     */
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

    /**
     * Shows row as the selected product. selected is set before the photo because
     * showLocalProductPhoto reads the barcode from it. The name falls back from mnemonic to
     * subject to code. settingValues stays true throughout so blur handlers do not save, and an
     * exception, such as a missing quantity key for getInt, clears the selection and shows its
     * message.
     */
    private void fillProduct(JSONObject row) {
        settingValues = true;
        try {
            selected = row;
            updateCatalogTotals();
            showLocalProductPhoto(row.optInt("id", -1));
            editingCategory = false;
            if (editCategory != null) { editCategory.setSelected(false); editCategory.setEnabled(true); }
            weeklySales.setText(ui(R.string.ui_weekly_sales) + ": " + weeklySales(row));
            // The price shown here is finalPriceCents: the price plus enabled taxes and the eco
            // and bottle fees.
            priceWithTax.setText(ui(R.string.ui_add_tax) + ": " + formatMoneyCents(finalPriceCents(row)));
            editingProductName = false;
            if (editProductName != null) { editProductName.setSelected(false); editProductName.setEnabled(true); }
            editedFromProductId = null;
            settingText = true;
            String displayName = row.optString("mnemonic", "").trim();
            if (displayName.isEmpty()) displayName = row.optString("subject", "").trim();
            if (displayName.isEmpty()) displayName = row.optString("code", "");
            product.setText(displayName, false);
            settingText = false;
            // getInt throws for a missing or non-numeric quantity, which sends control to the
            // catch below.
            for (int i = 0; i < keys.length; i++) quantities[i].setText(String.valueOf(row.getInt(keys[i])));
            for (int i = 0; i < priceKeys.length; i++) {
                String value = ProductCatalog.money(row, priceKeys[i]);
                // A missing price shows as an empty field; the hint tells a key present without a
                // value ("Not set") from a key absent from the row ("Refresh").
                prices[i].setText(value.equals("—") ? "" : value);
                prices[i].setHint(row.has(priceKeys[i]) ? "Not set" : "Refresh");
            }
            updatePriceLabel();
            enableValues(true);
            message("Changes save when you leave the value fields or move to Product name.", false);
            return;
        } catch (Exception ex) {
            settingText = false;
            invalidateSelection();
            message(ex.getMessage(), false);
        } finally { settingValues = false; }
    }

    /**
     * Builds a colored comparison of server and phone rows and offers keep, upload changed rows,
     * download server data, upload all, or force upload. An item with no server row counts as only
     * on phone, one with no local row as only on server, and one with both as different, and also
     * as a conflict when the server changed it after syncTime.
     */
    private void showSyncReport(String base, JSONObject doc, JSONArray serverRows, JSONArray localRows, List<ProductSyncDiff.Item> diffs, String syncTime) {

        // Raw count of rows in the reply; serverRows is the list actually compared.
        int serverRawCount = doc.optJSONArray("products") == null ? 0 : doc.optJSONArray("products").length();
        int serverCount = serverRows == null ? 0 : serverRows.length();
        int localCount = localRows == null ? 0 : localRows.length();

        int missingOnServer = 0;
        int missingOnLocal = 0;
        int different = 0;
        int conflicts = 0;

        for (ProductSyncDiff.Item item : diffs) {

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
        String syncDisplay =
                (syncTime == null || syncTime.isEmpty()) ? "<none / first synchronization>" : syncTime;

        SpannableStringBuilder report = new SpannableStringBuilder();

        // "Present on both sides" is the server count minus rows only on the server: 50 server
        // rows with 3 missing locally gives 47. "Different records" adds both one-sided counts to
        // the rows that differ.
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

            // The id label prefers the server row's local_id, then its id, and uses the local row
            // when there is no server row.
            String id = server != null
                    ? server.optString("local_id", server.optString("id"))
                    : local.optString("local_id", local.optString("id"));

            report.append("ID ").append(id).append("\n");
            report.append("MATCH KEY: ")
                    .append(ProductSyncDiff.matchKey(local != null ? local : server))
                    .append("\n");

            boolean serverConflict = ProductSyncDiff.serverChangedAfter(item, syncTime);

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

            // The side flagged newer is shown in green.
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
        scroll.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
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
                    // Download replaces the catalog with the server rows, persisting before the
                    // in-memory swap so a failed write leaves both unchanged.
                    try {
                        ProductCatalog accepted = new ProductCatalog(doc.getJSONArray("products"));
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
            dialog.dismiss();

            uploadAllLocalProducts(base, doc);
        });

        // Force upload asks for a second confirmation before closing the report.
        forceUploadAll.setOnClickListener(v -> {
            new AlertDialog.Builder(this)
                    .setTitle("Force upload all local products")
                    .setMessage("This will overwrite the server Product data for the current POS ID. Continue?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Force upload", (dlg, which) -> {
                        dialog.dismiss();
                        forceUploadAllLocalProducts(base, doc);
                    })
                    .show();
        });

        // The hide preference is saved on any dismissal, whichever button closed the dialog.
        dialog.setOnDismissListener(d -> getPreferences(MODE_PRIVATE)
                .edit()
                .putBoolean("hideSyncReport", hideNextTime.isChecked())
                .apply());

        dialog.show();
    }

    /**
     * One numbered line per uploaded item, numbered by array position so skipped null entries
     * leave gaps. The barcode comes from the item, else its data; local_id from the item when it
     * has the key, else from data's local_id or id.
     */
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

            String code = u.optString(
                    "code",
                    row == null ? "" : row.optString("code", "")
            );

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

    /**
     * Shown after a failed refresh. Both upload buttons pass an empty server snapshot, so every
     * row is sent with an empty expected_last_modified.
     */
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
        JSONObject emptyServerResponse = new JSONObject();
        uploadAll.setOnClickListener(v -> {
            dialog.dismiss();
            uploadAllLocalProducts(base, emptyServerResponse);
        });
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
     * True only when each item has exactly one newer side and all point the same way: two
     * local-newer items give true, one of each gives false, an item with both or neither flagged
     * gives false, and an empty list gives false.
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

    /**
     * Expects canAutoResolve to have returned true, so the first item's direction holds for the
     * whole non-empty list.
     */
    private void autoResolveSync(String base, JSONObject doc, List<ProductSyncDiff.Item> diffs) {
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

    /**
     * Uploads only the items that have a local row. expected_last_modified is the server row's
     * stamp, or "" when the server has none. Returned rows merge into the saved catalog by barcode
     * and are persisted, the cursor advances, and the result is shown as a toast.
     */
    private void uploadLocalProducts(String base, List<ProductSyncDiff.Item> diffs) {
        io.execute(() -> {
            try {
                JSONArray products = new JSONArray();

                for (ProductSyncDiff.Item item : diffs) {
                    if (item.local == null) {
                        continue;
                    }

                    JSONObject product = new JSONObject();

                    // local_id is sent only when it is positive.
                    if (item.local.has("local_id")
                            && !item.local.isNull("local_id")
                            && item.local.optLong("local_id") > 0) {
                        product.put("local_id", item.local.optLong("local_id"));
                    }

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
                // Returned rows merge into the saved JSON, not into the in-memory catalog, and the
                // merged result is then installed.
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

                main.post(() -> message(finalMessage, true));

            } catch (Exception e) {
                main.post(() -> message("Upload failed. Local product data was retained. "
                        + e.getMessage(), true));
            }
        });
    }

    /**
     * Returns the first row in catalog order whose id (local_id when id is absent) equals localId,
     * or whose trimmed code equals code. A localId of 0 or less or an empty code disables that
     * test. Both tests run per row, so an earlier code match wins over a later id match.
     */
    private static JSONObject findCatalogRow(ProductCatalog catalog, int localId, String code) {
        if (catalog == null) return null;
        try {
            for (ProductCatalog.Product product : catalog.all()) {
                JSONObject row = product.row();
                // optInt falls back to local_id only when id is missing or not a number.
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

    /**
     * Uploads the whole catalog: the in-memory one, else the saved JSON. expected_last_modified is
     * the snapshot row's stamp matched by positive local_id; other rows send "". force is passed
     * to the server as given, and the status is toasted only when there were no failures or
     * conflicts.
     */
    private void uploadAllLocalProducts(
            String base,
            JSONObject serverSnapshot,
            boolean force
    ) {
        io.execute(() -> {
            try {
                ProductCatalog local = catalog;

                // The in-memory catalog is used when present; the saved copy is read only while it
                // is null.
                if (local == null) {
                    String payload = getSharedPreferences(
                            "product_catalogs",
                            MODE_PRIVATE
                    ).getString(base, "[]");

                    local = new ProductCatalog(
                            new JSONArray(payload)
                    );
                }

                // An empty catalog is refused rather than uploaded.
                if (local.size() == 0) {
                    throw new IOException(
                            "No local products are available to upload"
                    );
                }

                JSONArray localProducts = new JSONArray(
                        local.serialize()
                );

                Map<Long, String> serverModified =
                        new HashMap<>();

                JSONArray serverRows =
                        serverSnapshot.optJSONArray("products");

                if (serverRows != null) {
                    for (int i = 0; i < serverRows.length(); i++) {
                        JSONObject row =
                                serverRows.getJSONObject(i);

                        // Snapshot rows are keyed by local_id, else id, else 0 when neither is
                        // present.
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

                    // Local rows are matched by local_id only; a row with only id sends no
                    // local_id and an empty stamp.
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
     * Report label: mnemonic, else subject, else code, followed by last_modified.
     */
    private static String summary(JSONObject row) {
        if (row == null) return "<missing>";
        String label = row.optString("mnemonic",
                row.optString("subject", row.optString("code", "")));
        return label + " | modified=" + row.optString("last_modified", "");
    }
    /**
     * Shows the image stored for the selected product's barcode, else the file product-<id>.jpg in
     * product-photos (id 42 gives product-42.jpg). The barcode comes from selected, so callers set
     * selected first; localProductId only gates the call and names the file.
     */
    private void showLocalProductPhoto(int localProductId) {
        if (productPhoto == null) {
            return;
        }

        // Always remove the previous selected product's image first.
        productPhoto.setImageDrawable(null);
        productPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // With no positive id the view is left empty.
        if (localProductId <= 0) {
            return;
        }

        JSONObject selectedProduct = this.selected;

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
                productPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    /**
     * Largest cached weekly counter, compared with the sum of the positive movingSales values.
     * weekly_sales_qty 5, lastSevenDaysQty 8 and movingSales {a:3, b:-2, c:4} give cached 8, live
     * 7, result 8.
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
        int products = cart.size();
        long extendedCents = 0L;

        for (CartLine line : cart.values()) {
            quantity += line.quantity;
            extendedCents += (long) line.unitPriceCents * line.quantity;
        }

        totalNumber.setText("QTY: " + quantity);
        totalPrice.setText(ui(R.string.ui_total) + ": " + formatMoneyCents((int) Math.min(Integer.MAX_VALUE, extendedCents)));

        if (cartSummaryView != null) {
            cartSummaryView.setText(formatCartSummary(products, quantity, extendedCents));
        }
        if (cartBadge != null) {
            // The badge shows the item count, not the number of lines.
            cartBadge.setText(String.valueOf(quantity));
            cartBadge.setVisibility(quantity > 0 ? View.VISIBLE : View.GONE);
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
            total += (long) line.unitPriceCents * line.quantity;
        }
        return total;
    }

    /**
     * Summary as (lines / items / total): the cart above gives "(2 / 3 / $6.00)".
     */
    private String formatCartSummary(int products, int items, long totalCents) {
        return "(" + products + " / " + items + " / " + formatMoneyCents(
                (int) Math.min(Integer.MAX_VALUE, totalCents)) + ")";
    }

    /**
     * A new line takes the code (or barcode), mnemonic, category, the sale price from
     * finalPriceCents with taxes and fees, and the cost as purchase price, or the sale price when
     * there is no cost. Adding a product already in the cart raises its quantity by one; the first
     * add leaves it at 1.
     */
    private void addSelectedProductToCart() {
        if (selected == null) {
            message("Select a product before adding it to the cart.", false);
            return;
        }
        int productId = selected.optInt("id", -1);
        // Rows without a positive id are not added and no message is shown.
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
        line = cart.get(productId);
        // A stocking plan is priced at purchase cost instead of sale price.
        if (cartAsStockingPlan) {
            line.unitPriceCents = line.purchasePriceCents;
        }
        if (alreadyInCart) {
            line.quantity++;
        }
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
     * Rebuilds the cart rows into the reused cartContent. If the dialog is already showing, only
     * the rows are rebuilt and the method returns before the new footer is attached; otherwise
     * content is detached from any old parent and a new dialog is built around it.
     */
    private void showCartDialog() {
        LinearLayout content = cartContent;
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
                text.setText(line.name + "  " + formatMoneyCents(line.totalCents()));
                text.setTextSize(15);
                text.setMaxLines(2);
                row.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
                    // Minus stops at 0; a line at 0 stays until a submission removes it, and the
                    // rows are rebuilt to show the change.
                    line.quantity = Math.max(0, line.quantity - 1);
                    updateCatalogTotals();
                    showCartDialog();
                });
                LinearLayout.LayoutParams minusParams = new LinearLayout.LayoutParams(dp(44), dp(28));
                minusParams.rightMargin = dp(14);
                quantityControls.addView(minus, minusParams);
                EditText quantity = new EditText(this);
                quantity.setSingleLine(true);
                CalculationInput.configure(quantity);
                // CalculationInput lets the quantity be typed as an expression, evaluated on blur.
                quantity.setText(String.valueOf(line.quantity));
                quantity.setSelectAllOnFocus(true);
                quantity.setGravity(Gravity.CENTER);
                quantity.setOnClickListener(v -> quantity.post(() -> {
                    if (quantity.hasFocus()) {
                        quantity.selectAll();
                    }
                }));
                // On blur the quantity expression is evaluated; invalid or negative input puts
                // back the previous quantity, and the line text and totals are refreshed.
                quantity.setOnFocusChangeListener((v, focused) -> {
                    if (!focused) {
                        try {
                            line.quantity = quantityExpression(quantity.getText().toString().trim());
                        } catch (Exception ignored) {
                            quantity.setText(String.valueOf(line.quantity));
                        }
                        quantity.setText(String.valueOf(line.quantity));
                        text.setText(line.name + "  " + formatMoneyCents(line.totalCents()));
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
        // Clearing also leaves stocking-plan mode and returns to the editor.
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
        // Switches each line between purchase and sale price.
        stockingPlan.setOnCheckedChangeListener((view, checked) -> {
            cartAsStockingPlan = checked;
            for (int i = 0; i < cart.size(); i++) {
                CartLine line = new ArrayList<>(cart.values()).get(i);
                line.unitPriceCents = checked ? line.purchasePriceCents : line.salePriceCents;
            }
            updateCatalogTotals();
            // + and − may have rebuilt the rows since this box was made: rebuild the rows shown.
            showCartDialog();
        });
        // The stocking-plan mode at tap time picks a plan or a sale.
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

        if (cartDialog != null && cartDialog.isShowing()) {
            return;
        }
        // A view can have only one parent, so the reused content leaves its old scroll view first.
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
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16));
        summaryParams.topMargin = -dp(8);
        titleView.addView(cartSummaryView, summaryParams);

        LinearLayout dialogContent = column();
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);
        scroll.setFillViewport(false);
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialogContent.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dialogContent.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 82% of the screen height; the content minimum leaves room for the title, with 240 dp as
        // the floor.
        int desiredHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.82f);
        dialogContent.setMinimumHeight(Math.max(dp(240), desiredHeight - dp(72)));

        cartDialog = new AlertDialog.Builder(this)
                .setCustomTitle(titleView)
                .setView(dialogContent)
                .create();
        // Clearing the field on dismissal makes the next call build a new dialog.
        cartDialog.setOnDismissListener(dismissed -> cartDialog = null);
        cartDialog.show();
        if (cartDialog.getWindow() != null) {
            cartDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            cartDialog.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(460)), desiredHeight);
        }
    }

    /**
     * Sends lines with a positive quantity as a stocking plan. The running total is capped at
     * Integer.MAX_VALUE, each plan gets a random draftId, and saving plus the disabled buttons
     * block a second submit until StockingPlanSubmission finishes.
     */
    private void createStockingPlanFromCart(CheckBox checkbox, Button submit, Button clear) {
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
                int rowTotal = line.totalCents();
                rows.put(new JSONObject()
                        .put("productId", line.productId)
                        .put("name", line.name)
                        .put("category", line.category)
                        .put("quantity", line.quantity)
                        .put("totalCents", rowTotal));
                quantity += line.quantity;
                total = Math.min(Integer.MAX_VALUE, total + rowTotal);
            }
            // Only lines with a positive quantity are sent, so an all-zero cart is refused here.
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
            saving = true;
            submit.setEnabled(false);
            clear.setEnabled(false);
            checkbox.setEnabled(false);
            updateTabs();
            io.execute(new StockingPlanSubmission(this, payload, submit, clear,
                    checkbox, submittedQuantity, submittedTotal));
        } catch (Exception error) {
            message("Could not create stocking plan: " + error.getMessage(), true);
        }
    }

    /**
     * POSTs the plan to the POS; a billId below 0 counts as failure. On main it re-enables the
     * controls; a failure keeps the cart, and success removes the sent quantities, leaves
     * stocking-plan mode once the cart is empty, and closes the dialog.
     */
    void submitStockingPlanInBackground(final JSONObject payload, final Button submit, final Button clear,
            final CheckBox checkbox, final int submittedQuantity, final long submittedTotal) {
        int billId = -1;
        String failure = null;
        try {
            billId = request(server, "/AikaPos/stockingPlan", payload).optInt("billId", -1);
            // A missing billId reads as -1, so it fails the same way as a negative one.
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
            if (resultMessage != null) {
                message("Stocking plan submission failed: " + resultMessage + ". Cart remains.", true);
                updateTabs();
                return;
            }
            // Lines added while the plan was sent stay, still priced as a plan.
            removeSubmittedLines(payload.optJSONArray("rows"));
            if (cart.isEmpty()) cartAsStockingPlan = false;
            updateCatalogTotals();
            if (cartDialog != null) {
                cartDialog.dismiss();
            }
            message("Stocking plan " + resultBillId + " submitted: "
                    + submittedQuantity + " item(s), total "
                    + formatMoneyCents((int) submittedTotal) + ". Cart cleared.", false);
            updateTabs();
        });
    }

    /**
     * Takes the sent quantities out of the cart, so lines added or raised while the request ran
     * stay for the next submission. Lines left at 0 go, as they were not sent.
     */
    private void removeSubmittedLines(JSONArray sent) {
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject row = sent.optJSONObject(i);
            for (CartLine line : cart.values()) {
                // Plan rows carry productId and sale items carry productCode, so each kind matches
                // by its own key and only the first matching line is reduced. A line of 5 with 3
                // sent keeps 2; a line of 3 with 3 sent is removed.
                if (row.has("productId") ? line.productId == row.optInt("productId")
                        : line.productCode.equals(row.optString("productCode"))) {
                    line.quantity -= row.optInt("quantity");
                    break;
                }
            }
        }
        cart.values().removeIf(line -> line.quantity <= 0);
    }

    /**
     * Evaluates a quantity expression and refuses results below zero.
     */
    private int quantityExpression(String text) {
        int value = ProductCatalog.expressionQuantity(text);
        if (value < 0) {
            throw new IllegalArgumentException("Quantity must be non-negative");
        }
        return value;
    }

    /**
     * Sells the cart. A tap during a submission is refused, an empty cart opens a failure dialog,
     * and a missing server keeps the cart. Lines at zero are left out, a line with no product code
     * stops the sale before anything is sent, and the saleId carries the current time in
     * milliseconds.
     */
    private void submitCart() {
        if (cartSubmitting) {
            message("The cart is already being submitted. Please wait.", false);
            return;
        }
        int quantity = 0;
        long total = 0L;
        for (CartLine line : cart.values()) {
            quantity += line.quantity;
            total += (long) line.unitPriceCents * line.quantity;
        }
        // A quantity of 0 covers both an empty cart and one whose lines are all at 0.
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
        // Total clamped to int because the payload and formatMoneyCents take int.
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
                if (line.productCode.isEmpty()) {
                    throw new IllegalArgumentException("Selected product has no barcode/productCode");
                }
                items.put(new JSONObject()
                        .put("productCode", line.productCode)
                        .put("name", line.name)
                        .put("category", line.category)
                        .put("quantity", line.quantity)
                        .put("unitPrice", line.unitPriceCents)
                        .put("totalCents", line.totalCents())
                        .put("stockField", "stock1"));
            }
            payload.put("items", items);
        } catch (Exception error) {
            message("Cart submission failed: could not prepare the POS order. Cart remains.", true);
            return;
        }
        if (cartDialog != null) {
            cartDialog.dismiss();
        }
        String submitServer = server;
        boolean website = isWebsiteDomain(submitServer);
        message(website ? "Submitting cart to website…" : "Submitting cart to iK POS…", false);
        // Set before the task is queued so a second Submit is refused; both outcomes clear it on
        // main.
        cartSubmitting = true;
        io.execute(new CartSubmission(this, website, payload, submitServer,
                submittedQuantity, submittedTotal));
    }

    /**
     * Sends the sale: the website must answer ok, while the POS path fails by request throwing on
     * a non-200 reply. Success removes the sold quantities and then records the shortage locally
     * and on the server; failure keeps the cart.
     */
    void submitCartInBackground(final boolean website, final JSONObject payload, final String submitServer,
            final int submittedQuantity, final int submittedTotal) {
        try {
            if (website) {
                payload.put("personId", getPreferences(MODE_PRIVATE).getString("personId", ""));
                JSONObject response = requestSync(submitServer, "/products/mobileSync/sales", payload, null);
                if (!response.optBoolean("ok", false)) {
                    throw new IOException("Website did not acknowledge the sale");
                }
            } else {
                request(submitServer, "/AikaPos/sales", payload);
            }
            main.post(() -> {
                cartSubmitting = false;
                removeSubmittedLines(payload.optJSONArray("items"));
                updateCatalogTotals();
                // The sale is already saved and its lines taken out of the cart, so shortage is
                // not recorded against a server the sale was not sent to.
                if (!submitServer.equals(server)) {
                    message("Sale saved and cart cleared, but the server setting changed before shortage could be updated. Reconcile the sale on "
                            + submitServer + ".", true);
                    return;
                }
                try {
                    // Runs on the UI thread after the sold lines have left the cart, so a failure
                    // here cannot bring them back.
                    JSONArray uploads = recordSubmittedSale(submitServer, payload.getJSONArray("items"));
                    String outcome = "Cart submitted successfully to " + (website ? "website" : "iK POS")
                            + ": " + submittedQuantity + " item(s), total "
                            + formatMoneyCents(submittedTotal) + ". Cart cleared; local shortage updated.";
                    message(outcome, false);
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
            main.post(() -> {
                cartSubmitting = false;
                message("Cart submission failed: " + detail(error) + ". Cart remains.", true);
            });
        }
    }

    /**
     * Keeps the status code so callers can branch on it, as the stock-only retry in startAutoSave
     * does.
     *
     * Carries the HTTP status so callers can react to the code, not just the message text.
     */
    static final class RequestException extends IOException {
        final int code;

        RequestException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * For each sold item finds the catalog row by code, applies ShortageSync.afterSale to monque,
     * copies it into stock1_shortage when that key exists, and stamps last_modified after both the
     * old stamp and the cursor. The new catalog is written once after the loop, so a missing
     * product throws before anything is stored. Returns one upload entry per item, in item order,
     * with the old stamp as expected.
     */
    private JSONArray recordSubmittedSale(final String base, JSONArray items) throws Exception {
        if (catalog == null) throw new IOException("Local product catalog is unavailable");
        ProductCatalog next = catalog;
        JSONArray uploads = new JSONArray();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String code = item.getString("productCode").trim();
            JSONObject previous = findCatalogRow(next, -1, code);
            if (previous == null) throw new IOException("Product not found in phone catalog: " + code);
            // Copied through its JSON text so the catalog's own row stays unchanged until the new
            // catalog is built.
            JSONObject product = new JSONObject(previous.toString());
            int sold = item.getInt("quantity");
            // The third argument tells ShortageSync whether the address is a website.
            product.put("monque", ShortageSync.afterSale(product.getInt("monque"), sold, isWebsiteDomain(base)));
            if (product.has("stock1_shortage")) product.put("stock1_shortage", product.getInt("monque"));
            // The new stamp is later than both the old stamp and the sync cursor, so the row
            // counts as modified at the next refresh.
            product.put("last_modified", saleModifiedAfter(base, previous.optString("last_modified", "")));
            next = next.updated(product);
            JSONObject upload = new JSONObject().put("code", code)
                    .put("expected_last_modified", previous.optString("last_modified", ""))
                    .put("data", ShortageSync.forWebsite(product));
            if (product.optLong("local_id", 0L) > 0) upload.put("local_id", product.getLong("local_id"));
            uploads.put(upload);
        }
        persistCatalog(base, next);
        catalog = next;
        updateCatalogTotals();
        if (selected != null) {
            JSONObject refreshed = findCatalogRow(next, selected.optInt("id", -1), selected.optString("code", ""));
            if (refreshed != null) fillProduct(refreshed);
        }
        if (movingPlan != null) movingPlan.invalidateForInventoryChange();
        return uploads;
    }

    /**
     * Sends the shortage rows to the website. The update counts only when the reply is ok, reports
     * as many uploaded rows as were sent, and lists no failures and no conflicts.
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
                // A missing uploaded array, or fewer uploaded rows than sent, counts as not
                // written.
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
     * Per product: reads the POS row, sends its quantities back with monque reduced by the sale
     * and the read values as expected, then reads it again and compares monque. uploads and
     * submitted line up by index because recordSubmittedSale builds one upload per item in order.
     * Verified rows go into the cache only if the server setting is unchanged.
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
                    // The cache update is skipped if the server setting changed while this ran,
                    // since the in-memory catalog may then belong to the new server.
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
     * Wraps the chosen value in a throwaway EditText so a category change goes through the same
     * queue as field edits.
     */
    private void saveCategory(String value) {
        if (selected == null || value.equals(selected.optString("category", ""))) return;
        EditText field = new EditText(this);
        field.setText(value);
        AutoSaveRequest request = new AutoSaveRequest(selected.optInt("id", -1), field,
                "category", false, false, true);
        // Keyed "category", so a newer choice replaces a queued one; the drain is posted so it
        // runs after this callback returns.
        pendingAutoSaves.put("category", request);
        main.post(this::drainAutoSaves);
    }
    /**
     * Saves one edit. It does nothing during another save or when the request is for a product no
     * longer selected. The change is first written into the local catalog and selected with a
     * fresh local stamp, so Stock Moving can use it at once; then controls are locked and
     * AutoSaveTask sends it on io. A retry sends a copy of the payload that failed instead of
     * building a new one.
     */
    private void startAutoSave(AutoSaveRequest pending, JSONObject retryPayload) {
        if (saving || selected == null || selected.optInt("id", -1) != pending.productId) return;
        JSONObject payload;
        // A payload error is shown on the field, focus moves back to it and nothing is sent.
        try {
            payload = retryPayload != null ? new JSONObject(retryPayload.toString()) : autoSavePayload(pending);
        }
        catch (Exception e) { pending.field.setError(e.getMessage()); pending.field.requestFocus(); message(e.getMessage(), false); return; }
        // A retry payload may carry its own expected stamp; otherwise the selected row's
        // last_modified is used.
        String expected = retryPayload != null
                ? retryPayload.optString("expected_server_last_modified", selected.optString("last_modified", "")).trim()
                : selected.optString("last_modified", "").trim();

        // Recorded before the local write so openMovingPlans sees a save in progress; a failed
        // local write clears it again.
        autoSaveInFlight = pending;
        // Apply the change to the local catalog first, before the server confirms it.
        try {
            JSONObject previewProduct = new JSONObject(selected.toString());
            JSONObject previewValues = payload.getJSONObject("values");
            Iterator<String> names = previewValues.keys();
            while (names.hasNext()) {
                String name = names.next();
                previewProduct.put(name, previewValues.get(name));
            }
            // For a website the preview row goes through the same conversion as uploads, so the
            // cache holds the website form.
            if (isWebsiteDomain(server)) {
                previewProduct = ShortageSync.forWebsite(previewProduct);
            }
            // The local stamp marks the row as changed on the phone until a server reply replaces
            // it.
            previewProduct.put("last_modified", localModifiedNow());
            ProductCatalog optimistic = catalog.updated(previewProduct);
            persistCatalog(server, optimistic);
            catalog = optimistic;
            updateCatalogTotals();
            selected = previewProduct;
            if (priceWithTax != null) {
                priceWithTax.setText(ui(R.string.ui_add_tax) + ": "
                        + formatMoneyCents(finalPriceCents(previewProduct)));
            }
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
        // Bumping generation drops any queued search so it cannot replace the product while it
        // saves.
        generation++;
        if (pendingSearch != null) main.removeCallbacks(pendingSearch);
        message("Saving " + pending.field.getContentDescription() + "…", false);
        String base = server;
        // Snapshot of the catalog that now holds the local change; the background merge and cache
        // update start from it.
        ProductCatalog sync = catalog;
        String expectedFinal = expected;
        pending.field.getText().toString().trim();
        boolean website = isWebsiteDomain(base);
        JSONObject sourceProduct;
        try {
            // The background work uses this copy and never reads selected.
            sourceProduct = new JSONObject(selected.toString());
        } catch (Exception e) {
            productSaveBusy(false);
            message("Could not prepare the product for upload: " + detail(e), false);
            return;
        }
        io.execute(new AutoSaveTask(this, base, website, sourceProduct,
                expectedFinal, sync, payload, pending));
    }

    /**
     * Writes the pending marker with commit first; if that fails nothing is sent. Website: a
     * one-row sync POST where refusal, a failed row or a conflict throws; returned rows merge into
     * sync and the cursor advances, then local_modified is stripped and saved. POS: POST, a
     * stock-only retry when ProductSyncCompatibility asks for it, then a read-back check. Since
     * persistCatalog clears the pending marker, only a run that reaches a cache write removes it.
     */
    void autoSaveInBackground(final String base, final boolean website, final JSONObject sourceProduct,
            final String expectedFinal, final ProductCatalog sync, final JSONObject payload,
            final AutoSaveRequest pending) {
        ProductCatalog checkpoint = null;
        JSONObject verified = null;
        String feedback = "Product sync did not complete. Tap Refresh to load the current stock.";
        boolean syncVerified = false;
        try {
            main.post(() -> { if (!closed) message("Preparing local recovery state…", false); });
            // Mark the catalog as pending so an interrupted sync can be recovered.
            SharedPreferences recovery = getSharedPreferences("product_catalogs", MODE_PRIVATE);
            // commit rather than apply, so the marker is confirmed written before anything is
            // sent.
            if (!recovery.edit().putBoolean("pending:" + base, true).commit()) {
                throw new IOException("Unable to save recovery state. Nothing was submitted.");
            }
            if (website) {
                main.post(() -> { if (!closed) message("Saving changes to website…", false); });
                JSONObject product = new JSONObject();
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
                // A refused request or a failed row aborts here.
                if (!response.optBoolean("ok", false) || (failed != null && failed.length() > 0)) {
                    throw new IOException("Website rejected the product update");
                }
                // A conflict means the website kept its newer copy: the change was not saved.
                if (response.optJSONArray("conflicts") != null && response.optJSONArray("conflicts").length() > 0) {
                    throw new IOException("Website kept a newer change to this product");
                }
                JSONArray delta = response.optJSONArray("products");
                if (delta != null) {
                    JSONArray merged = mergeProductDelta(new JSONArray(sync.serialize()), delta);
                    checkpoint = new ProductCatalog(merged);
                    persistCatalog(base, checkpoint);
                    catalog = checkpoint;
                    String nextCursor = response.optString("nextCursor", "");
                    if (!nextCursor.isEmpty()) {
                        String cursorKey = "product_cursor:" + base;
                        getPreferences(MODE_PRIVATE).edit().putString(cursorKey, nextCursor).apply();
                    }
                    verified = sourceProduct;
                } else verified = sourceProduct;
                syncVerified = true;
                // With no returned rows the locally changed catalog is kept as the result.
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
                // Only a rejection that ProductSyncCompatibility recognises leads to the
                // stock-only retry; any other RequestException is rethrown.
                if (!ProductSyncCompatibility.needsStockOnlyRetry(e.code, e.getMessage(), payload)) throw e;
                submitted = ProductSyncCompatibility.stockOnly(payload);
                request(base, "/AikaPos/stockProducts", submitted);
                fallback = true;
            }
            main.post(() -> { if (!closed) message("AikaPos saved the change. Verifying the saved product…", false); });
            JSONObject stored = request(base,
                    "/AikaPos/stockProducts?id=" + payload.getInt("productId"), null).getJSONObject("product");
            // verify gets what was sent and what the POS returned; syncVerified is set only after
            // it returns.
            ProductSyncVerification.verify(submitted, stored);
            syncVerified = true;
            verified = stored;
            boolean compatibilityFallback = fallback;
            // A cache write failure here does not undo the verified POS save; only the feedback
            // changes.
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
        main.post(new AutoSaveCompletion(this, checkpoint, verified,
                syncVerified, pending, payload, feedback, base));
    }

    /**
     * Applies a finished save on the UI thread. The new catalog and product are installed only
     * when both exist. A failed save keeps its request and payload for the retry tap and shows a
     * dialog offering refresh, and in every case the next queued edit is drained. A waiting Stock
     * Moving opens only after a verified save with an empty queue.
     */
    void finishAutoSave(final ProductCatalog nextCatalog, final JSONObject nextProduct,
            final boolean finalVerified, final AutoSaveRequest pending, final JSONObject payload,
            final String finalFeedback, final String finalCompletedBase) {
        if (closed) return;
        if (nextCatalog != null && nextProduct != null) {
            catalog = nextCatalog;
            updateCatalogTotals();
            fillProduct(nextProduct);
            if (movingPlan != null) movingPlan.invalidateForInventoryChange();
        }
        productSaveBusy(false); optimisticLocalPending = false;
        autoSaveInFlight = null;
        if (!finalVerified) { failedAutoSave = pending; failedAutoSavePayload = payload; }
        else { failedAutoSave = null; failedAutoSavePayload = null; }
        // Stock Moving is reactivated only after a verified save that produced a catalog.
        if (showingMoving && movingPlan != null && nextCatalog != null && finalVerified) movingPlan.activate();
        if (finalVerified) {
            message(finalFeedback, false);
        } else {
            messageRetry(finalFeedback + "  Tap here to retry sync.");
        }
        if (!finalVerified) {
            new AlertDialog.Builder(SimClientActivity.this)
                    .setTitle("Sync not confirmed")
                    .setMessage(finalFeedback + "\n\nPOS: " + finalCompletedBase)
                    .setPositiveButton("Refresh", (dialog, which) -> refreshCatalog())
                    .setNegativeButton("Close", null)
                    .show();
        }
        main.post(this::drainAutoSaves);
        if (openMovingAfterSave && pendingAutoSaves.isEmpty() && nextCatalog != null && finalVerified) {
            openMovingAfterSave = false; main.post(this::openMovingPlans);
        } else if (openMovingAfterSave && pendingAutoSaves.isEmpty()) {
            openMovingAfterSave = false;
            message("Product sync did not complete. Stock Moving was not opened; refresh or retry before recalculating.", false);
        }
    }
    /**
     * Exception text, or the class name when the message is null or blank.
     */
    private static String detail(Exception e) { String text = e.getMessage(); return text == null || text.trim().isEmpty() ? e.getClass().getSimpleName() : text; }
    /**
     * Makes the status line a retry button. The stored failure is cleared before the restart, so a
     * second tap cannot send it twice, and the next message call removes the listener.
     */
    private void messageRetry(String text) { message(text, false); status.setTextColor(0xFF087F8C); status.setOnClickListener(v -> { if (failedAutoSave != null && failedAutoSavePayload != null && !saving) { AutoSaveRequest pending = failedAutoSave; JSONObject payload = failedAutoSavePayload; failedAutoSave = null; failedAutoSavePayload = null; startAutoSave(pending, payload); } }); }
    /**
     * Like busy, but Stock Moving stays reachable while a local change is pending, and the
     * category pencil needs a selection and categories.
     */
    private void productSaveBusy(boolean busy) { saving = busy; if (movingPlan != null) movingPlan.setExternalBusy(busy); product.setEnabled(!busy); category.setEnabled(!busy && !categories.isEmpty()); editCategory.setEnabled(!busy && selected != null && !categories.isEmpty()); connection.setEnabled(!busy); refresh.setEnabled(!busy); moving.setEnabled(!busy || optimisticLocalPending); updateTabs(); }
    private static final String PREF_GST_RATE = "tax_gst_basis_points";
    private static final String PREF_QST_RATE = "tax_qst_basis_points";
    private static final String PREF_ECO_TAX_CENTS = "tax_eco_cents";
    private static final String PREF_BOTTLE_FEE_CENTS = "tax_bottle_cents";

    /**
     * Starts at most one queued save. It waits while saving, with no selection, or while a value
     * field other than the name has focus. Entries for another product or whose field now matches
     * selected are dropped, so the queue can empty without any save starting.
     */
    private void drainAutoSaves() {
        if (saving || selected == null || continuingProductEdit()) return;
        Iterator<Map.Entry<String, AutoSaveRequest>> iterator = pendingAutoSaves.entrySet().iterator();
        while (iterator.hasNext()) {
            AutoSaveRequest request = iterator.next().getValue();
            iterator.remove();
            // Each entry is removed before it is checked, so skipped entries do not come back.
            if (request.productId != selected.optInt("id", -1)) continue;
            if (!ProductFieldChange.changed(selected, request.key, request.field.getText().toString(), request.price, request.name)) continue;
            startAutoSave(request);
            return;
        }
    }

    /**
     * A negative percent shows an indeterminate bar and leaves the last value.
     */
    private void showRefreshProgress(String text, int percent) {
        refreshProgressText.setText(text);
        refreshProgressBar.setIndeterminate(percent < 0);
        if (percent >= 0) refreshProgressBar.setProgress(percent);
    }

    private interface DownloadProgress {
        void update(String message, int percent);
    }

    static JSONObject request(String base, String path, JSONObject body) throws Exception {
        return request(base, path, body, null);
    }

    /**
     * One JSON call: POST with a body, GET without. Connecting times out after 5 s; reading after
     * 15 s for GET and 120 s for POST. Redirects are not followed and replies over 64 MiB are
     * refused. A non-JSON body gives RequestException with the httpError text for codes 400 and
     * up, else an IOException with its first 240 characters; JSON with any status but 200 gives
     * RequestException with the server's error field.
     */
    private static JSONObject request(String base, String path, JSONObject body, DownloadProgress progress) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(body == null ? 15000 : 120000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Error statuses read the error stream, which may hold the server's JSON reason.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("HTTP " + code);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int total = connection.getContentLength();
            long lastProgress = SystemClock.elapsedRealtime();
            if (progress != null) progress.update("Downloading products…", total > 0 ? 0 : -1);
            try (InputStream in = stream) {
                byte[] buf = new byte[4096];
                int count;
                while ((count = in.read(buf)) != -1) {
                    // The 64 MiB cap is checked before each write.
                    if (bytes.size() + count > 64 * 1024 * 1024) {
                        throw new IOException("Server response is too large");
                    }
                    bytes.write(buf, 0, count);
                    long now = SystemClock.elapsedRealtime();
                    if (progress != null && now - lastProgress >= 250) {
                        // 512 KB of 2048 KB gives 25%; an unknown length gives -1 and no
                        // percentage in the text.
                        int percent = total > 0 ? (int) Math.min(100, bytes.size() * 100L / total) : -1;
                        // Kilobytes round up, so a single byte reads as 1 KB.
                        progress.update("Downloading products… " + ((bytes.size() + 1023) / 1024) + " KB received" + (percent >= 0 ? " (" + percent + "%)" : ""), percent);
                        lastProgress = now;
                    }
                }
            }
            if (progress != null) progress.update("Reading downloaded products…", -1);
            JSONObject result;
            try {
                result = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                if (code >= 400) {
                    throw new RequestException(code, "HTTP " + code + ": "
                            + httpError(code));
                }
                String raw = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
                if (raw.length() > 240) raw = raw.substring(0, 240);
                throw new IOException("HTTP " + code + ": Server returned non-JSON response: " + raw);
            }
            // 200 is the only success; any other status, including other 2xx codes, raises
            // RequestException.
            if (code != 200) {
                throw new RequestException(code, "HTTP " + code + ": "
                        + result.optString("error", httpError(code)));
            }
            return result;
        } catch (SocketTimeoutException ex) {
            // After a POST a timeout leaves unknown whether the server applied the change, hence
            // the wording.
            throw new IOException(body == null ? "Connection timed out"
                    : "Response timed out. Update status is unconfirmed", ex);
        } finally {
            connection.disconnect();
        }
    }

    private JSONObject requestSync(String base, String path, JSONObject body,
                                   DownloadProgress progress) throws Exception {
        return request(base, path, body, progress);
    }
    /**
     * Shows the rate with three decimals (9.98 becomes "9.980"); on blur the expression is
     * evaluated and rewritten without trailing zeros ("9.980" becomes "9.98"), and a negative or
     * invalid value sets an error and keeps the text.
     */
    private EditText settingsDecimal(String label, double value) {
        EditText input = new EditText(this);
        input.setHint(label + " (%)");
        input.setSingleLine(true);
        input.setText(String.format(Locale.ROOT, "%.3f", value));
        CalculationInput.configure(input);
        input.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                return;
            }
            try {
                BigDecimal result = ProductCatalog.expressionValue(input.getText().toString());
                if (result.signum() < 0) {
                    throw new IllegalArgumentException("Value must be non-negative");
                }
                input.setText(result.stripTrailingZeros().toPlainString());
                input.setError(null);
            } catch (IllegalArgumentException ex) {
                input.setError(ex.getMessage());
            }
        });
        styleInput(input);
        return input;
    }

    /**
     * Shows cents as dollars with two decimals (10 becomes "0.10"); on blur the expression is
     * rewritten without trailing zeros ("0.10" becomes "0.1").
     */
    private EditText settingsMoney(String label, int cents) {
        EditText input = new EditText(this);
        input.setHint(label + " ($ per product)");
        input.setSingleLine(true);
        input.setText(String.format(Locale.ROOT, "%.2f", cents / 100.0));
        CalculationInput.configure(input);
        input.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                return;
            }
            try {
                BigDecimal result = ProductCatalog.expressionValue(input.getText().toString());
                if (result.signum() < 0) {
                    throw new IllegalArgumentException("Value must be non-negative");
                }
                input.setText(result.stripTrailingZeros().toPlainString());
                input.setError(null);
            } catch (IllegalArgumentException ex) {
                input.setError(ex.getMessage());
            }
        });
        styleInput(input);
        return input;
    }

    /**
     * The label takes the remaining width and the input a fixed 64 dp.
     */
    private LinearLayout settingsField(String label, EditText input) {
        LinearLayout field = new LinearLayout(this);
        field.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(this);
        title.setText(label);
        title.setTextColor(0xFF16344B);
        title.setTextSize(13);
        title.setPadding(0, 0, dp(4), 0);
        field.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        input.setMinHeight(dp(44));
        input.setPadding(dp(6), 0, dp(6), 0);
        input.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        field.addView(input, new LinearLayout.LayoutParams(dp(64), dp(44)));
        return field;
    }

    /**
     * Converts a percent from 0 to 100 to basis points: 9.98 gives 998. Out-of-range or invalid
     * input gives the fallback, which the save passes as the default rate, not the stored one.
     */
    private int parseRate(EditText input, int fallback) {
        try {
            double percent = ProductCatalog.expressionValue(input.getText().toString().trim()).doubleValue();
            if (percent < 0 || percent > 100) {
                throw new NumberFormatException();
            }
            return (int) Math.round(percent * 100);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Any parse failure gives the fallback, so an invalid fee keeps the stored one.
     */
    private int parseMoneySetting(EditText input, int fallback) {
        try {
            return ProductCatalog.expressionCents(input.getText().toString().trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Builds the settings dialog. The address field starts hidden and appears after Switch. The
     * activation code shows for a website without a person id, or when a different website address
     * is typed. Tax fields show the stored values and a language choice is offered. Page
     * checkboxes save at once; the rest is saved by ConfigureSaveListener, attached once the
     * dialog is shown.
     */
    private void configure() {
        LinearLayout box = column();
        box.setPadding(dp(20), 0, dp(20), 0);
        EditText address = new EditText(this);
        styleInput(address);
        address.setHint(ui(R.string.ui_server_address));
        address.setSingleLine();
        address.setText(server);
        address.setVisibility(View.GONE);
        selectAllOnFocus(address);
        box.addView(address);

        EditText activationCode = new EditText(this);
        styleInput(activationCode);
        activationCode.setHint(ui(R.string.ui_enter_activation_code));
        activationCode.setSingleLine(true);
        activationCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        selectAllOnFocus(activationCode);
        TextView activationLabel = new TextView(this);
        activationLabel.setText(ui(R.string.ui_activation_code));
        box.addView(activationLabel);
        box.addView(activationCode);
        String savedPersonId = getPreferences(MODE_PRIVATE).getString("personId", "").trim();
        boolean currentWebsite = isWebsiteDomain(server);
        int activationVisibility = currentWebsite && savedPersonId.isEmpty() ? View.VISIBLE : View.GONE;
        activationLabel.setVisibility(activationVisibility);
        activationCode.setVisibility(activationVisibility);

        // A one-element array so the lambdas and the save step can share and change it.
        final boolean[] switchAccountRequested = {false};
        Button switchAccount = new Button(this);
        switchAccount.setText(ui(R.string.ui_switch_server));
        switchAccount.setVisibility(currentWebsite && !savedPersonId.isEmpty() ? View.VISIBLE : View.GONE);
        switchAccount.setOnClickListener(view -> {
            switchAccountRequested[0] = true;
            address.setVisibility(View.VISIBLE);
            activationCode.setText("");
            activationLabel.setVisibility(View.VISIBLE);
            activationCode.setVisibility(View.VISIBLE);
            address.requestFocus();
        });
        box.addView(switchAccount, full());
        address.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                String entered = text == null ? "" : text.toString().trim();
                // Shows the code for a website address other than the saved one, or for any
                // website address when no person id is saved or Switch was tapped.
                boolean newWebsite = isWebsiteDomain(entered)
                        && (server == null || !entered.equalsIgnoreCase(server.trim()));
                boolean show = newWebsite || isWebsiteDomain(entered)
                        && (savedPersonId.isEmpty() || switchAccountRequested[0]);
                activationLabel.setVisibility(show ? View.VISIBLE : View.GONE);
                activationCode.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable text) {}
        });

        TextView taxLabel = new TextView(this);
        taxLabel.setText(ui(R.string.ui_price_calculation_settings));
        LinearLayout.LayoutParams taxLabelParams = full();
        taxLabelParams.topMargin = dp(20);
        box.addView(taxLabel, taxLabelParams);
        // Rates are stored in basis points and shown as percent, so 998 appears as 9.980.
        EditText gstRate = settingsDecimal("GST", settingRate(PREF_GST_RATE, 500) / 100.0);
        EditText qstRate = settingsDecimal("QST", settingRate(PREF_QST_RATE, 998) / 100.0);
        // Eco tax defaults to 2 cents and the bottle fee to 10 cents.
        EditText ecoTax = settingsMoney("Eco Tax", getPreferences(MODE_PRIVATE).getInt(PREF_ECO_TAX_CENTS, 2));
        EditText bottleFee = settingsMoney("Bottle Fee", getPreferences(MODE_PRIVATE).getInt(PREF_BOTTLE_FEE_CENTS, 10));
        LinearLayout taxRow1 = new LinearLayout(this);
        taxRow1.addView(settingsField("GST (%)", gstRate), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        taxRow1.addView(settingsField("QST (%)", qstRate), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout taxRow2 = new LinearLayout(this);
        taxRow2.addView(settingsField("Eco ($/bottle)", ecoTax), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        taxRow2.addView(settingsField("Bottle ($)", bottleFee), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(taxRow1, full());
        LinearLayout.LayoutParams taxRow2Params = full();
        taxRow2Params.topMargin = dp(10);
        box.addView(taxRow2, taxRow2Params);

        TextView languageLabel = new TextView(this);
        languageLabel.setText(ui(R.string.ui_language));
        LinearLayout.LayoutParams languageLabelParams = full();
        languageLabelParams.topMargin = dp(20);
        box.addView(languageLabel, languageLabelParams);
        RadioGroup languages = new RadioGroup(this);
        languages.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton french = new RadioButton(this);
        french.setText("Français");
        french.setTag("fr");
        RadioButton english = new RadioButton(this);
        english.setText("English");
        english.setTag("en");
        RadioButton chinese = new RadioButton(this);
        chinese.setText("中文");
        chinese.setTag("zh");
        languages.addView(french, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        languages.addView(english, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        languages.addView(chinese, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        String language = getPreferences(MODE_PRIVATE).getString("language", "zh");
        String languageBefore = language;
        if ("fr".equals(language)) french.setChecked(true);
        else if ("zh".equals(language)) chinese.setChecked(true);
        else english.setChecked(true);
        box.addView(languages, full());

        Button viewLocal = new Button(this);
        viewLocal.setText(ui(R.string.ui_view_local_inventory));
        styleAccentButton(this,viewLocal);
        viewLocal.setOnClickListener(view -> viewLocalInventory());
        LinearLayout.LayoutParams viewLocalParams = secondaryButtonParams();
        box.addView(viewLocal, viewLocalParams);

        Button downloadImages = new Button(this);
        downloadImages.setText(ui(R.string.ui_download_product_images));
        styleAccentButton(this, downloadImages);
        LinearLayout.LayoutParams downloadImagesParams = secondaryButtonParams();
        box.addView(downloadImages, downloadImagesParams);

        Button forceUpload = new Button(this);
        forceUpload.setText(ui(R.string.ui_force_upload));
        styleAccentButton(this, forceUpload);
        // Starts hidden; its handler asks for confirmation and then force-uploads to the saved
        // server.
        forceUpload.setVisibility(View.GONE);
        forceUpload.setOnClickListener(button -> {
            String uploadTarget = server;
            if (uploadTarget == null || uploadTarget.trim().isEmpty()) {
                message("Save the server address before forcing an upload.", true);
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Force upload all local products")
                    .setMessage("Send the complete local product catalog to the configured server and overwrite matching products. Continue?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Force upload", (dialog, which) -> forceUploadAllLocalProducts(uploadTarget, new JSONObject()))
                    .show();
        });
        LinearLayout.LayoutParams forceUploadParams = secondaryButtonParams();
        box.addView(forceUpload, forceUploadParams);

        final String[] pageKeys = {"page_products", "page_moving", "page_stocking"};
        final int[] pageLabels = {R.string.ui_product, R.string.ui_stock_moving, R.string.ui_stocking};
        LinearLayout pageChoices = new LinearLayout(this);
        pageChoices.setOrientation(LinearLayout.HORIZONTAL);
        pageChoices.setGravity(Gravity.CENTER_VERTICAL);
        for (int index = 0; index < pageKeys.length; index++) {
            final String key = pageKeys[index];
            CheckBox choice = new CheckBox(this);
            choice.setText(ui(pageLabels[index]));
            choice.setTextSize(13);
            choice.setMinWidth(0);
            choice.setMinimumWidth(0);
            choice.setPadding(0, dp(8), dp(2), dp(8));
            // Only the products page is on by default (see pageEnabled); each change is saved at
            // once and applied through applyPageSelection.
            choice.setChecked(pageEnabled(key));
            choice.setOnCheckedChangeListener((button, checked) -> {
                getPreferences(MODE_PRIVATE).edit().putBoolean(key, checked).apply();
                applyPageSelection();
            });
            pageChoices.addView(choice, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        box.addView(pageChoices, full());

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(ui(R.string.ui_connection_settings)).setView(box)
                .setNegativeButton(ui(R.string.ui_cancel), null)
                .setPositiveButton(ui(R.string.ui_save), null)
                .create();
        downloadImages.setOnClickListener(view -> {
            dialog.dismiss();
            if (ProductImageStore.isDownloadActive()) {
                message("Product image download is already in progress. Please wait for it to finish.", false);
                return;
            }
            message("Downloading product images…", false);
            ProductImageStore.downloadInBackground(this, server, error -> {
                if (error == null) {
                    if (!closed) {
                        JSONObject current = selected;
                        if (current != null) showLocalProductPhoto(current.optInt("id", -1));
                    }
                    message("Product image download finished successfully.", true);
                } else {
                    message("Product image download failed.\nReason: " + error.getMessage(), true);
                }
            }, (batch, count, total) -> main.post(() -> message("Product images saved: batch "
                    + (batch + 1) + " (" + count + " images, shared total " + total + ")", false)),
               (batch, completed, total) -> main.post(() -> {
                // Percent of bytes received: 3 MB of 12 MB reads 25%; with no known total, the
                // bytes received are shown instead.
                if (total > 0) {
                    int percent = (int) Math.min(100, completed * 100 / total);
                    message("Downloading product images: batch " + (batch + 1)
                            + " — " + percent + "% (" + formatBytes(completed) + " / " + formatBytes(total) + ")", false);
                } else {
                    message(completed == 0
                            ? "Preparing product images: batch " + (batch + 1) + "…"
                            : "Downloading product images: batch " + (batch + 1)
                            + " — " + formatBytes(completed) + " received", false);
                }
            }));
        });
        // The show listener restyles the buttons and attaches the save handler once the dialog's
        // buttons exist.
        dialog.setOnShowListener(new ConfigureShowListener(this, dialog, address,
                activationLabel, activationCode, switchAccountRequested, viewLocal, gstRate, qstRate,
                ecoTax, bottleFee, languages, languageBefore));
        dialog.show();
    }

    /**
     * Restyles the dialog buttons and rebuilds the button bar as Save, a 20 dp gap, then Cancel.
     */
    void onConfigureShown(final AlertDialog dialog, final EditText address,
            final TextView activationLabel, final EditText activationCode,
            final boolean[] switchAccountRequested, final Button viewLocal, final EditText gstRate,
            final EditText qstRate, final EditText ecoTax, final EditText bottleFee,
            final RadioGroup languages, final String languageBefore, final DialogInterface shown) {
        stylePrimaryButton(this, dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        stylePrimaryButton(this, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFFFFFFFF);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFFFFFFFF);

        LinearLayout buttonBar = (LinearLayout) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
        buttonBar.removeAllViews();
        buttonBar.setGravity(Gravity.CENTER);
        buttonBar.setPadding(0, dp(20), 0, dp(10));

        buttonBar.addView(dialog.getButton(DialogInterface.BUTTON_POSITIVE),
                new ViewGroup.LayoutParams(dp(110), dp(52)));

        Space buttonGap = new Space(this);
        buttonBar.addView(buttonGap, new ViewGroup.LayoutParams(dp(20), dp(1)));

        buttonBar.addView(dialog.getButton(DialogInterface.BUTTON_NEGATIVE),
                new ViewGroup.LayoutParams(dp(110), dp(52)));

        // Replacing the click listener stops the automatic dismiss, so the dialog closes only
        // when finishConnectionSave dismisses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new ConfigureSaveListener(this, address, activationLabel,
                        activationCode, switchAccountRequested, viewLocal, dialog, gstRate, qstRate,
                        ecoTax, bottleFee, languages, languageBefore));
    }

    /**
     * Validates and saves the settings. The normalized address must be http or https with a host
     * and no path, query, fragment or user info. Activation is needed for a website when the
     * server changed, no person id is saved, or Switch was tapped, and then the code is required.
     * Controls are locked and the dialog made non-cancelable while ConnectionSaveTask runs.
     */
    void onConfigureSave(final EditText address, final TextView activationLabel,
            final EditText activationCode, final boolean[] switchAccountRequested,
            final Button viewLocal, final AlertDialog dialog, final EditText gstRate,
            final EditText qstRate, final EditText ecoTax, final EditText bottleFee,
            final RadioGroup languages, final String languageBefore, final View v) {
        String enteredAddress = address.getText().toString().trim();
        boolean website = isWebsiteDomain(enteredAddress);
        String serverAddress = normalizeServerAddress(enteredAddress);
        try {
            // An address that does not parse or breaks any rule sets an error on the address field
            // and keeps the dialog open.
            URL validated = new URL(serverAddress);
            if (!(validated.getProtocol().equals("http") || validated.getProtocol().equals("https"))
                    || validated.getHost().isEmpty()
                    || !validated.getPath().isEmpty() || validated.getQuery() != null
                    || validated.getRef() != null || validated.getUserInfo() != null) throw new Exception();
        } catch (Exception error) {
            address.setError("Enter a server address, e.g. http://192.168.1.20:8880");
            return;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        String oldServer = prefs.getString("server", "").trim();
        // A change counts only when an old address exists and differs ignoring case.
        boolean serverChanged = !oldServer.isEmpty() && !oldServer.equalsIgnoreCase(serverAddress);
        if (serverChanged && website) {
            activationLabel.setVisibility(View.VISIBLE);
            activationCode.setVisibility(View.VISIBLE);
        }
        String activationText = activationCode.getText().toString().trim();
        String existingPersonId = prefs.getString("personId", "").trim();
        boolean activate = website && (serverChanged || existingPersonId.isEmpty() || switchAccountRequested[0]);
        if (activate && activationText.isEmpty()) {
            activationLabel.setVisibility(View.VISIBLE);
            activationCode.setVisibility(View.VISIBLE);
            activationCode.setError("Enter the activation code for this website");
            activationCode.requestFocus();
            return;
        }
        if (activate) {
            activationLabel.setVisibility(View.VISIBLE);
            activationCode.setVisibility(View.VISIBLE);
        }
        String pendingServer = serverAddress;
        String pendingActivationCode = activationText;
        String pendingExistingPersonId = existingPersonId;
        address.setEnabled(false);
        viewLocal.setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Saving…");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        dialog.setCancelable(false);
        busy(true);
        io.execute(new ConnectionSaveTask(this, activate, pendingServer,
                pendingActivationCode, pendingExistingPersonId, prefs, gstRate, qstRate, ecoTax, bottleFee,
                languages, website, address, viewLocal, dialog, activationCode, languageBefore));
    }

    /**
     * Activation runs first, so a rejected code saves nothing and its message is shown on the code
     * field. The outcome is posted to main as ConnectionSaveCompletion.
     */
    void saveConnectionInBackground(final boolean activate, final String pendingServer,
            final String activationText, final String existingPersonId, final SharedPreferences prefs,
            final EditText gstRate, final EditText qstRate, final EditText ecoTax,
            final EditText bottleFee, final RadioGroup languages, final boolean website,
            final EditText address, final Button viewLocal, final AlertDialog dialog,
            final EditText activationCode, final String languageBefore) {
        boolean saved;
        String message = null;
        try {
            String personId = existingPersonId;
            if (activate) personId = validateWebsiteActivation(pendingServer, activationText);

            // Server, tax values and language go in one commit; an out-of-range rate falls back to
            // the default and an invalid fee keeps the stored one. The language is the checked
            // button's tag, or "zh" when none is checked.
            SharedPreferences.Editor editor = prefs.edit().putString("server", pendingServer)
                    .putInt(PREF_GST_RATE, parseRate(gstRate, 500))
                    .putInt(PREF_QST_RATE, parseRate(qstRate, 998))
                    .putInt(PREF_ECO_TAX_CENTS, parseMoneySetting(ecoTax, prefs.getInt(PREF_ECO_TAX_CENTS, 2)))
                    .putInt(PREF_BOTTLE_FEE_CENTS, parseMoneySetting(bottleFee, prefs.getInt(PREF_BOTTLE_FEE_CENTS, 10)))
                    .putString("language", languages.findViewById(languages.getCheckedRadioButtonId())
                            == null ? "zh"
                            : String.valueOf(languages.findViewById(languages.getCheckedRadioButtonId()).getTag()));
            if (website) editor.putString("personId", personId);
            // Marks this server and person for a full activation snapshot; refreshCatalog reads
            // the flag and applyRefreshResponse removes it.
            if (activate) editor.putBoolean("activation_snapshot:" + pendingServer + ":" + personId, true);
            // The activation code is consumed and must not be stored after authentication.
            editor.remove("activation_code");
            // A POS address keeps no person id.
            if (!website) editor.remove("personId").remove("activation_code");
            saved = editor.commit();
        } catch (Exception error) {
            saved = false;
            message = error.getMessage();
        }
        main.post(new ConnectionSaveCompletion(this, saved, address, viewLocal,
                dialog, activationCode, message, pendingServer, prefs, languageBefore, website));
    }

    /**
     * Failure unlocks the dialog and shows the error on the code field. Success adopts the server;
     * a language change recreates the activity. Otherwise the moving and stocking pages, built for
     * the old server, are dropped, the editor is shown and the catalog reloads, refreshing at once
     * for a website.
     */
    void finishConnectionSave(final boolean saved, final EditText address, final Button viewLocal,
            final AlertDialog dialog, final EditText activationCode, final String message,
            final String pendingServer, final SharedPreferences prefs, final String languageBefore,
            final boolean website) {
        if (closed) return;
        busy(false);
        if (!saved) {
            address.setEnabled(true);
            viewLocal.setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(ui(R.string.ui_save));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            dialog.setCancelable(true);
            activationCode.setError(message == null
                    ? "Could not save the connection. Please try again." : message);
            return;
        }

        // The in-memory server changes only after the settings were committed.
        server = pendingServer;
        if (!prefs.getString("language", "zh").equalsIgnoreCase(languageBefore)) {
            dialog.dismiss();
            recreate();
            return;
        }
        if (movingPlan != null) {
            movingPlan.dispose();
            movingPlan = null;
        }
        if (movingPage != null) {
            pages.removeView(movingPage);
            movingPage = null;
        }
        showingMoving = false;
        showingStocking = false;
        showingId = false;
        // The stocking page and its failed plan were built for the previous server too.
        if (stockingPage != null) {
            pages.removeView(stockingPage);
            stockingPage = null;
            stockingPlan = null;
        }
        if (idPage != null) idPage.setVisibility(View.GONE);
        if (idChecking != null) idChecking.deactivate();
        editingPage.setVisibility(View.VISIBLE);
        updateTabs();
        loadCatalog(website);
        dialog.dismiss();
        Toast.makeText(this, website ? "Activation successful. synchronizing data with server" : "Connection saved: " + server, Toast.LENGTH_LONG).show();
        if (!website) {
            product.requestFocus();
            product.selectAll();
        }
    }

    private static boolean isWebsiteDomain(String address) {
        return MovingSyncTarget.website(address);
    }

    /**
     * Addresses that already carry a scheme are kept as typed. IPv4 and localhost addresses use
     * HTTP and default to port 8880; any other host uses HTTPS.
     */
    private static String normalizeServerAddress(String address) {
        String value = address == null ? "" : address.trim().replaceAll("/+$", "");
        if (value.isEmpty()) return "";
        if (value.contains("://")) return value;

        String host = value;
        String port = "";
        int colon = value.lastIndexOf(':');
        if (colon > 0 && value.indexOf(':') == colon && value.substring(colon + 1).matches("\\d+")) {
            port = value.substring(colon);
            host = value.substring(0, colon);
        }
        boolean local = host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || "localhost".equalsIgnoreCase(host);
        if (port.isEmpty() && local) port = ":8880";
        return (local ? "http://" : "https://") + host + port;
    }

    /**
     * Sends the activation code to the website and returns the person ID it resolves to.
     */
    private String validateWebsiteActivation(String liveServer, String activationCode) throws Exception {
        String endpoint = liveServer + (liveServer.endsWith("/") ? "" : "/") + "products/mobileSync/activate";
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

        JSONObject request = new JSONObject().put("licence", activationCode);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }

        int status = connection.getResponseCode();
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = "";
        if (stream != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = stream) {
                byte[] chunk = new byte[1024];
                int n;
                while ((n = input.read(chunk)) != -1) buffer.write(chunk, 0, n);
            }
            body = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
        }
        connection.disconnect();

        if (status != 200) {
            String reason = "";
            try { reason = new JSONObject(body).optString("error", ""); } catch (Exception ignored) {}
            if (!reason.matches("[a-z0-9_]{1,100}")) reason = "";
            throw new IOException("Activation failed (HTTP " + status + ")"
                    + (reason.isEmpty() ? "" : ": " + reason));
        }
        if (body.isEmpty() || body.startsWith("0_") || "0".equals(body)) {
            throw new IOException("Activation rejected by server: " + (body.isEmpty() ? "empty response" : body));
        }
        JSONObject activation;
        try { activation = new JSONObject(body); }
        catch (Exception error) { throw new IOException("Server returned non-JSON activation response: " + body, error); }
        String personId = activation.optString("personId", "");
        // The id must be digits and greater than 0, so "0" or a non-numeric value throws.
        if (!personId.matches("[0-9]+") || Long.parseLong(personId) <= 0) {
            throw new IOException("Server returned an invalid personId");
        }
        return personId;
    }

    /**
     * Opens Stock Moving. With edits queued or in flight and no local change pending, it only sets
     * openMovingAfterSave and drains, so the page opens after the save. The page is built on first
     * use and again after a server change, with a hook that writes the pending marker by commit
     * before anything is submitted.
     */
    private void openMovingPlans() {
        if (!pageEnabled("page_moving")) {
            applyPageSelection();
            return;
        }
        if (!showingMoving && !showingStocking && !showingId) finishProductFieldEditing();
        // The page stays shut during a save that has no local change yet, when already shown, or
        // while the camera or moving page is busy.
        if (saving && !optimisticLocalPending || showingMoving
                || idChecking != null && idChecking.isBusy()
                || movingPlan != null && movingPlan.isBusy()) {
            return;
        }
        // finishAutoSave checks openMovingAfterSave after each save.
        if (!optimisticLocalPending && (autoSaveInFlight != null || !pendingAutoSaves.isEmpty())) {
            openMovingAfterSave = true;
            message("Saving the product changes to AikaPos first… Stock Moving will calculate after sync completes.",
                    false);
            drainAutoSaves();
            return;
        }
        if (server.isEmpty()) {
            configure();
            return;
        }
        product.dismissDropDown();
        generation++;
        if (pendingSearch != null) main.removeCallbacks(pendingSearch);
        hideKeyboard();
        if (movingPlan == null) {
            final String movingServer = server;
            // The recovery hook marks this server's catalog as pending; a failed write throws
            // before Stock Moving sends anything.
            movingPlan = new LocalMovingPlanPage(this, movingServer, () -> {
                if (!getSharedPreferences("product_catalogs", MODE_PRIVATE).edit()
                        .putBoolean("pending:" + movingServer, true).commit())
                    throw new IOException("Unable to save recovery state. Nothing was submitted.");
            }, this::showEditingPage, this::updateTabs);
            movingPage = movingPlan.createView();
            pages.addView(movingPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        showingMoving = true;
        showingStocking = false;
        showingId = false;
        if (idPage != null) idPage.setVisibility(View.GONE);
        if (stockingPage != null) stockingPage.setVisibility(View.GONE);
        if (idChecking != null) idChecking.deactivate();
        editingPage.setVisibility(View.GONE);
        movingPage.setVisibility(View.VISIBLE);
        updateTabs();
        movingPlan.activate();
    }

    /**
     * Opens the stocking page, first asking the moving page to flush its quantity. The page is
     * built once, reading the cached catalog of the current server and submitting plans to the
     * POS, where a billId below 0 is a failure.
     */
    private void showStockingPage() {
        if (!pageEnabled("page_stocking")) {
            applyPageSelection();
            return;
        }
        if (!showingMoving && !showingStocking && !showingId) finishProductFieldEditing();
        if (saving || showingStocking || movingPlan != null && movingPlan.isBusy()
                || idChecking != null && idChecking.isBusy()) return;
        // A false flushQuantity keeps the moving page open.
        if (showingMoving && movingPlan != null && !movingPlan.flushQuantity()) return;
        if (stockingPage == null) {
            stockingPlan = new StockingPlanPage(this, server, () -> {
                String raw = getSharedPreferences("product_catalogs", MODE_PRIVATE)
                        .getString(server, "[]");
                return new JSONArray(raw);
            }, plan -> {
                JSONObject created = request(server, "/AikaPos/stockingPlan", plan);
                if (created.optInt("billId", -1) < 0)
                    throw new IOException("POS did not return a stocking plan ID");
            }, this::showEditingPage);
            stockingPage = stockingPlan.view();
            pages.addView(stockingPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        showingMoving = false;
        showingStocking = true;
        showingId = false;
        if (movingPlan != null) movingPlan.deactivate();
        if (movingPage != null) movingPage.setVisibility(View.GONE);
        if (idPage != null) idPage.setVisibility(View.GONE);
        editingPage.setVisibility(View.GONE);
        stockingPage.setVisibility(View.VISIBLE);
        stockingPlan.activate();
        if (idChecking != null) idChecking.deactivate();
        updateTabs();
    }

    /**
     * Returns to the editor. With no product to focus and the editor already showing, nothing
     * happens. If Stock Moving changed the inventory the catalog reloads and focusProductId opens
     * after the load; otherwise the product opens at once.
     */
    private void showEditingPage(Integer focusProductId) {
        if (!pageEnabled("page_products")) {
            applyPageSelection();
            return;
        }
        if (saving || idChecking != null && idChecking.isBusy()
                || movingPlan != null && movingPlan.isBusy()) return;
        if (!showingMoving && !showingStocking && !showingId && focusProductId == null) return;
        if (movingPlan != null && !movingPlan.flushQuantity()) return;
        showingMoving = false;
        showingStocking = false;
        showingId = false;
        if (idPage != null) idPage.setVisibility(View.GONE);
        if (idChecking != null) idChecking.deactivate();
        if (movingPlan != null) movingPlan.deactivate();
        if (movingPage != null) movingPage.setVisibility(View.GONE);
        if (stockingPage != null) stockingPage.setVisibility(View.GONE);
        editingPage.setVisibility(View.VISIBLE);
        hideKeyboard();
        updateTabs();
        // consumeInventoryChange reports whether Stock Moving changed stock since it was last
        // asked.
        if (movingPlan != null && movingPlan.consumeInventoryChange()) {
            requestedProductId = focusProductId;
            loadCatalog();
        } else if (focusProductId != null) {
            selectProductById(focusProductId);
        }
    }

    /**
     * Opens the camera page. Saved state means a restore: the busy check and the capture are
     * skipped. When the page is already showing, a call without state captures again. The page's
     * product list is built from the catalog each time it asks, with each item flagged by whether
     * it is in the selected category.
     */
    private void showIdPage(Bundle state) {
        if (!showingMoving && !showingStocking && !showingId) finishProductFieldEditing();
        if (state == null && (saving || movingPlan != null && movingPlan.isBusy()
                || idChecking != null && idChecking.isBusy())) return;
        if (showingId) {
            if (state == null) idChecking.capture();
            return;
        }
        if (showingMoving && movingPlan != null && !movingPlan.flushQuantity()) return;
        product.dismissDropDown();
        generation++;
        if (pendingSearch != null) main.removeCallbacks(pendingSearch);
        hideKeyboard();
        if (movingPlan != null) movingPlan.deactivate();
        if (idChecking == null) {
            idChecking = new IdCheckingPage(this, this::updateTabs, () -> {
                List<PhotoProductMatcher.Item> items = new ArrayList<>();
                ProductCatalog currentCatalog = catalog;
                if (currentCatalog != null) for (ProductCatalog.Product p : currentCatalog.all()) {
                    items.add(new PhotoProductMatcher.Item(p.id, p.name, p.category, p.code,
                            ProductCatalog.matchesCategory(selectedCategory, p.category)));
                }
                return items;
            }, this::showEditingPage, this::showEditingSearch);
            idPage = idChecking.createView(state);
            pages.addView(idPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        showingMoving = false;
        showingId = true;
        showingStocking = false;
        editingPage.setVisibility(View.GONE);
        if (movingPage != null) movingPage.setVisibility(View.GONE);
        if (stockingPage != null) stockingPage.setVisibility(View.GONE);
        idPage.setVisibility(View.VISIBLE);
        idChecking.activate();
        updateTabs();
        if (state == null) idChecking.capture();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PRODUCT_BACKUP_REQUEST is the save-location picker opened by startProductBackup; the
        // pending backup text is cleared on every outcome so it cannot be written twice.
        if (requestCode == PRODUCT_BACKUP_REQUEST) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    if (out == null) {
                        throw new IOException("Could not open the selected backup file");
                    }
                    // pendingProductBackup holds the text prepared by startProductBackup.
                    out.write(pendingProductBackup.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    message("Protected product backup saved successfully. Local data was not changed.", false);
                } catch (Exception ex) {
                    message("Product backup failed: " + ex.getMessage(), true);
                } finally {
                    pendingProductBackup = null;
                }
                return;
            }
            message("Product backup cancelled. Local data was not changed.", false);
            pendingProductBackup = null;
            return;
        }
        if (requestCode == PRODUCT_IMPORT_REQUEST) {
            importProductBackup(data, resultCode);
            return;
        }
        if (requestCode == PRODUCT_PHOTO_REQUEST) {
            // PRODUCT_PHOTO_REQUEST is the camera screen; the length check treats an empty output
            // file as no photo even when the result is OK.
            File photo = pendingProductPhoto;
            if (resultCode == RESULT_OK && photo != null && photo.length() > 0L) {
                Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
                if (bitmap == null) {
                    message("The product photo could not be opened.", true);
                    return;
                }
                String saved = "Product photo saved and replaced locally.";
                if (selected != null) {
                    try {
                        File target = ProductImageStore.primaryFile(this, selected.optString("code", ""));
                        // The photo is copied only when the barcode store file is a different file
                        // from the one the camera wrote.
                        if (target != null && !photo.getCanonicalFile().equals(target.getCanonicalFile())) {
                            File parent = target.getParentFile();
                            if (parent != null) {
                                parent.mkdirs();
                            }
                            Files.copy(photo.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        // uploadProductImage returns at once for a null or missing file or an
                        // empty code.
                        uploadProductImage(target, selected.optString("code", ""));
                    } catch (Exception error) {
                        // The captured photo is still shown even if storing or uploading it fails,
                        // and the user is told it was not stored.
                        saved = "The product photo could not be stored: " + detail(error);
                    }
                }
                productPhoto.setImageBitmap(bitmap);
                productPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                message(saved, false);
                return;
            }
            message("No product photo captured.", false);
            return;
        }
        if (idChecking != null) {
            idChecking.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the whole image as Base64 with its modification time. When the server answers that its
     * copy wins, its image replaces the local file and the file takes the server's time when that
     * is positive.
     */
    private void uploadProductImage(File imageFile, String code) {
        if (imageFile == null || !imageFile.isFile() || code == null || code.trim().isEmpty()) {
            return;
        }
        String targetServer = server;
        io.execute(() -> {
            try {
                // The whole file is read into memory and encoded without line breaks.
                String encoded = Base64.encodeToString(Files.readAllBytes(imageFile.toPath()), Base64.NO_WRAP);
                JSONObject body = new JSONObject()
                        .put("code", code.trim())
                        .put("imageBase64", encoded)
                        .put("lastModified", imageFile.lastModified());
                body.put("personId", getPreferences(MODE_PRIVATE).getString("personId", ""));
                JSONObject imageResponse = requestSync(targetServer, "/products/mobileSync/productImage", body, null);
                if (imageResponse.optBoolean("serverWins", false)) {
                    // The server holds a newer photo: replace the local file with it.
                    String serverImage = imageResponse.optString("imageBase64", "");
                    if (!serverImage.isEmpty()) {
                        Files.write(imageFile.toPath(), Base64.decode(serverImage, Base64.DEFAULT));
                        long serverModified = imageResponse.optLong("lastModified", 0L);
                        if (serverModified > 0L) {
                            imageFile.setLastModified(serverModified);
                        }
                    }
                    main.post(() -> message("Server kept the newer product photo; local photo was replaced.", false));
                } else {
                    main.post(() -> message("Product photo uploaded to server.", false));
                }
            } catch (Exception ex) {
                main.post(() -> message("Product photo saved locally, but upload failed: " + ex.getMessage(), true));
            }
        });
    }

    /**
     * Gives the camera a file path: the barcode store file, else product-<id>.jpg in
     * product-photos. The first toast shows before the check, so a refused request shows both
     * toasts.
     */
    private void captureProductPhoto() {
        Toast.makeText(this, "Opening camera\u2026", Toast.LENGTH_SHORT).show();
        if (selected == null || saving) {
            Toast.makeText(this, "Select a product first.", Toast.LENGTH_LONG).show();
            message("Select a product before taking its photo.", false);
            return;
        }
        try {
            File directory = new File(getFilesDir(), "product-photos");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create photo directory");
            }
            File standard = ProductImageStore.primaryFile(this, selected.optString("code", ""));
            pendingProductPhoto = standard != null
                    ? standard
                    : new File(directory, "product-" + selected.getInt("id") + ".jpg");
            Intent intent = new Intent(this, CameraCaptureActivity.class);
            intent.putExtra("outputPath", pendingProductPhoto.getAbsolutePath());
            startActivityForResult(intent, PRODUCT_PHOTO_REQUEST);
        } catch (Exception ex) {
            message("Unable to prepare product photo: " + ex.getMessage(), true);
        }
    }

    /**
     * Puts the listed rows with a format marker, version, server, person id and local creation
     * time into indented JSON, keeps it in pendingProductBackup and asks where to save it.
     */
    private void startProductBackup(List<ProductCatalog.Product> selectedProducts) {
        if (server == null || server.isEmpty()) {
            message("Enter the server address before creating a product backup.", true);
            return;
        }
        try {
            if (selectedProducts == null || selectedProducts.isEmpty()) {
                throw new IOException("The filtered inventory contains no products");
            }
            JSONArray selectedRows = new JSONArray();
            for (ProductCatalog.Product item : selectedProducts) {
                selectedRows.put(item.row());
            }
            JSONObject backup = new JSONObject();
            backup.put("format", "JustPrint protected product backup");
            backup.put("version", 1);
            backup.put("server", server);
            backup.put("personId", getPreferences(MODE_PRIVATE).getString("personId", ""));
            backup.put("createdAt",
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT).format(new Date()));
            backup.put("products", selectedRows);
            // The text is held in memory until the picker returns to onActivityResult with
            // PRODUCT_BACKUP_REQUEST.
            pendingProductBackup = backup.toString(2);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");
            intent.putExtra(Intent.EXTRA_TITLE, "justprint-products-" + System.currentTimeMillis() + ".json");
            startActivityForResult(intent, PRODUCT_BACKUP_REQUEST);
        } catch (Exception ex) {
            message("Product backup was not created: " + ex.getMessage(), true);
        }
    }

    /**
     * Reads the chosen file whole on io, requires the format marker and a non-empty products
     * array, merges the rows into the cache by barcode and commits. Then it installs the result
     * and reopens the inventory view.
     */
    private void importProductBackup(Intent data, int resultCode) {
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            message("Product import cancelled. Local data was not changed.", false);
            return;
        }
        io.execute(() -> {
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                if (in == null) {
                    throw new IOException("Could not open the selected backup file");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                JSONObject backup = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                JSONArray products = backup.optJSONArray("products");
                // The format string marks files written by startProductBackup.
                if (!"JustPrint protected product backup".equals(backup.optString("format")) || products == null) {
                    throw new IOException("This is not a valid JustPrint product backup");
                }
                String key = server;
                ProductCatalog incoming = new ProductCatalog(products);
                if (incoming.size() == 0) {
                    throw new IOException("The backup contains no products");
                }
                SharedPreferences prefs = getSharedPreferences("product_catalogs", MODE_PRIVATE);
                ProductCatalog current = new ProductCatalog(new JSONArray(prefs.getString(key, "[]")));
                // Backup rows are merged into the local catalog instead of replacing it.
                ProductCatalog restored = new ProductCatalog(
                        mergeProductDelta(new JSONArray(current.serialize()), products));
                // The merged catalog is committed together with removing the pending marker.
                boolean saved = prefs.edit()
                        .putString(key, restored.serialize())
                        .remove("pending:" + key)
                        .commit();
                if (!saved) {
                    throw new IOException("Could not save the restored product data");
                }
                main.post(() -> {
                    catalog = restored;
                    updateCatalogTotals();
                    updateCategories(true);
                    message(restored.size()
                            + " products imported and merged by numeric barcode. Local records not in the backup were preserved; server was not changed.",
                            false);
                    if (localInventoryDialog != null && localInventoryDialog.isShowing()) {
                        localInventoryDialog.dismiss();
                        localInventoryDialog = null;
                    }
                    viewLocalInventory();
                });
            } catch (Exception ex) {
                main.post(() -> message("Product import failed: " + ex.getMessage(), true));
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("showingId", showingId);
        if (idChecking != null) {
            idChecking.onSaveInstanceState(state);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (showingId && idChecking != null) {
            idChecking.activate();
        }
    }

    /**
     * Opens the product with this id, switching the spinner to its category and scrolling to the
     * top; an id not in the catalog clears the selection with a message.
     */
    private void selectProductById(int id) {
        if (catalog != null) {
            for (ProductCatalog.Product item : catalog.all()) {
                if (item.id != id) {
                    continue;
                }
                invalidateSelection();
                selectedCategory = item.category;
                // The spinner moves only when the product's category is in the list.
                int position = categories.indexOf(item.category);
                if (position >= 0) {
                    category.setSelection(position);
                }
                try {
                    fillProduct(item.row());
                    clearProductSearchFocus();
                } catch (Exception ex) {
                    message("Unable to open product. Tap Refresh.", true);
                }
                ((ScrollView) editingPage).smoothScrollTo(0, 0);
                return;
            }
        }
        invalidateSelection();
        message("Product is not available in verified local inventory. Tap Refresh.", true);
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(pages.getWindowToken(), 0);
    }

    /**
     * Ends editing: clearing focus fires the field's blur handler, which queues its save, and the
     * keyboard is hidden.
     */
    private void finishProductFieldEditing() {
        View focused = getCurrentFocus();
        if (focused instanceof EditText) {
            focused.clearFocus();
        }
        hideKeyboard(focused);
        if (focused != null) {
            // Repeat after layout passes, since the keyboard can reappear when focus moves.
            focused.post(() -> {
                focused.clearFocus();
                hideKeyboard(focused);
                focused.postDelayed(() -> hideKeyboard(focused), 120L);
            });
        }
    }

    /**
     * Uses the source's window token, else the pages token; on API 30 and later the keyboard is
     * also hidden through the insets controller.
     */
    private void hideKeyboard(View source) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        IBinder token = source == null ? null : source.getWindowToken();
        if (token == null && pages != null) {
            token = pages.getWindowToken();
        }
        if (token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View decor = getWindow().getDecorView();
            WindowInsetsController controller = decor.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.ime());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    private void clearProductSearchFocus() {
        product.dismissDropDown();
        hideKeyboard();
        product.clearFocus();
    }

    /**
     * The outline clip uses the same radius as the border, so the native background is cut to the
     * rounded shape.
     */
    static void styleDropdown(Activity activity, Spinner input) {
        float radius = 12 * activity.getResources()
                .getDisplayMetrics().density;
        // Keep the native arrow drawable intact.
        Drawable system = input.getBackground();
        input.setBackground(system);
        input.setAlpha(1f);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setCornerRadius(radius);
        border.setStroke(
                Math.max(1, Math.round(activity
                        .getResources()
                        .getDisplayMetrics().density)),
                0xffb6d5df);
        input.setForeground(border);
        input.setClipToOutline(true);
        input.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(
                    View view,
                    Outline outline) {
                outline.setRoundRect(
                        0,
                        0,
                        view.getWidth(),
                        view.getHeight(),
                        radius);
            }
        });
    }

    /**
     * Only the products page defaults to on.
     */
    private boolean pageEnabled(String page) {
        return getPreferences(MODE_PRIVATE)
                .getBoolean(page, "page_products".equals(page));
    }

    /**
     * If the page now showing was turned off, switches to the first enabled one in the order
     * products, moving, stocking, else the camera, given an empty Bundle so no busy check or
     * capture runs. Does nothing while busy.
     */
    private void applyPageSelection() {
        if (editingTab == null
                || saving
                || (movingPlan != null && movingPlan.isBusy())
                || (idChecking != null && idChecking.isBusy())) {
            return;
        }
        // The camera page always counts as enabled.
        boolean ready = showingId
                ? true
                : showingMoving
                ? pageEnabled("page_moving")
                : (showingStocking
                ? pageEnabled("page_stocking")
                : pageEnabled("page_products"));
        if (!ready) {
            if (pageEnabled("page_products")) {
                showEditingPage(null);
            } else {
                if (pageEnabled("page_moving")) {
                    openMovingPlans();
                } else {
                    if (pageEnabled("page_stocking")) showStockingPage(); else showIdPage(new Bundle());
                }
            }
            return;
        }
        updateTabs();
    }

    /**
     * Shows only enabled tabs, posts applyPageSelection if the current page was turned off,
     * disables the tabs and toolbar icons while anything is busy, and colors each tab: the current
     * one gets a gradient to a darker shade and white text, the others a pale tint.
     */
    private void updateTabs() {
        if (editingTab == null) {
            return;
        }
        editingTab.setVisibility(
                pageEnabled("page_products") ? View.VISIBLE : View.GONE);
        moving.setVisibility(
                pageEnabled("page_moving") ? View.VISIBLE : View.GONE);
        stocking.setVisibility(
                pageEnabled("page_stocking") ? View.VISIBLE : View.GONE);
        boolean ready = showingId
                ? true
                : showingMoving
                ? pageEnabled("page_moving")
                : (showingStocking
                ? pageEnabled("page_stocking")
                : pageEnabled("page_products"));
        if (!ready) {
            main.post(this::applyPageSelection);
        }
        boolean enabled = !saving
                && (movingPlan == null || !movingPlan.isBusy())
                && (idChecking == null || !idChecking.isBusy());
        editingTab.setEnabled(enabled);
        moving.setEnabled(enabled);
        stocking.setEnabled(enabled);
        idTab.setEnabled(enabled);
        connection.setEnabled(enabled);
        refresh.setEnabled(enabled);
        View[] tabs =
                new View[]{
                        editingTab,
                        moving,
                        stocking,
                        idTab
                };
        // The page index matches the order of the tabs array.
        int currentPage = showingId
                ? 3
                : (showingStocking ? 2
                : (showingMoving ? 1 : 0));
        int[] tabColors =
                new int[]{
                        0xff1976d2,
                        0xffef8b2c,
                        0xff2e9d61,
                        0xff8e5bb7
                };
        for (int i = 0; i < tabs.length; i++) {
            boolean current = i == currentPage;
            tabs[i].setSelected(current);
            if (tabs[i] instanceof Button) {
                ((Button) tabs[i]).setTypeface(
                        Typeface.create("sans-serif-medium",
                                Typeface.NORMAL));
            }
            GradientDrawable background =
                    new GradientDrawable();
            float bottomRadius = dp(14);
            background.setCornerRadii(
                    new float[]{
                            0,
                            0,
                            0,
                            0,
                            bottomRadius,
                            bottomRadius,
                            bottomRadius,
                            bottomRadius
                    });
            int tabColor = tabColors[i];
            if (current) {
                background.setColors(
                        new int[]{
                                tabColor,
                                darken(tabColor, 0.72f)
                        });
            } else {
                background.setColor(
                        blend(tabColor, 0xffffffff, 0.86f));
            }
            background.setOrientation(
                    GradientDrawable.Orientation.LEFT_RIGHT);
            int text = current
                    ? 0xffffffff
                    : darken(tabColor, 0.78f);
            if (tabs[i] instanceof Button) {
                ((Button) tabs[i]).setTextColor(text);
            } else {
                ((ImageButton) tabs[i]).setImageTintList(
                        ColorStateList.valueOf(text));
            }
            tabs[i].setElevation(
                    dp(current ? 3 : 0));
            tabs[i].setBackground(
                    new RippleDrawable(
                            ColorStateList.valueOf(
                                    0x2270dccc),
                            background,
                            null));
        }
    }

    /**
     * Scales each channel and forces full alpha: 0xff808080 at 0.5 gives 0xff404040.
     */
    private static int darken(int color, float amount) {
        int red = (int)(((color >> 16) & 0xff) * amount);
        int green = (int)(((color >> 8) & 0xff) * amount);
        int blue = (int)((color & 0xff) * amount);
        return 0xff000000 | (red << 16)
                | (green << 8) | blue;
    }

    /**
     * Mixes the channels by weight: black over white at 0.86 gives 219 per channel, so 0xffdbdbdb.
     */
    private static int blend(
            int foreground,
            int background,
            float backgroundAmount) {
        float foregroundAmount = 1f - backgroundAmount;
        int red = (int)(((foreground >> 16) & 0xff)
                * foregroundAmount
                + ((background >> 16) & 0xff)
                * backgroundAmount);
        int green = (int)(((foreground >> 8) & 0xff)
                * foregroundAmount
                + ((background >> 8) & 0xff)
                * backgroundAmount);
        int blue = (int)((foreground & 0xff)
                * foregroundAmount
                + (background & 0xff)
                * backgroundAmount);
        return 0xff000000 | (red << 16)
                | (green << 8) | blue;
    }

    /**
     * Back from Stock Moving or the camera returns to the editor; elsewhere it has the default
     * effect.
     */
    @Override
    public void onBackPressed() {
        if (showingMoving || showingId) {
            showEditingPage(null);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Full-screen table of the cached rows. The filter stays disabled until the catalog is read on
     * io. filteredRows is one list shared by the backup button, the sort headers and the filter,
     * changed in place so each of them sees the current filter.
     */
    private void viewLocalInventory() {
        LinearLayout view = column();
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        EditText filter = new EditText(this);
        filter.setHint("Filter Local Inventory");
        filter.setSingleLine(true);
        selectAllOnFocus(filter);
        styleInput(filter);
        filter.setEnabled(false);
        view.addView(filter, full());
        Button backupButton = new Button(this);
        Button importButton = new Button(this);
        importButton.setText("Import");
        styleAccentButton(this, importButton);
        // PRODUCT_IMPORT_REQUEST: request code for the JSON catalog import picker
        importButton.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json"), PRODUCT_IMPORT_REQUEST));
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
        table.addView(rows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView empty = new TextView(this);
        empty.setText("No matching products.");
        empty.setPadding(dp(12), dp(24), dp(12), dp(24));
        empty.setVisibility(View.GONE);
        table.addView(empty, full());
        rows.setEmptyView(empty);
        // 612 dp is the sum of the column widths in localInventoryRow: 200 + 96 + 3 x 52 + 2 x 80.
        scroll.addView(table, new FrameLayout.LayoutParams(dp(612), ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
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
        dialog.getWindow().setLayout(-1, -1);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        String db = server;
        io.execute(() -> {
            try {
                SharedPreferences prefs = getSharedPreferences("product_catalogs", MODE_PRIVATE);
                ProductCatalog loaded = new ProductCatalog(new JSONArray(prefs.getString(db, "[]")));
                prefs.getBoolean("pending:" + db, false);
                main.post(() -> {
                    if (closed || !dialog.isShowing()) return;
                    filter.setEnabled(true);
                    // The filtered list starts with every row.
                    List<ProductCatalog.Product> filteredRows = new ArrayList<>(loaded.all());
                    int[] sortColumn = {-1};
                    boolean[] ascending = {true};
                    counts.setText("Total: " + loaded.size() + " · Filtered: " + filteredRows.size());
                    showLocalRows(rows, filteredRows, sortColumn[0], ascending[0]);
                    backupButton.setOnClickListener(v -> startProductBackup(filteredRows));
                    for (int i = 0; i < header.getChildCount(); i++) {
                        int column = i;
                        header.getChildAt(i).setOnClickListener(new InventorySortListener(
                                this, sortColumn, column, ascending, header, headings, rows, filteredRows));
                    }
                    filter.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        @Override public void afterTextChanged(Editable text) {
                            filteredRows.clear();
                            // An empty filter shows every row; otherwise loaded.search picks the
                            // rows.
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

    /**
     * Tapping the sorted column flips the order; another column sorts ascending.
     */
    void sortLocalInventory(final int[] sortColumn, final int column, final boolean[] ascending,
            final LinearLayout header, final String[] headings, final ListView rows,
            final List<ProductCatalog.Product> filteredRows, final View v) {
        if (sortColumn[0] == column) ascending[0] = !ascending[0];
        else {
            sortColumn[0] = column;
            ascending[0] = true;
        }
        updateInventorySortIndicators(header, headings, sortColumn[0], ascending[0]);
        showLocalRows(rows, filteredRows, sortColumn[0], ascending[0]);
    }

    private void updateInventorySortIndicators(LinearLayout header, String[] headings, int sortedColumn, boolean ascending) {
        for (int i = 0; i < header.getChildCount() && i < headings.length; i++) {
            String marker = i == sortedColumn ? (ascending ? " ↑" : " ↓") : "";
            ((TextView) header.getChildAt(i)).setText(headings[i] + marker);
        }
    }

    /**
     * Sorts a copy: column 0 by name, 1 by category, 2 to 4 by stock1 to stock3 (column 3 reads
     * "stock2"), 5 by cost, 6 by price. A row missing a stock key keeps dashes from that key on
     * and gets a refresh note.
     */
    private void showLocalRows(ListView rows, List<ProductCatalog.Product> filtered, int sortColumn, boolean ascending) {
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
                // Recycled rows are reused; a new row is built with seven empty cells.
                LinearLayout row = convert instanceof LinearLayout
                        ? (LinearLayout) convert
                        : localInventoryRow(new String[7], false);
                String[] value = data.get(position);
                for (int i = 0; i < value.length; i++) {
                    TextView cell = (TextView) row.getChildAt(i);
                    cell.setText(value[i]);
                    cell.setTooltipText(value[i]);
                }
                row.setBackgroundColor(position % 2 == 0 ? 0xffffffff : 0xffedf7f8);
                return row;
            }
        });
    }

    /**
     * Called from the camera page with a barcode: shows the editor, clears the selection, selects
     * the default category, writes the barcode without triggering the watcher and searches it
     * without completion.
     */
    private void showEditingSearch(String barcode) {
        showEditingPage(null);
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
        settingText = true;
        product.setText(query);
        product.setSelection(query.length());
        settingText = false;
        product.requestFocus();
        if (!query.isEmpty()) search(query, generation, false);
        else message("Beer detected. Enter its barcode or product name.", false);
    }

    /**
     * Cells for the seven columns: text columns left-aligned on two lines, stock columns centered,
     * money right-aligned.
     */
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
            cell.setGravity((i < 2 ? Gravity.LEFT : i < 5 ? Gravity.CENTER_HORIZONTAL : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
            if (i < 2) {
                cell.setMaxLines(2);
                cell.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (header) cell.setTypeface(null, Typeface.BOLD);
            else if (i >= 2) cell.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            row.addView(cell, new LinearLayout.LayoutParams(dp(widths[i]), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }

    /**
     * Shown only when no newer search has started since target was taken.
     */
    private void report(Exception e, int target) {
        main.post(() -> {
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

    /**
     * Reads an int preference; a stored QST value of 9975 is rewritten as 998 and saved.
     */
    private int settingRate(String key, int fallback) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int stored = preferences.getInt(key, fallback);
        if (PREF_QST_RATE.equals(key) && stored == 9975) {
            stored = 998;
            preferences.edit().putInt(key, stored).apply();
        }
        return stored;
    }

    /**
     * Price plus taxes and fees: GST when folderid is non-zero and QST when qst is non-zero, each
     * rounded separately, then eco and bottle fees, and tax on the eco fee when tax_eco_taxable is
     * on (the default). Price 1000 with both flags at 500 and 998 adds 50 and 100 (99.8 rounded),
     * 1150 before fees.
     */
    private int finalPriceCents(JSONObject row) {
        long subtotal = Math.max(0, row.optLong("price", 0));
        long total = subtotal;
        int gstRate = settingRate(PREF_GST_RATE, 500);
        int qstRate = settingRate(PREF_QST_RATE, 998);
        if (row.optInt("folderid", 0) != 0) total += Math.round(subtotal * gstRate / 10000.0);
        if (row.optInt("qst", 0) != 0) total += Math.round(subtotal * qstRate / 10000.0);
        boolean bottle = bottleCategory(row.optString("category", ""));
        int eco = bottle
                ? settingRate(PREF_ECO_TAX_CENTS, 2)
                : feeCents(row, 0, "eco_tax", "ecoTax", "ecotax", "clear_fee", "clearFee", "clear_fee_cents");
        eco = BottlePackSize.feeCents(row.optString("mnemonic", "") + " " + row.optString("subject", ""), eco);
        // Bottle categories default to the size-based fee and others to 0, unless a fee field is
        // present on the row.
        int bottleFee = feeCents(row, bottle ? defaultBottleFeeCents(row) : 0,
                "bottle_fee", "bottleFee", "bottlefee", "deposit", "bottle_fee_cents");
        total += eco + bottleFee;
        if (eco != 0 && getPreferences(MODE_PRIVATE).getBoolean("tax_eco_taxable", true)) {
            if (row.optInt("folderid", 0) != 0) total += Math.round(eco * gstRate / 10000.0);
            if (row.optInt("qst", 0) != 0) total += Math.round(eco * qstRate / 10000.0);
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Category names are compared trimmed and upper-cased.
     */
    private boolean bottleCategory(String value) {
        String category = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return category.equals("BIERE") || category.equals("MOLSON") || category.equals("LABATT")
                || category.equals("SLEEMAN") || category.equals("POPPERS");
    }

    /**
     * A lone digit from 2 to 9, optionally with decimals, before L gives 25 cents: "2L" and "2.5
     * L" match, while "1.5L" and "12L" do not and take the stored fee (default 10). The result
     * then passes through BottlePackSize.feeCents.
     */
    private int defaultBottleFeeCents(JSONObject row) {
        String text = (row.optString("mnemonic", "") + " " + row.optString("subject", "")).toUpperCase(Locale.ROOT);
        int feeCents = text.matches(".*\\b(?<!\\.)[2-9](?:\\.\\d+)?\\s*L\\b.*")
                ? 25
                : settingRate(PREF_BOTTLE_FEE_CENTS, 10);
        return BottlePackSize.feeCents(text, feeCents);
    }

    /**
     * The first key present with a non-null value wins. Numbers below 10 count as dollars (0.1
     * gives 10 cents), others as cents (25 stays 25); text goes through moneyCents, and text it
     * refuses gives 0, not the fallback.
     */
    private int feeCents(JSONObject row, int fallback, String... names) {
        for (String name : names) if (row.has(name) && !row.isNull(name)) {
            Object value = row.opt(name);
            if (value instanceof Number) return (int) Math.round(((Number) value).doubleValue() < 10
                    ? ((Number) value).doubleValue() * 100 : ((Number) value).doubleValue());
            try { return ProductCatalog.moneyCents(String.valueOf(value)); } catch (Exception e) { return 0; }
        }
        return fallback;
    }

    /**
     * 1250 gives "$12.50".
     */
    private String formatMoneyCents(int cents) { return String.format(Locale.ROOT, "$%.2f", cents / 100.0); }

    /**
     * On blur the expression becomes a whole number and a save is queued; this runs whenever a
     * product is selected or text was entered, and an invalid expression is shown as a message.
     */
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
            if (focused) value.post(() -> { if (value.hasFocus()) value.selectAll(); });
            else {
                try {
                    String input = value.getText().toString().trim();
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

    /**
     * While typing, the labels show the old cost or price or the markup; on blur the input is
     * evaluated and rewritten as dollars, and a save is queued after the calculated-entry check in
     * calculatedPricePendingSave.
     */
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
                        // For the price field a trailing ".." marks a tax-included entry and is
                        // not counted as a formula.
                        boolean calculated = isCalculationInput(input) && (index != 1 || !input.endsWith(".."));
                        int cents = calculatePriceInput(index, input);
                        value.setText(String.format(Locale.ROOT, "%.2f", cents / 100.0));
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
                autoSaveIfChanged(value, priceKeys[index], true);
            }
        });
        field.addView(value, full());
        return field;
    }

    /**
     * Markup on cost: "25%" with cost 800 gives 1.25 x 800 = 1000. No cost, a negative percent or
     * invalid text is refused.
     */
    private int percentagePriceCents(String text) {
        if (selected == null || !selected.has("cost")) {
            throw new IllegalArgumentException("Enter Cost first");
        }
        try {
            // The percent sign is cut off and the rest parsed as a decimal.
            BigDecimal percent = new BigDecimal(text.substring(0, text.length() - 1).trim());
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

    /**
     * Price input forms: for the price field, text ending in ".." is a tax-included price using
     * the product's enabled rates; "%" is markup on cost; a leading + or - changes the stored
     * amount; anything else is an expression in cents.
     */
    private int calculatePriceInput(int index, String text) {
        if (index == 1 && text.endsWith("..")) {
            if (selected == null) throw new IllegalArgumentException("Select a product first");
            int gstRate = selected.optInt("folderid", 0) != 0
                    ? settingRate(PREF_GST_RATE, 500) : 0;
            int qstRate = selected.optInt("qst", 0) != 0
                    ? settingRate(PREF_QST_RATE, 998) : 0;
            return TaxIncludedPrice.cents(text, gstRate, qstRate);
        }
        if (text.endsWith("%")) return percentagePriceCents(text);
        if (text.length() > 1
                && (text.charAt(0) == '+' || text.charAt(0) == '-')
                && selected != null && selected.has(priceKeys[index])) {
            int amount = ProductCatalog.expressionCents(text.substring(1));
            // + adds to the stored value and - subtracts from it.
            return text.charAt(0) == '+' ? selected.optInt(priceKeys[index]) + amount
                    : selected.optInt(priceKeys[index]) - amount;
        }
        return ProductCatalog.expressionCents(text);
    }

    private void updatePriceLabel() {
        updatePriceLabel(prices[1] == null ? "" : prices[1].getText().toString());
    }

    /**
     * While an expression is typed the label shows the old price; otherwise it shows the markup
     * over cost from the price field's text, so a cost of 800 cents and a price parsing to 1000
     * cents give 25%. Partial input leaves the plain label.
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
            if (selected != null && selected.has("cost") && selected.getInt("cost") > 0) {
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
        int strikeStart = ui(R.string.ui_cost).length() + 1; // After the label and the space
        spannable.setSpan(new StrikethroughSpan(), strikeStart, spannable.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceLabels[0].setText(spannable);
    }

    private void autoSaveIfChanged(EditText field, String key, boolean price) {
        autoSaveIfChanged(field, key, price, false);
    }

    /**
     * Ignored while fillProduct writes, with no selection, or for a disabled field. A drain is
     * posted even when this field is unchanged, so leaving any field lets earlier queued edits
     * start. A change is queued under its key, replacing any earlier edit of the same field.
     */
    private void autoSaveIfChanged(EditText field, String key, boolean price, boolean name) {
        if (settingValues || selected == null || !field.isEnabled()) return;
        main.post(this::drainAutoSaves);
        if (!ProductFieldChange.changed(selected, key, field.getText().toString(), price, name)) return;
        AutoSaveRequest request = new AutoSaveRequest(selected.optInt("id", -1), field, key, price, name);
        pendingAutoSaves.put(key, request);
        main.post(this::drainAutoSaves);
    }

    /**
     * True while a value field other than the name has focus, so saves wait until the user leaves
     * the value fields.
     */
    private boolean continuingProductEdit() {
        View focus = getCurrentFocus();
        return focus instanceof EditText && focus != product;
    }

    /**
     * A price field is enabled only with no selection or when the row has its key.
     */
    private void enableValues(boolean editable) {
        for (EditText field : quantities) field.setEnabled(editable);
        for (int i = 0; i < prices.length; i++) {
            prices[i].setEnabled(editable && (selected == null || selected.has(priceKeys[i])));
        }
    }

    /**
     * The first matching state wins in a StateListDrawable, so disabled comes before focused and
     * the empty catch-all last.
     */
    private void styleInput(EditText input) {
        StateListDrawable background = new StateListDrawable();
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
     * 1536 bytes gives "1.5 KB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Resets the color and the click listener, which also ends a retry prompt.
     */
    private void message(String value, boolean toast) {
        status.setText(value);
        status.setTextColor(0xFF16344B);
        status.setOnClickListener(null);
        if (toast) {
            Toast.makeText(this, value, Toast.LENGTH_LONG).show();
        }
    }

    private ImageButton toolbarIcon(int drawable, String description) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(drawable);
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

    /**
     * Replaces any focus listener on the field; selecting all is posted so it runs after the tap
     * places the caret.
     */
    private void selectAllOnFocus(EditText field) {
        field.setSelectAllOnFocus(true);
        field.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                field.post(() -> { if (field.hasFocus()) field.selectAll(); });
            }
        });
    }

    /**
     * Disabled comes first so it wins over the catch-all state.
     */
    static void stylePrimaryButton(Activity activity, Button button) {
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable enabled = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF087F8C, 0xFF146783});
        enabled.setCornerRadius(12 * density);
        GradientDrawable disabled = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFC857, 0xFFF29D38});
        disabled.setCornerRadius(12 * density);

        StateListDrawable content = new StateListDrawable();
        content.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        content.addState(new int[]{}, enabled);

        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(0x3370DCCC), content, null);
        button.setBackground(ripple);
        button.setTextColor(new ColorStateList(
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
        background.setStroke(Math.max(1, Math.round(density)), 0xFF9ABBD0);
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(0x223C7295), background, null);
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
                ColorStateList.valueOf(0x33A85F12), background, null);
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
    private LinearLayout.LayoutParams full() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); }
    /**
     * At density 2.75, 18 dp gives 49.5, rounded to 50 pixels.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * closed is set first so work still running sees it. shutdown refuses new tasks but lets
     * queued ones run, and their posted UI work checks closed.
     */
    @Override protected void onDestroy() {
        closed=true;
        if (movingPlan != null) movingPlan.dispose();
        if (idChecking != null) idChecking.dispose();
        main.removeCallbacksAndMessages(null); io.shutdown(); super.onDestroy(); }

}
