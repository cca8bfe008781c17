package com.just.print.simclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.just.print.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimClientActivity extends Activity {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private String server;
    private ProductCatalog catalog;
    private AutoCompleteTextView product;
    private Runnable pendingSearch;
    private int generation;

    private View movingPage;
    private LocalMovingPlanPage movingPlan;

    private View stockingPage;
    private StockingPlanPage stockingPlan;
    private View idPage;
    private IdCheckingPage idChecking;
    private FrameLayout pages;
    private View editingPage;
    private final LinkedHashMap<String, AutoSaveRequest> pendingAutoSaves = new LinkedHashMap<>();
    private AutoSaveRequest autoSaveInFlight;
    private boolean optimisticLocalPending;
    private boolean saving;
    private boolean showingMoving;
    private boolean showingStocking;
    private boolean showingId;
    private volatile boolean closed;
    private String selectedCategory;
    private Integer requestedProductId;
    private boolean openMovingAfterSave;

    private void onConfigureSave(final EditText address, final TextView activationLabel,
            final EditText activationCode, final boolean[] switchAccountRequested,
            final Button viewLocal, final AlertDialog dialog, final EditText gstRate,
            final EditText qstRate, final EditText ecoTax, final EditText bottleFee,
            final RadioGroup languages, final String languageBefore, final View v) {
        String enteredAddress = address.getText().toString().trim();
        boolean website = isWebsiteDomain(enteredAddress);
        String serverAddress = normalizeServerAddress(enteredAddress);
        try {
            URL validated = new URL(serverAddress);
            // The server must be a bare http or https origin, because endpoints are built by
            // appending a path to it.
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
        // A first save, with no stored server, is not a change. Comparison ignores case.
        boolean serverChanged = !oldServer.isEmpty() && !oldServer.equalsIgnoreCase(serverAddress);
        if (serverChanged && website) {
            activationLabel.setVisibility(View.VISIBLE);
            activationCode.setVisibility(View.VISIBLE);
        }
        String activationText = activationCode.getText().toString().trim();
        String existingPersonId = prefs.getString("personId", "").trim();
        // A website needs a fresh activation when the server changed, when no person ID is stored
        // yet, or when a switch of account was asked for.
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
        // Inputs, both buttons and cancelling are locked until finishConnectionSave runs, so a
        // second save cannot start mid-request.
        address.setEnabled(false);
        viewLocal.setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Saving…");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        dialog.setCancelable(false);
        busy(true);
        io.execute(() -> saveConnectionInBackground(activate, pendingServer, pendingActivationCode,
                pendingExistingPersonId, prefs, gstRate, qstRate, ecoTax, bottleFee, languages,
                website, address, viewLocal, dialog, activationCode, languageBefore));
    }

    private void saveConnectionInBackground(final boolean activate, final String pendingServer,
            final String activationText, final String existingPersonId, final SharedPreferences prefs,
            final EditText gstRate, final EditText qstRate, final EditText ecoTax,
            final EditText bottleFee, final RadioGroup languages, final boolean website,
            final EditText address, final Button viewLocal, final AlertDialog dialog,
            final EditText activationCode, final String languageBefore) {
        boolean saved;
        String message = null;
        try {
            String personId = existingPersonId;
            // Activation runs before anything is written. If it throws, no preference changes.
            if (activate) personId = validateWebsiteActivation(pendingServer, activationText);

            SharedPreferences.Editor editor = prefs.edit().putString("server", pendingServer)
                    .putInt("tax_gst_basis_points", parseRate(gstRate, 500))
                    .putInt("tax_qst_basis_points", parseRate(qstRate, 998))
                    .putInt("tax_eco_cents", parseMoneySetting(ecoTax))
                    .putInt("tax_bottle_cents", parseMoneySetting(bottleFee))
                    .putString("language", languages.findViewById(languages.getCheckedRadioButtonId())
                            == null ? "zh"
                            : String.valueOf(languages.findViewById(languages.getCheckedRadioButtonId()).getTag()));
            if (website) editor.putString("personId", personId);
            if (activate) editor.putBoolean("activation_snapshot:" + pendingServer + ":" + personId, true);
            // The activation code is consumed and must not be stored after authentication.
            editor.remove("activation_code");
            if (!website) editor.remove("personId").remove("activation_code");
            // commit is synchronous. A false result is reported as a failed save.
            saved = editor.commit();
        } catch (Exception error) {
            saved = false;
            message = error.getMessage();
        }
        final boolean savedResult = saved;
        final String finalMessage = message;
        main.post(() -> finishConnectionSave(savedResult, address, viewLocal, dialog, activationCode,
                finalMessage, pendingServer, prefs, languageBefore, website));
    }

    private void finishConnectionSave(final boolean saved, final EditText address, final Button viewLocal,
            final AlertDialog dialog, final EditText activationCode, final String message,
            final String pendingServer, final SharedPreferences prefs, final String languageBefore,
            final boolean website) {
        // Once closed is set, the result is dropped without touching views.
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

        server = pendingServer;
        // A language change rebuilds the activity, so the page reset below is skipped.
        if (!prefs.getString("language", "zh").equalsIgnoreCase(languageBefore)) {
            dialog.dismiss();
            recreate();
            return;
        }
        // The moving plan was built for the previous server. It is disposed and rebuilt on next
        // open.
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
        if (stockingPage != null) stockingPage.setVisibility(View.GONE);
        if (idPage != null) idPage.setVisibility(View.GONE);
        if (idChecking != null) idChecking.deactivate();
        editingPage.setVisibility(View.VISIBLE);
        updateTabs();
        // The catalog is reloaded for the newly saved server.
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
        // For 4xx/5xx the body comes from the error stream, which may be null. The body then stays
        // "".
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
            // Only a short lowercase token from the error body goes into the message. Any other
            // body text is dropped and only the HTTP status is shown.
            if (!reason.matches("[a-z0-9_]{1,100}")) reason = "";
            throw new IOException("Activation failed (HTTP " + status + ")"
                    + (reason.isEmpty() ? "" : ": " + reason));
        }
        // A 200 response is still a rejection when the body is empty, exactly "0", or starts with
        // "0_".
        if (body.isEmpty() || body.startsWith("0_") || "0".equals(body)) {
            throw new IOException("Activation rejected by server: " + (body.isEmpty() ? "empty response" : body));
        }
        JSONObject activation;
        try { activation = new JSONObject(body); }
        catch (Exception error) { throw new IOException("Server returned non-JSON activation response: " + body, error); }
        String personId = activation.optString("personId", "");
        // The person ID must be all digits and greater than zero. A value too long for a long
        // makes parseLong throw, which also fails the save.
        if (!personId.matches("[0-9]+") || Long.parseLong(personId) <= 0) {
            throw new IOException("Server returned an invalid personId");
        }
        return personId;
    }

    private void openMovingPlans() {
        if (!pageEnabled("page_moving")) {
            applyPageSelection();
            return;
        }
        // Leaving the products page finishes any field edit in progress first.
        if (!showingMoving && !showingStocking && !showingId) finishProductFieldEditing();
        // && binds tighter than ||. Opening is refused while a save runs (unless it is an
        // optimistic local one), when this page is already shown, or when either other page is
        // busy.
        if (saving && !optimisticLocalPending || showingMoving
                || idChecking != null && idChecking.isBusy()
                || movingPlan != null && movingPlan.isBusy()) {
            return;
        }
        // Queued or in-flight product auto-saves must reach the server before Stock Moving
        // calculates. The page opens later through openMovingAfterSave once drainAutoSaves
        // finishes.
        if (!optimisticLocalPending && (autoSaveInFlight != null || !pendingAutoSaves.isEmpty())) {
            openMovingAfterSave = true;
            message("Saving the product changes to AikaPos first… Stock Moving will calculate after sync completes.",
                    false);
            drainAutoSaves();
            return;
        }
        // With no server configured, the connection dialog opens instead.
        if (server.isEmpty()) {
            configure();
            return;
        }
        product.dismissDropDown();
        generation++;
        // A queued debounced search is cancelled so it does not run after the page switch.
        if (pendingSearch != null) main.removeCallbacks(pendingSearch);
        hideKeyboard();
        if (movingPlan == null) {
            // The server is captured now, so the recovery flag is keyed to the server this page
            // was built for.
            final String movingServer = server;
            movingPlan = new LocalMovingPlanPage(this, movingServer, () -> {
                // The recovery flag must be stored before anything is submitted. A failed commit
                // aborts with nothing sent.
                if (!getSharedPreferences("product_catalogs", MODE_PRIVATE).edit()
                        .putBoolean("pending:" + movingServer, true).commit())
                    throw new IOException("Unable to save recovery state. Nothing was submitted.");
            }, this::showEditingPage, this::updateTabs);
            // The view is created once and reused on later opens.
            movingPage = movingPlan.createView();
            pages.addView(movingPage, new FrameLayout.LayoutParams(-1, -1));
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

    private void showStockingPage() {
        if (!pageEnabled("page_stocking")) {
            applyPageSelection();
            return;
        }
        if (!showingMoving && !showingStocking && !showingId) finishProductFieldEditing();
        if (saving || showingStocking || movingPlan != null && movingPlan.isBusy()
                || idChecking != null && idChecking.isBusy()) return;
        if (stockingPage == null) {
            stockingPlan = new StockingPlanPage(this, server, () -> {
                // The stocking page reads the cached catalog stored under the server key. It is an
                // empty array when nothing is cached.
                String raw = getSharedPreferences("product_catalogs", MODE_PRIVATE)
                        .getString(server, "[]");
                return new JSONArray(raw);
            }, plan -> {
                JSONObject created = request(server, "/AikaPos/stockingPlan", plan);
                // A missing billId reads as -1 and counts as failure.
                if (created.optInt("billId", -1) < 0)
                    throw new IOException("POS did not return a stocking plan ID");
            }, this::showEditingPage);
            stockingPage = stockingPlan.view();
            pages.addView(stockingPage, new FrameLayout.LayoutParams(-1, -1));
        }
        showingMoving = false;
        showingStocking = true;
        showingId = false;
        if (movingPage != null) movingPage.setVisibility(View.GONE);
        if (idPage != null) idPage.setVisibility(View.GONE);
        editingPage.setVisibility(View.GONE);
        stockingPage.setVisibility(View.VISIBLE);
        stockingPlan.activate();
        if (idChecking != null) idChecking.deactivate();
        updateTabs();
    }

    private void showEditingPage(Integer focusProductId) {
        if (!pageEnabled("page_products")) {
            applyPageSelection();
            return;
        }
        if (saving || idChecking != null && idChecking.isBusy()
                || movingPlan != null && movingPlan.isBusy()) return;
        // When the editing page is already shown and nothing needs focus, there is nothing to do.
        if (!showingMoving && !showingStocking && !showingId && focusProductId == null) return;
        // If the pending quantity on the moving page cannot be committed, the switch is refused.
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
        // When inventory changed on the moving page, the catalog reloads first. The focus ID is
        // kept in requestedProductId for use after loading.
        if (movingPlan != null && movingPlan.consumeInventoryChange()) {
            requestedProductId = focusProductId;
            loadCatalog();
        } else if (focusProductId != null) {
            selectProductById(focusProductId);
        }
    }

    private void showIdPage(Bundle state) {
        if (!showingMoving && !showingStocking && !showingId) finishProductFieldEditing();
        // Restoring from a saved state skips the busy checks so the page comes back regardless.
        if (state == null && (saving || movingPlan != null && movingPlan.isBusy()
                || idChecking != null && idChecking.isBusy())) return;
        // Selecting the ID page while it is already shown starts another capture.
        if (showingId) {
            if (state == null) idChecking.capture();
            return;
        }
        // The moving page's pending quantity must commit before leaving it.
        if (showingMoving && movingPlan != null && !movingPlan.flushQuantity()) return;
        product.dismissDropDown();
        generation++;
        if (pendingSearch != null) main.removeCallbacks(pendingSearch);
        hideKeyboard();
        if (movingPlan != null) movingPlan.deactivate();
        if (idChecking == null) {
            idChecking = new IdCheckingPage(this, this::updateTabs, () -> {
                List<PhotoProductMatcher.Item> items = new ArrayList<>();
                // The catalog is read each time items are requested. A null catalog yields an
                // empty list.
                ProductCatalog currentCatalog = catalog;
                if (currentCatalog != null) for (ProductCatalog.Product p : currentCatalog.all()) {
                    items.add(new PhotoProductMatcher.Item(p.id, p.name, p.category, p.code,
                            ProductCatalog.matchesCategory(selectedCategory, p.category)));
                }
                return items;
            }, this::showEditingPage, this::showEditingSearch);
            idPage = idChecking.createView(state);
            pages.addView(idPage, new FrameLayout.LayoutParams(-1, -1));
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
        // A restore does not trigger a new capture; only a fresh open does.
        if (state == null) idChecking.capture();
    }
}
