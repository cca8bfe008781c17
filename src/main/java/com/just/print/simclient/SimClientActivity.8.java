package com.just.print.simclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;

import com.just.print.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

/**
 * Tax preferences hold rates in basis points (hundredths of a percent) and fees in cents, so 500
 * means 5.00% and 998 means 9.98%.
 */
public class SimClientActivity extends Activity {
    private static final String PREF_GST_RATE = "tax_gst_basis_points";
    private static final String PREF_QST_RATE = "tax_qst_basis_points";
    private static final String PREF_ECO_TAX_CENTS = "tax_eco_cents";
    private static final String PREF_BOTTLE_FEE_CENTS = "tax_bottle_cents";

    private final Handler main = new Handler(Looper.getMainLooper());
    private JSONObject selected;

    private String server;
    private ProgressBar refreshProgressBar;
    private TextView refreshProgressText;
    private boolean saving;
    private volatile boolean closed;

    static final class AutoSaveRequest {
        final int productId;
        final EditText field;
        final String key;
        final boolean price;
        final boolean name;
        final boolean category;

        /**
         * The shorter constructors default the name and category flags to false.
         */
        AutoSaveRequest(int productId, EditText field, String key, boolean price) {
            this(productId, field, key, price, false);
        }

        AutoSaveRequest(int productId, EditText field, String key, boolean price, boolean name) {
            this(productId, field, key, price, name, false);
        }

        AutoSaveRequest(int productId, EditText field, String key, boolean price, boolean name,
                        boolean category) {
            this.productId = productId;
            this.field = field;
            this.key = key;
            this.price = price;
            this.name = name;
            this.category = category;
        }
    }

    /**
     * Keyed by field key, so a newer request for the same key replaces the older one but keeps its
     * original queue position; entries drain oldest first.
     */
    private final LinkedHashMap<String, AutoSaveRequest> pendingAutoSaves = new LinkedHashMap<>();

    /**
     * Starts at most one auto-save per call and does nothing while a save is running, nothing is
     * selected, or continuingProductEdit() is true.
     */
    private void drainAutoSaves() {
        if (saving || selected == null || continuingProductEdit()) return;
        Iterator<Map.Entry<String, AutoSaveRequest>> iterator = pendingAutoSaves.entrySet().iterator();
        while (iterator.hasNext()) {
            AutoSaveRequest request = iterator.next().getValue();
            // Each entry is removed before it is checked, so requests for another product or with
            // unchanged text are dropped rather than retried.
            iterator.remove();
            if (request.productId != selected.optInt("id", -1)) continue;
            if (!ProductFieldChange.changed(selected, request.key, request.field.getText().toString(), request.price, request.name)) continue;
            startAutoSave(request);
            // Stops after one save; the rest of the queue waits for the next call.
            return;
        }
    }

    private void showRefreshProgress(String text, int percent) {
        refreshProgressText.setText(text);
        // A negative percent switches to indeterminate and leaves the previous progress value
        // untouched.
        refreshProgressBar.setIndeterminate(percent < 0);
        if (percent >= 0) refreshProgressBar.setProgress(percent);
    }

    private interface DownloadProgress {
        void update(String message, int percent);
    }

    /**
     * Carries the HTTP status so callers can react to the code, not just the message text.
     */
    static final class RequestException extends IOException {
        final int code;

        RequestException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static JSONObject request(String base, String path, JSONObject body) throws Exception {
        return request(base, path, body, null);
    }

