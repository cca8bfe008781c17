package com.just.print.simclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class SimClientActivity extends Activity {
    private static final int PRODUCT_PHOTO_REQUEST = 2401;
    private static final int PRODUCT_BACKUP_REQUEST = 2402;
    private static final int PRODUCT_IMPORT_REQUEST = 2403;
    /**
     * Static, so it is shared by every instance and outlives any one activity.
     */
    private static final List<String> mergeOverwriteDetails = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Background tasks run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ProductCatalog catalog;
    private AutoCompleteTextView product;
    private Spinner category;
    private Button moving;
    private LinearLayout cartContent;
    private TextView cartSummaryView;
    private TextView cartBadge;
    private TextView cartButton;
    private AlertDialog cartDialog;
    private AlertDialog localInventoryDialog;
    private boolean cartAsStockingPlan;
    private StockingPlanPage stockingPlan;
    private LocalMovingPlanPage movingPlan;
    private View idPage;
    private View stockingPage;
    private View movingPage;
    private View editingPage;
    private Button editingTab;
    private ImageButton idTab;
    private boolean showingId;
    private boolean showingStocking;
    private boolean showingMoving;
    private boolean openMovingAfterSave;
    private List<String> categories = new ArrayList<>();
    private String selectedCategory;
    private TextView priceWithTax;
    private TextView totalPrice;
    private TextView totalNumber;
    private TextView weeklySales;
    private Runnable pendingSearch;
    private JSONObject selected;
    private TextView status;
    private TextView refreshProgressText;
    private ProgressBar refreshProgressBar;
    private LinearLayout refreshProgress;
    private File pendingProductPhoto;
    private String pendingProductBackup;
    private Integer requestedProductId;
    private ImageView productPhoto;
    /**
     * Kept parallel to keys, so quantities[i] edits keys[i]. For example, index 3 is "monque".
     */
    private final EditText[] quantities = new EditText[4];
    private final TextView[] priceLabels = new TextView[2];
    /**
     * Index 0 is "cost" and index 1 is "price". The labels and pending flags use the same indexes.
     */
    private final EditText[] prices = new EditText[2];
    private final boolean[] calculatedPricePendingSave = new boolean[2];
    private final String[] keys = {"stock1", "stock2", "stock3", "monque"};
    private final String[] priceKeys = {"cost", "price"};
    private final LinkedHashMap<String, AutoSaveRequest> pendingAutoSaves = new LinkedHashMap<>();
    /**
     * Keyed by product id, so a product has at most one line. Insertion order is kept.
     */
    private final LinkedHashMap<Integer, CartLine> cart = new LinkedHashMap<>();
   private boolean settingText;
   private boolean settingValues;
   private boolean editingProductName;
   private boolean editingCategory;
   private Button editProductName;
   private Button editCategory;
    private String server;
    private ImageButton connection;
    private ImageButton refresh;
    private boolean imeVisible;
    private FrameLayout pages;
    private Button stocking;
    private final CompletionEchoGuard completionEcho = new CompletionEchoGuard();
    private IdCheckingPage idChecking;
    private AutoSaveRequest autoSaveInFlight;
    private AutoSaveRequest failedAutoSave;
    private JSONObject failedAutoSavePayload;
    private boolean saving;
    private Integer editedFromProductId;

    private boolean optimisticLocalPending;
    private int generation;
    /**
     * Volatile, so a write on one thread is visible to the others without locking.
     */
    private volatile boolean closed;

    /**
     * The name and category flags default to false through the shorter constructors.
     */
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

    /**
     * All prices are whole cents, so one line priced 1250 with quantity 3 totals 3750.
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
        /**
         * With no code or category, the sale and purchase prices both take the same unit price.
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
    }

    /**
     * Resolves against the current resource configuration, so strings follow the locale set by
     * applyUiLocale.
     */
    private String ui(int resId) { return getResources().getString(resId); }

    private void applyUiLocale() {
        String language = getPreferences(MODE_PRIVATE).getString("language", "zh");
        // A missing "language" preference means Simplified Chinese. Only "zh" and "fr" are
        // matched, case-insensitively, and any other value falls back to English.
        Locale locale = "zh".equalsIgnoreCase(language) ? Locale.SIMPLIFIED_CHINESE
                : ("fr".equalsIgnoreCase(language) ? Locale.FRENCH : Locale.ENGLISH);
        // Setting the JVM default as well means locale-sensitive formatting elsewhere in the
        // process follows the chosen language, not only resource lookups.
        Locale.setDefault(locale);
        // This edits a copy, so the live configuration changes only through updateConfiguration.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

}
