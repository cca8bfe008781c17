package com.just.print.simclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimClientActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private List<String> categories = new ArrayList<>();

    private View editingPage;
    private LocalMovingPlanPage movingPlan;
    private IdCheckingPage idChecking;
    private Button editingTab;
    private Button moving;
    private Button stocking;
    private ImageButton idTab;
    private ImageButton refresh;
    private ImageButton connection;
    private FrameLayout pages;
    private String server;
    private File pendingProductPhoto;
    private String pendingProductBackup;

    private ProductCatalog catalog;
    private String selectedCategory;
    private JSONObject selected;

    private ImageView productPhoto;
    private AutoCompleteTextView product;
    private AlertDialog localInventoryDialog;
    private Spinner category;

    private boolean saving;

    private boolean showingId;
    private boolean showingMoving;
    private boolean showingStocking;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2402 is the save-location picker opened by startProductBackup; the pending
        // backup text is cleared on every outcome so it cannot be written twice.
        if (requestCode == 2402) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    if (out == null) {
                        throw new IOException("Could not open the selected backup file");
                    }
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
        if (requestCode == 2403) {
            importProductBackup(data, resultCode);
            return;
        }
        if (requestCode == 2401) {
            // Request 2401 is the camera screen; the length check treats an empty output file as
            // no photo even when the result is OK.
            File photo = pendingProductPhoto;
            if (resultCode == RESULT_OK && photo != null && photo.length() > 0L) {
                Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
                if (bitmap == null) {
                    message("The product photo could not be opened.", true);
                    return;
                }
                if (selected != null) {
                    try {
                        File target = ProductImageStore.primaryFile(this, selected.optString("code", ""));
                        // Canonical paths are compared so a photo already written to the store's
                        // primary file is not copied onto itself; captureProductPhoto normally
                        // targets that file.
                        if (target != null && !photo.getCanonicalFile().equals(target.getCanonicalFile())) {
                            File parent = target.getParentFile();
                            if (parent != null) {
                                parent.mkdirs();
                            }
                            Files.copy(photo.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        // When primaryFile returns null, target is null and uploadProductImage
                        // returns without doing anything.
                        uploadProductImage(target, selected.optString("code", ""));
                    } catch (Exception ignored) {
                        // The captured photo is still shown even if storing or uploading it fails.
                    }
                }
                productPhoto.setImageBitmap(bitmap);
                productPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                message("Product photo saved and replaced locally.", false);
                return;
            }
            message("No product photo captured.", false);
            return;
        }
        // Any other request code belongs to the ID-checking page.
        if (idChecking != null) {
            idChecking.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void uploadProductImage(File imageFile, String code) {
        if (imageFile == null || !imageFile.isFile() || code == null || code.trim().isEmpty()) {
            return;
        }
        // The server is read here, on the main thread, so a later change of server cannot redirect
        // an upload already queued.
        String targetServer = server;
        io.execute(() -> {
            try {
                String encoded = Base64.encodeToString(Files.readAllBytes(imageFile.toPath()), Base64.NO_WRAP);
                JSONObject body = new JSONObject()
                        .put("code", code.trim())
                        .put("imageBase64", encoded)
                        .put("lastModified", imageFile.lastModified());
                body.put("personId", getPreferences(MODE_PRIVATE).getString("personId", ""));
                JSONObject imageResponse = requestSync(targetServer, "/products/mobileSync/productImage", body, null);
                // When the server reports a newer photo, the local file is overwritten with its
                // bytes and takes its timestamp, so the next upload compares equal times.
                if (imageResponse.optBoolean("serverWins", false)) {
                    // The server holds a newer photo: replace the local file with it.
                    String serverImage = imageResponse.optString("imageBase64", "");
                    if (!serverImage.isEmpty()) {
                        Files.write(imageFile.toPath(), Base64.decode(serverImage, Base64.DEFAULT));
                        long serverModified = imageResponse.optLong("lastModified", 0L);
                        // A missing or zero timestamp leaves the file's own modification time in
                        // place.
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

    private void captureProductPhoto() {
        Toast.makeText(this, "Opening camera\u2026", Toast.LENGTH_SHORT).show();
        // A photo is refused while a save runs, as well as when no product is selected.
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
            // Falls back to product-<id>.jpg, e.g. id 42 gives product-42.jpg; getInt throws if
            // the row has no id, and the catch below reports it.
            pendingProductPhoto = standard != null
                    ? standard
                    : new File(directory, "product-" + selected.getInt("id") + ".jpg");
            Intent intent = new Intent(this, CameraCaptureActivity.class);
            intent.putExtra("outputPath", pendingProductPhoto.getAbsolutePath());
            startActivityForResult(intent, 2401);
        } catch (Exception ex) {
            message("Unable to prepare product photo: " + ex.getMessage(), true);
        }
    }

    private void startProductBackup(List<ProductCatalog.Product> selectedProducts) {
        // The backup records the server address, so one must be set first.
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
            // The text is held in memory until the picker returns to onActivityResult with request
            // 2402.
            pendingProductBackup = backup.toString(2);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");
            // The millisecond suffix gives each backup a distinct suggested file name.
            intent.putExtra(Intent.EXTRA_TITLE, "justprint-products-" + System.currentTimeMillis() + ".json");
            startActivityForResult(intent, 2402);
        } catch (Exception ex) {
            message("Product backup was not created: " + ex.getMessage(), true);
        }
    }

    private void importProductBackup(Intent data, int resultCode) {
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            message("Product import cancelled. Local data was not changed.", false);
            return;
        }
        // Reading and merging run on the single IO thread, so they are serialized with photo
        // uploads and stay off the main thread.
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
                // The format string must match the one startProductBackup writes exactly; the
                // version field is not checked.
                if (!"JustPrint protected product backup".equals(backup.optString("format")) || products == null) {
                    throw new IOException("This is not a valid JustPrint product backup");
                }
                // Catalogs are stored per server, so the backup is merged into the catalog of the
                // current server, not the server recorded in the file.
                String key = server;
                ProductCatalog incoming = new ProductCatalog(products);
                // An empty backup is rejected before stored data is read or changed.
                if (incoming.size() == 0) {
                    throw new IOException("The backup contains no products");
                }
                SharedPreferences prefs = getSharedPreferences("product_catalogs", MODE_PRIVATE);
                // A server with no stored catalog starts from an empty array.
                ProductCatalog current = new ProductCatalog(new JSONArray(prefs.getString(key, "[]")));
                // Backup rows are merged into the local catalog instead of replacing it.
                ProductCatalog restored = new ProductCatalog(
                        mergeProductDelta(new JSONArray(current.serialize()), products));
                // commit() is synchronous and reports failure, which is acceptable on this
                // background thread; the pending entry for this server is removed together with
                // the new catalog.
                boolean saved = prefs.edit()
                        .putString(key, restored.serialize())
                        .remove("pending:" + key)
                        .commit();
                if (!saved) {
                    throw new IOException("Could not save the restored product data");
                }
                // Views and fields used by the UI are updated only on the main thread.
                main.post(() -> {
                    catalog = restored;
                    updateCatalogTotals();
                    updateCategories(true);
                    message(restored.size()
                            + " products imported and merged by numeric barcode. Local records not in the backup were preserved; server was not changed.",
                            false);
                    // The open inventory dialog is closed and rebuilt so it shows the merged
                    // catalog.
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
        // Only the ID-page flag is saved here; the other page flags are not.
        state.putBoolean("showingId", showingId);
        if (idChecking != null) {
            idChecking.onSaveInstanceState(state);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ID page is reactivated each time the activity returns to the foreground.
        if (showingId && idChecking != null) {
            idChecking.activate();
        }
    }

    private void selectProductById(int id) {
        if (catalog != null) {
            // Linear search by id; the first match wins.
            for (ProductCatalog.Product item : catalog.all()) {
                if (item.id != id) {
                    continue;
                }
                // The previous selection is dropped before the new product is filled in.
                invalidateSelection();
                selectedCategory = item.category;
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
        // When no product matches, the selection is still cleared.
        invalidateSelection();
        message("Product is not available in verified local inventory. Tap Refresh.", true);
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(pages.getWindowToken(), 0);
    }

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
                // A third attempt runs 120 ms later.
                focused.postDelayed(() -> hideKeyboard(focused), 120L);
            });
        }
    }

    private void hideKeyboard(View source) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        IBinder token = source == null ? null : source.getWindowToken();
        // A null or detached focused view falls back to the page container's window token.
        if (token == null && pages != null) {
            token = pages.getWindowToken();
        }
        if (token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
        // From API 30 the insets controller also hides the input method.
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

    static void styleDropdown(Activity activity, Spinner input) {
        // A 12 dp radius in pixels, e.g. 24 px at density 2.0.
        float radius = 12 * activity.getResources()
                .getDisplayMetrics().density;
        // Keep the native arrow drawable intact.
        Drawable system = input.getBackground();
        input.setBackground(system);
        input.setAlpha(1f);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setCornerRadius(radius);
        // The stroke is one dp rounded, and never below 1 px, e.g. 3 px at density 2.75.
        border.setStroke(
                Math.max(1, Math.round(activity
                        .getResources()
                        .getDisplayMetrics().density)),
                0xffb6d5df);
        // The border is drawn as the foreground so the spinner's own background, with its arrow,
        // stays untouched.
        input.setForeground(border);
        // Clipping to the rounded outline keeps the background inside the border's corners.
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

    private boolean pageEnabled(String page) {
        // With no stored setting, only the products page is enabled.
        return getPreferences(MODE_PRIVATE)
                .getBoolean(page, "page_products".equals(page));
    }

    private void applyPageSelection() {
        // Pages never switch while a save, a moving plan or an ID check is busy.
        if (editingTab == null
                || saving
                || (movingPlan != null && movingPlan.isBusy())
                || (idChecking != null && idChecking.isBusy())) {
            return;
        }
        // The ID page is always available; every other page depends on its setting.
        boolean ready = showingId
                ? true
                : showingMoving
                ? pageEnabled("page_moving")
                : (showingStocking
                ? pageEnabled("page_stocking")
                : pageEnabled("page_products"));
        // Fallback order when the current page is disabled: products, then moving, then stocking,
        // then ID.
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
            // Posted rather than called directly, so the page switch runs after this update
            // instead of inside it.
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
        // The index order must match the tabs and tabColors arrays: editing, moving, stocking, ID.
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
            // Radii are corner pairs in the order top-left, top-right, bottom-right, bottom-left,
            // so only the bottom corners are rounded.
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
                // The selected tab shades from its color to that color at 72% brightness.
                background.setColors(
                        new int[]{
                                tabColor,
                                darken(tabColor, 0.72f)
                        });
            } else {
                // An unselected tab is 14% of its color and 86% white.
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
     * Scales each channel and forces full alpha; amount must stay within 0 to 1 or channels
     * overflow into their neighbours. Example: 0xff1976d2 at 0.72 gives 0xff125497.
     */
    private static int darken(int color, float amount) {
        int red = (int)(((color >> 16) & 0xff) * amount);
        int green = (int)(((color >> 8) & 0xff) * amount);
        int blue = (int)((color & 0xff) * amount);
        return 0xff000000 | (red << 16)
                | (green << 8) | blue;
    }

    /**
     * Mixes per channel and truncates to int, always opaque. Example: 0xff1976d2 with white at
     * 0.86 gives 0xffdeebf8.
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

    @Override
    public void onBackPressed() {
        // Back from the moving or ID page returns to product editing; from the other pages it
        // leaves the activity.
        if (showingMoving || showingId) {
            showEditingPage(null);
            return;
        }
        super.onBackPressed();
    }

}