    private static JSONObject request(String base, String path, JSONObject body, DownloadProgress progress) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(5000);
        // Body-less requests give up after 15 s; POSTs wait up to 120 s because the server may do
        // the whole update before replying.
        connection.setReadTimeout(body == null ? 15000 : 120000);
        // Redirects are not followed, so a 3xx reaches the status checks below and fails as a
        // non-200.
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
            // Status 400 and above reads the error stream so the server's JSON error text can be
            // reported.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Some failures have no body at all; report just the status code.
            if (stream == null) throw new IOException("HTTP " + code);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The content length is -1 when the server does not send it, and the progress bar then
            // stays indeterminate.
            int total = connection.getContentLength();
            long lastProgress = SystemClock.elapsedRealtime();
            if (progress != null) progress.update("Downloading products…", total > 0 ? 0 : -1);
            try (InputStream in = stream) {
                byte[] buf = new byte[4096];
                int count;
                while ((count = in.read(buf)) != -1) {
                    // Checked before writing, so the buffer never grows past 64 MiB even when the
                    // length header is missing or wrong.
                    if (bytes.size() + count > 64 * 1024 * 1024) {
                        throw new IOException("Server response is too large");
                    }
                    bytes.write(buf, 0, count);
                    long now = SystemClock.elapsedRealtime();
                    // Throttled to one update per 250 ms so large downloads do not flood the UI.
                    if (progress != null && now - lastProgress >= 250) {
                        // With 3,000 of 12,000 bytes received this gives 25; capped at 100 in case
                        // more bytes arrive than were announced.
                        int percent = total > 0 ? (int) Math.min(100, bytes.size() * 100L / total) : -1;
                        // Rounds up to whole KB: 1 byte shows as 1 KB, 1,025 bytes as 2 KB.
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
                // An error status with a non-JSON body falls back to the generic text for that
                // status.
                if (code >= 400) {
                    throw new RequestException(code, "HTTP " + code + ": "
                            + httpError(code));
                }
                String raw = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
                // Only the first 240 characters of an unexpected body go into the message.
                if (raw.length() > 240) raw = raw.substring(0, 240);
                throw new IOException("HTTP " + code + ": Server returned non-JSON response: " + raw);
            }
            // Any status other than 200 is an error, even a 2xx; the server's "error" field is
            // preferred when present.
            if (code != 200) {
                throw new RequestException(code, "HTTP " + code + ": "
                        + result.optString("error", httpError(code)));
            }
            return result;
        } catch (SocketTimeoutException ex) {
            // A POST that times out may still have been applied on the server, so the message says
            // the result is unknown instead of failed.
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
    private EditText settingsDecimal(String label, double value) {
        EditText input = new EditText(this);
        input.setHint(label + " (%)");
        input.setSingleLine(true);
        // Locale.ROOT keeps '.' as the decimal separator, e.g. 5.000, whatever the device locale
        // is.
        input.setText(String.format(Locale.ROOT, "%.3f", value));
        CalculationInput.configure(input);
        // The field is checked when focus leaves: the expression is evaluated, negatives are
        // rejected, and the text is rewritten as the plain result. A bad value only shows an error
        // here; saving parses it again.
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

    private EditText settingsMoney(String label, int cents) {
        EditText input = new EditText(this);
        input.setHint(label + " ($ per product)");
        input.setSingleLine(true);
        // Cents become dollars for display, e.g. 2 shows as 0.02.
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
     * Converts a percent expression to basis points, e.g. 9.975 becomes 997.5 and rounds to 998.
     * Anything outside 0–100 or not parseable returns the fallback.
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
     * Any parse failure gives 0, so an invalid fee is saved as zero rather than kept.
     */
    private int parseMoneySetting(EditText input) {
        try {
            return ProductCatalog.expressionCents(input.getText().toString().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private void configure() {
        LinearLayout box = column();
        box.setPadding(dp(20), 0, dp(20), 0);
        EditText address = new EditText(this);
        styleInput(address);
        address.setHint(ui(R.string.ui_server_address));
        address.setSingleLine();
        address.setText(server);
        // The address stays hidden until the user asks to switch server.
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
        // The activation code is only asked for on a website server with no saved personId.
        int activationVisibility = currentWebsite && savedPersonId.isEmpty() ? View.VISIBLE : View.GONE;
        activationLabel.setVisibility(activationVisibility);
        activationCode.setVisibility(activationVisibility);

        // One-element array so the click listener and the text watcher can share and change the
        // flag.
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
                // The code is needed when the typed address is a website other than the current
                // server...
                boolean newWebsite = isWebsiteDomain(entered)
                        && (server == null || !entered.equalsIgnoreCase(server.trim()));
                // ...or a website while no personId is saved or a switch was requested. && binds
                // tighter than ||, so this is newWebsite || (website && (...)).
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
        EditText gstRate = settingsDecimal("GST", settingRate(PREF_GST_RATE, 500) / 100.0);
        EditText qstRate = settingsDecimal("QST", settingRate(PREF_QST_RATE, 998) / 100.0);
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
        // Any stored value other than "fr" or "zh" checks English.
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
        forceUpload.setVisibility(View.GONE);
        forceUpload.setOnClickListener(button -> {
            // The target is read at click time, so later changes to server do not redirect an
            // upload that was already confirmed.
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
            choice.setChecked(pageEnabled(key));
            // Page choices are saved and applied immediately; Cancel does not undo them.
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
            // The dialog is closed first, and progress is then shown through message().
            dialog.dismiss();
            if (ProductImageStore.isDownloadActive()) {
                message("Product image download is already in progress. Please wait for it to finish.", false);
                return;
            }
            message("Downloading product images…", false);
            ProductImageStore.downloadInBackground(this, server, error -> {
                if (error == null) {
                    // The photo is refreshed only if the activity is still open and a product is
                    // selected.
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
                if (total > 0) {
                    // For example 512 of 2,048 bytes gives 25%.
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
        // Dialog buttons exist only once the dialog is shown, so styling and the Save handler are
        // set up here.
        dialog.setOnShowListener(shown -> {
            stylePrimaryButton(this, dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
            stylePrimaryButton(this, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFFFFFFFF);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFFFFFFFF);

            LinearLayout buttonBar = (LinearLayout) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
            // The bar is rebuilt as Save, a 20 dp gap, then Cancel, all centred.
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
            // through the explicit dismiss() below.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
                String value = address.getText().toString().trim();
                // An empty address keeps the current server.
                if (!value.isEmpty()) {
                    server = value;
                }
                getPreferences(MODE_PRIVATE).edit()
                        .putInt(PREF_GST_RATE, parseRate(gstRate, settingRate(PREF_GST_RATE, 500)))
                        .putInt(PREF_QST_RATE, parseRate(qstRate, settingRate(PREF_QST_RATE, 998)))
                        .putInt(PREF_ECO_TAX_CENTS, parseMoneySetting(ecoTax))
                        .putInt(PREF_BOTTLE_FEE_CENTS, parseMoneySetting(bottleFee))
                        .apply();
                RadioButton checkedLanguage = languages.findViewById(languages.getCheckedRadioButtonId());
                // If no button is checked the previous language is kept.
                String chosenLanguage = checkedLanguage == null ? languageBefore : String.valueOf(checkedLanguage.getTag());
                getPreferences(MODE_PRIVATE).edit().putString("language", chosenLanguage).apply();
                switchAccountRequested[0] = false;
                dialog.dismiss();
                // The activity is only recreated when the language actually changed, so the new
                // strings load.
                if (!chosenLanguage.equals(languageBefore)) {
                    recreate();
                }
            });
        });
        dialog.show();
    }

}
