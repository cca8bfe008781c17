/*
 * Runs a photo-first check that photographs a product or an ID, decodes the image on a background
 * thread, and then tries barcode scanning followed by text recognition to open a product, offer
 * product choices, or show an age from a birth date. createView must run before capture, because
 * it builds the status and results views that every show method writes into. The host must forward
 * onActivityResult, onSaveInstanceState, activate, deactivate and dispose. cameraPending and
 * recognizing block new captures and feed isBusy, and photo is the single temporary file, deleted
 * once recognition ends. Each screen is rebuilt inside the results container by clearing it and
 * then calling one of the show methods.
 */
package com.just.print.simclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The photo-first identity verification workflow and its temporary ML Kit resources. */
public class IdCheckingPage {
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results carrying any
     * other code.
     */
    private static final int CAPTURE = 601;

    private final Activity activity;
    private final Runnable stateChanged;
    /**
     * Live product catalog, read when a capture starts and read again whenever no snapshot exists
     * or the manual search runs.
     */
    private final Supplier<List<PhotoProductMatcher.Item>> products;
    private final Consumer<Integer> openProduct;
    /**
     * Receives a search query; the "This is beer" button passes an empty string, and
     * bestProductQuery can also yield one.
     */
    private final Consumer<String> openProductSearch;
    /**
     * One background thread used only for bitmap decoding, so decodes never overlap; dispose shuts
     * it down.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();

    private TextView status;
    private LinearLayout results;
    private EditText yearInput;
    private EditText monthInput;
    private EditText dayInput;
    /**
     * Birth date last shown by showAge, kept so activate can redraw the age against the current
     * date; clearResult resets it.
     */
    private LocalDate displayedBirth;
    /**
     * The only temporary capture file; deletePhoto removes it and sets it to null, and
     * removeStalePhotos never deletes the file it references.
     */
    private File photo;
    private TextRecognizer recognizer;
    /**
     * Catalog snapshot taken at capture time, so a photo is matched against the products as they
     * were when it was taken.
     */
    private List<PhotoProductMatcher.Item> capturedProducts;
    /**
     * Volatile because dispose sets it while recognition callbacks read it; once it is set,
     * pending work recycles its bitmap and drops the photo instead of updating views.
     */
    private volatile boolean closed;
    /**
     * True from the camera launch until its result arrives; restored from saved state so a
     * recreated page still expects the result.
     */
    private boolean cameraPending;
    /**
     * True from acceptance of a photo until finishRecognition, covering both the decode and the ML
     * Kit stages.
     */
    private boolean recognizing;

    public IdCheckingPage(Activity activity, Runnable stateChanged,
            Supplier<List<PhotoProductMatcher.Item>> products,
            Consumer<Integer> openProduct, Consumer<String> openProductSearch) {
        this.activity = activity;
        this.stateChanged = stateChanged;
        this.products = products;
        this.openProduct = openProduct;
        this.openProductSearch = openProductSearch;
    }

    /**
     * Builds a scrolling, centred column holding the status line and the results container.
     */
    public View createView(Bundle saved) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(18);
        root.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        root.setGravity(Gravity.CENTER);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xfff0f8fa, 0xffffffff }));
        scroll.addView(root);

        status = text("Tap the camera to photograph a product or ID.", 17);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        results = new LinearLayout(activity);
        results.setOrientation(LinearLayout.VERTICAL);
        results.setGravity(Gravity.CENTER);
        root.addView(results, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // When the activity was recreated while the camera was open, the photo File is rebuilt
        // from the saved name so onActivityResult can still read the image. The pattern admits no
        // path separators, so the file always resolves inside the capture directory.
        if (saved != null && saved.getBoolean("cameraPending")) {
            // Accept only one app-owned filename shape.
            String name = saved.getString("captureName", "");
            if (name.matches("id-[a-zA-Z0-9-]+\\.jpg")) {
                photo = new File(captureDirectory(), name);
                cameraPending = true;
                stateChanged.run();
                showStatus("Waiting for camera…");
            }
        }
        // Runs after photo is restored, so a restored capture file is excluded from the stale
        // sweep.
        removeStalePhotos();
        return scroll;
    }

    /**
     * Ages use the calendar date in the America/Toronto zone rather than the device zone, so a
     * birthday takes effect at midnight in that zone.
     */
    private LocalDate today() {
        return LocalDate.now(ZoneId.of("America/Toronto"));
    }

    /**
     * Converts density-independent units to pixels; at a density of 2.0, dp(18) gives 36.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    /**
     * Cache subdirectory that holds every temporary photo; removeStalePhotos scans the same place.
     */
    private File captureDirectory() {
        return new File(activity.getCacheDir(), "age-check");
    }

    /**
     * Nulling the date fields and manualAge makes updateManualAge and activate skip manual
     * recalculation until showManualEntry builds new fields.
     */
    private void clearResult() {
        displayedBirth = null;
        dayInput = null;
        monthInput = null;
        yearInput = null;
        manualAge = null;
        results.removeAllViews();
    }

    /**
     * Ignored while a capture or recognition is in progress or after dispose. It takes a catalog
     * snapshot, deletes any earlier photo, creates a new empty temporary file, and passes its path
     * to the camera activity.
     */
    public void capture() {
        if (cameraPending || recognizing || closed) return;
        clearResult();
        capturedProducts = products.get();
        deletePhoto();
        try {
            File directory = captureDirectory();
            // A failure to create the directory is raised here so the catch below handles it the
            // same way as a launch failure.
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No cache directory");
            photo = File.createTempFile("id-", ".jpg", directory);
            Intent camera = new Intent(activity, CameraCaptureActivity.class);
            camera.putExtra("outputPath", photo.getAbsolutePath());
            // Set before launching, so a recreation during camera use saves the pending state;
            // stateChanged lets the host read isBusy.
            cameraPending = true;
            stateChanged.run();
            showStatus("Waiting for camera…");
            activity.startActivityForResult(camera, CAPTURE);
        } catch (Exception e) {
            cameraPending = false;
            deletePhoto();
            stateChanged.run();
            showRecovery("Camera unavailable. Search for a product or enter a birth date.");
        }
    }

    /**
     * A cancelled result, a missing file or a zero-length file counts as no photo, since
     * createTempFile leaves the file empty until the camera writes to it. A real photo is decoded
     * off the UI thread, and the bitmap then goes back to the UI thread for ML Kit.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CAPTURE) return;
        cameraPending = false;
        if (resultCode != Activity.RESULT_OK || photo == null || photo.length() == 0) {
            deletePhoto();
            stateChanged.run();
            showRecovery("No photo captured. Search for a product or enter a birth date.");
            return;
        }
        recognizing = true;
        showStatus("Reading photo…");
        // Copied to a local so the background task keeps this file even if photo is later
        // reassigned.
        File captured = photo;
        decoder.execute(() -> {
            try {
                Bitmap bitmap = decode(captured);
                activity.runOnUiThread(() -> recognize(bitmap));
            } catch (Exception | OutOfMemoryError e) {
                // Treat allocation failure like an unreadable photo.
                activity.runOnUiThread(this::recognitionFailed);
            }
        });
    }

    /**
     * Reads the dimensions first, then doubles inSampleSize until the longest side divided by it
     * is at most 3200. For an 8000 by 6000 image: 8000/1 and 8000/2 are too large, and 8000/4 =
     * 2000 fits, so the image decodes at 2000 by 1500. EXIF orientation is then applied.
     */
    private static Bitmap decode(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // A file that is not a decodable image leaves these dimensions unset, so it fails here
        // before any full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid photo");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 3200)
            options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decoded == null) throw new IOException("Cannot decode photo");
        int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Transpose means rotating 90 degrees and then mirroring horizontally; transverse
                // below does the same with 270 degrees.
                matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270); matrix.postScale(-1, 1); break;
            // Normal or unrecognised orientation returns the decoded bitmap without making a copy.
            default: return decoded;
        }
        Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                decoded.getHeight(), matrix, true);
        // Recycles the source only when a new bitmap was made, since createBitmap can return its
        // input.
        if (rotated != decoded) decoded.recycle();
        return rotated;
    }

    /**
     * First stage: scans for retail and linear barcode formats and keeps raw values of 6 to 14
     * digits only. When none are found, the same bitmap passes to text recognition, which then
     * owns recycling it. The scanner is closed in the completion listener once it has finished.
     */
    private void recognize(Bitmap bitmap) {
        if (closed) {
            bitmap.recycle();
            deletePhoto();
            return;
        }
        try {
            BarcodeScanner scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A,
                            Barcode.FORMAT_UPC_E, Barcode.FORMAT_ITF, Barcode.FORMAT_CODE_128)
                    .build());
            scanner.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnCompleteListener(task -> {
                        scanner.close();
                        List<String> codes = new ArrayList<>();
                        if (task.isSuccessful()) {
                            for (Barcode barcode : task.getResult()) {
                                if (barcode.getRawValue() != null
                                        && barcode.getRawValue().matches("[0-9]{6,14}")) {
                                    codes.add(barcode.getRawValue());
                                }
                            }
                        }
                        // When closed, recognizeText is still called because it handles recycling
                        // and deleting the photo.
                        if (codes.isEmpty() || closed) {
                            recognizeText(bitmap);
                            return;
                        }
                        bitmap.recycle();
                        finishRecognition();
                        // The exactDecoded flag is true because these digits came from a decoded
                        // barcode rather than from recognised text.
                        showBarcodeResult(codes, true, "Decoded barcode:\n" + String.join("\n", codes));
                    });
        } catch (Exception ignored) {
            recognizeText(bitmap);
        }
    }

    /**
     * Second stage: the recognizer is kept in a field so finishRecognition can close it. The
     * listener recycles the bitmap and calls finishRecognition before it checks closed, so the
     * busy flag and the photo are cleared even after dispose.
     */
    private void recognizeText(Bitmap bitmap) {
        if (closed) {
            bitmap.recycle();
            deletePhoto();
            return;
        }
        try {
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            recognizer.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnCompleteListener(task -> {
                        bitmap.recycle();
                        finishRecognition();
                        if (closed) return;
                        if (task.isSuccessful()) {
                            handlePhotoText(task.getResult().getText());
                        } else {
                            showUnknownAsId("Could not read the photo. Assuming it is an ID.");
                        }
                    });
        } catch (Exception ignored) {
            bitmap.recycle();
            recognitionFailed();
        }
    }

    /**
     * Shared failure path for decode errors and recognizer start-up errors; it skips the UI when
     * closed but still ends the recognition.
     */
    private void recognitionFailed() {
        if (!closed) showUnknownAsId("Could not read the photo. Assuming it is an ID.");
        finishRecognition();
    }

    /**
     * Ends a recognition by clearing the flag, deleting the photo and closing the recognizer; the
     * host is told only while the page is open.
     */
    private void finishRecognition() {
        recognizing = false;
        deletePhoto();
        if (recognizer != null) {
            recognizer.close();
            recognizer = null;
        }
        if (!closed) stateChanged.run();
    }

    private void showStatus(String value) {
        status.setText(value);
        status.setVisibility(View.VISIBLE);
    }

    /**
     * Routes text in a fixed order: identity evidence, then printed digits, then catalog name
     * matches, then beer wording, and otherwise an ID. Text that has a birth label and also
     * printed digits therefore goes to the birth date candidates.
     */
    private void handlePhotoText(String value) {
        List<BirthDateParser.Candidate> candidates = BirthDateParser.extract(value, today());
        boolean birthLabel = candidates.stream().anyMatch(candidate -> candidate.birthLabel);
        boolean identity = PhotoKindClassifier.hasIdentityEvidence(value, birthLabel);
        if (identity) {
            showCandidates(candidates);
            return;
        }
        // Digits read from text are not treated as decoded barcodes, so showBarcodeResult always
        // asks the user to confirm them.
        List<String> codes = BarcodeProductMatcher.printedCodes(value);
        if (!codes.isEmpty()) {
            showBarcodeResult(codes, false, value);
            return;
        }
        // Uses the snapshot from capture time, falling back to the live catalog when none was
        // taken.
        List<PhotoProductMatcher.Item> products = capturedProducts;
        if (products == null) products = this.products.get();
        List<PhotoProductMatcher.Match> matches = PhotoProductMatcher.match(value, products);
        // Only a single exact match opens directly. Several matches, or a non-exact one, show the
        // text, a dialog, and buttons that still work after the dialog is dismissed.
        if (matches.size() == 1 && matches.get(0).exact) {
            clearResult();
            showStatus("Product found: " + matches.get(0).item.name);
            openProduct.accept(matches.get(0).item.id);
        } else if (!matches.isEmpty()) {
            clearResult();
            showStatus("Text recognized, but the product is uncertain. Choose a matching product.");
            showRecognizedText(value);
            results.addView(action("Choose product (" + matches.size() + ")", () -> chooseProduct(matches)));
            results.addView(action("This is an ID", () -> showCandidates(candidates)));
            chooseProduct(matches);
        } else if (PhotoKindClassifier.hasBeerEvidence(value, false, false)) {
            // Beer wording without a catalog match opens a search using the first descriptive
            // line, which may be empty.
            openProductSearch.accept(bestProductQuery(value));
        } else {
            // Separates blank recognition from text that could not be classified; both end in
            // manual birth date entry.
            showUnknownAsId(value.trim().isEmpty() ? "No text detected. Assuming it is an ID."
                    : "Could not tell whether this is beer or an ID. Assuming it is an ID.");
        }
    }

    /**
     * Shows the recognised text as selectable, so the user can copy part of it.
     */
    private void showRecognizedText(String value) {
        TextView label = text("Recognized text", 16);
        label.setTypeface(null, Typeface.BOLD);
        results.addView(label);
        TextView recognized = text(value.trim().isEmpty() ? "(No text detected)" : value, 16);
        recognized.setTextIsSelectable(true);
        // Transient recognized evidence should not enter Android's instance state.
        recognized.setSaveEnabled(false);
        recognized.setPadding(dp(12), dp(12), dp(12), dp(12));
        recognized.setBackgroundColor(0xffe4f1f5);
        results.addView(recognized, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Maps codes to catalog items. A product opens directly only for a decoded barcode with
     * exactly one exact match. With no match, the first code becomes a search query. Otherwise the
     * recovery screen and a confirmation dialog are shown, so digits read from text with one exact
     * match are still confirmed.
     */
    private void showBarcodeResult(List<String> codes, boolean exactDecoded, String recognizedText) {
        List<PhotoProductMatcher.Item> products = capturedProducts;
        if (products == null) products = this.products.get();
        List<BarcodeProductMatcher.Match> matches = BarcodeProductMatcher.match(codes, products);
        if (exactDecoded && matches.size() == 1 && matches.get(0).exact) {
            clearResult();
            showStatus("Barcode matched: " + codes.get(0));
            openProduct.accept(matches.get(0).item.id);
            return;
        }
        if (matches.isEmpty()) {
            // Nothing matched locally; search by the code instead.
            openProductSearch.accept(codes.get(0));
            return;
        }
        showRecovery("Barcode / printed digits: " + String.join(", ", codes)
                + ". Confirm the product below.", recognizedText);
        if (matches.isEmpty()) return;
        // Builds the confirmation dialog from the match list; each label shows name, code and
        // category, and marks partial matches.
        Runnable choose = () -> {
            String[] labels = new String[matches.size()];
            for (int i = 0; i < matches.size(); i++) {
                BarcodeProductMatcher.Match match = matches.get(i);
                labels[i] = match.item.name + "\n" + match.item.code + " · " + match.item.category
                        + (match.exact ? "" : " · Partial barcode");
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Confirm barcode match")
                    .setItems(labels, (dialog, choice) ->
                            openProduct.accept(matches.get(choice).item.id))
                    .setNegativeButton("Cancel", null)
                    .show();
        };
        // The button reopens the same dialog after it is dismissed; choose.run shows it right
        // away.
        results.addView(action("Choose product (" + matches.size() + ")", choose));
        choose.run();
    }

    /**
     * Splits on any line break and returns the first line, with whitespace collapsed, that has a
     * letter, is 3 to 40 characters long, and contains none of the listed words. The word check
     * matches substrings, so a line such as "Pale" is skipped because it contains ALE. It returns
     * an empty string when no line qualifies.
     */
    private String bestProductQuery(String recognizedText) {
        String[] lines = recognizedText.split("\\R");
        for (String line : lines) {
            String cleaned = line.trim().replaceAll("\\s+", " ");
            // Take the first short line with letters that is not generic beer or volume wording.
            if (cleaned.matches("(?i).*[A-ZÀ-ÿ].*") && cleaned.length() >= 3 && cleaned.length() <= 40
                    && !cleaned.matches("(?i).*(BEER|BI[EÈ]RE|LAGER|ALE|ALC|VOL|ML|CL|CAN|BOTTLE).*")) {
                return cleaned;
            }
        }
        return "";
    }

    /**
     * Falls back to manual birth date entry and adds a button to switch to an empty product
     * search.
     */
    private void showUnknownAsId(String message) {
        // Offer a way back to product search in case the photo was beer.
        showManualEntry(message + " Enter the birth date below.", null);
        results.addView(action("This is beer — search products", () -> openProductSearch.accept("")));
    }

    /**
     * Turns off all-caps so labels keep the case they are given.
     */
    private Button action(String label, Runnable callback) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(v -> callback.run());
        return button;
    }

    /**
     * Callers pass only non-empty lists, since the dialog title reads the first match's preferred
     * flag.
     */
    private void chooseProduct(List<PhotoProductMatcher.Match> matches) {
        String[] labels = new String[matches.size()];
        for (int i = 0; i < matches.size(); i++) {
            PhotoProductMatcher.Item match = matches.get(i).item;
            // Shows the product code, or the numeric id when the code is empty.
            labels[i] = match.name + "\n" + match.category + " · "
                    + (match.code.isEmpty() ? String.valueOf(match.id) : match.code);
        }
        new AlertDialog.Builder(activity)
                .setTitle(matches.get(0).item.preferred ? "Products in selected category"
                        : "Products in other categories")
                .setItems(labels, (dialog, which) -> openProduct.accept(matches.get(which).item.id))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showRecovery(String message) {
        showRecovery(message, null);
    }

    /**
     * Recovery screen with optional recognised text and a query field. "Find product" tries
     * printed digits first and then name matching against the live catalog.
     */
    private void showRecovery(String message, String recognizedText) {
        clearResult();
        showStatus(message);
        if (recognizedText != null) showRecognizedText(recognizedText);
        EditText query = new EditText(activity);
        query.setHint("Product barcode or name");
        query.setSingleLine(true);
        selectAllOnFocus(query);
        query.setSaveEnabled(false);
        results.addView(query, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        results.addView(action("Find product", () -> {
            // Digits typed here are treated as printed, not decoded, so even a single exact match
            // still asks for confirmation.
            List<String> codes = BarcodeProductMatcher.printedCodes(query.getText().toString());
            if (!codes.isEmpty()) {
                showBarcodeResult(codes, false, query.getText().toString());
                return;
            }
            List<PhotoProductMatcher.Match> matches =
                    PhotoProductMatcher.match(query.getText().toString(), products.get());
            if (matches.isEmpty()) showStatus("No matches. Try another name or refresh the product catalog.");
            else chooseProduct(matches);
        }));
        results.addView(action("Enter birth date", () -> showManualEntry("Enter birth date", null)));
    }

    /**
     * Uses the only labelled candidate when there is exactly one; otherwise uses the single
     * candidate when none are labelled. Two labelled dates, or several unlabelled ones, go to
     * manual entry; one labelled date among unlabelled ones is used directly.
     */
    private void showCandidates(List<BirthDateParser.Candidate> candidates) {
        clearResult();
        BirthDateParser.Candidate chosen = null;
        int labelled = 0;
        for (BirthDateParser.Candidate candidate : candidates)
            if (candidate.birthLabel) { chosen = candidate; labelled++; }
        if (labelled == 1) showAge(chosen.date);
        // Use a single unlabelled date; anything else needs manual entry.
        else if (labelled == 0 && candidates.size() == 1) showAge(candidates.get(0).date);
        else showManualEntry("Birth date unclear. Enter it below.", null);
    }

    /**
     * Clears the views directly instead of calling clearResult, so displayedBirth stays set for
     * activate. Tapping the heading opens manual entry filled with this date.
     */
    private void showAge(LocalDate birth) {
        displayedBirth = birth;
        results.removeAllViews();
        status.setText("");
        status.setVisibility(View.GONE);
        TextView heading = text("Birth Date: " + birth, 24);
        heading.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                android.R.drawable.ic_menu_edit, 0);
        heading.setCompoundDrawablePadding(dp(8));
        heading.setTooltipText("Tap to correct birth date");
        heading.setContentDescription("Birth date " + birth + ". Tap to correct.");
        heading.setOnClickListener(v -> showManualEntry("Correct birth date", birth));
        results.addView(heading);
        TextView age = text(String.valueOf(BirthDateParser.age(birth, today())), 96);
        age.setTypeface(null, Typeface.BOLD);
        age.setTextColor(0xff167d8d);
        age.setContentDescription(age.getText() + " years old");
        results.addView(age);
    }

    /**
     * Builds the year, month and day fields and a live age display. Any initial date is written
     * before the watchers are attached, so a single updateManualAge call follows instead of one
     * call per field.
     */
    private void showManualEntry(String heading, LocalDate initial) {
        clearResult();
        showStatus(heading);
        LinearLayout fields = new LinearLayout(activity);
        yearInput = dateField(fields, "Year", "YYYY", 4);
        monthInput = dateField(fields, "Month", "MM", 2);
        dayInput = dateField(fields, "Day", "DD", 2);
        results.addView(fields, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        manualAge = text("—", 64);
        manualAge.setTextColor(0xff167d8d);
        manualAge.setTypeface(null, Typeface.BOLD);
        manualAge.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        results.addView(manualAge);
        if (initial != null) {
            yearInput.setText(String.valueOf(initial.getYear()));
            // Month and day are written without zero padding, for example 3 rather than 03;
            // Integer.valueOf parses either form.
            monthInput.setText(String.valueOf(initial.getMonthValue()));
            dayInput.setText(String.valueOf(initial.getDayOfMonth()));
        }
        TextWatcher recalculate = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { updateManualAge(); }
        };
        yearInput.addTextChangedListener(recalculate);
        monthInput.addTextChangedListener(recalculate);
        dayInput.addTextChangedListener(recalculate);
        updateManualAge();
    }

    /**
     * Adds a labelled numeric field, capped at the given length, as a weighted column in the row;
     * the four-digit year gets weight 1.4 against 1 for the others.
     */
    private EditText dateField(LinearLayout row, String label, String hint, int length) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(4), 0, dp(4), 0);
        column.addView(text(label, 14));
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setSingleLine(true);
        field.setSelectAllOnFocus(true);
        selectAllOnFocus(field);
        field.setSaveEnabled(false);
        field.setHint(hint);
        field.setContentDescription("Birth " + label.toLowerCase(Locale.ROOT));
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
        field.setGravity(Gravity.CENTER);
        field.setTextSize(22);
        field.setMinimumHeight(dp(52));
        // Day is the last field, so its keyboard action is Done and the others move to the next
        // field.
        field.setImeOptions(label.equals("Day") ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        column.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, length == 4 ? 1.4f : 1));
        return field;
    }

    /**
     * The posted selectAll runs after the focus change has finished, so the whole value is
     * selected when the user taps into the field.
     */
    private void selectAllOnFocus(EditText field) {
        // Select again once the focus event has settled, but only if this field still has focus.
        field.setSelectAllOnFocus(true);
        field.setOnFocusChangeListener((view, focused) -> {
            if (!focused) return;
            field.post(() -> {
                if (field.hasFocus()) field.selectAll();
            });
        });
    }

    /**
     * Non-null only while manual entry is shown, which is what updateManualAge and activate check.
     */
    private TextView manualAge;

    /**
     * Shows nothing until the year has four digits. It then validates the year alone, the year
     * with the month, and finally the full date, moving field forward at each step so an error
     * marks the part that failed. When the parts entered leave the age open, the two values differ
     * and are shown as a range such as 33–34.
     */
    private void updateManualAge() {
        if (manualAge == null) return;
        manualAge.setText("—");
        manualAge.setContentDescription("Age not yet available");
        for (EditText field : new EditText[] { yearInput, monthInput, dayInput }) field.setError(null);
        String yearText = yearInput.getText().toString();
        String monthText = monthInput.getText().toString();
        String dayText = dayInput.getText().toString();
        if (yearText.length() != 4) return;
        EditText field = yearInput;
        try {
            int year = Integer.parseInt(yearText);
            PartialBirthDate.ages(year, null, null, today());
            Integer month = monthText.isEmpty() ? null : Integer.valueOf(monthText);
            if (month != null) { field = monthInput; PartialBirthDate.ages(year, month, null, today()); }
            // A non-numeric value raises NumberFormatException, a subclass of
            // IllegalArgumentException, so it reaches the same catch and marks the current field.
            field = dayInput;
            Integer day = dayText.isEmpty() ? null : Integer.valueOf(dayText);
            int[] ages = PartialBirthDate.ages(year, month, day, today());
            manualAge.setText(ages[0] == ages[1] ? String.valueOf(ages[0])
                    : ages[0] + "\u2013" + ages[1]);
            manualAge.setContentDescription(manualAge.getText() + " years old");
        } catch (DateTimeException | IllegalArgumentException e) {
            // Mark the field whose value made the date invalid.
            field.setError("Enter a valid birth date, not in the future.");
        }
    }

    /**
     * FLAG_SECURE blocks screenshots and screen capture while the page is active. The age is then
     * recomputed, since the date may have changed while the page was hidden.
     */
    public void activate() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (manualAge != null) updateManualAge();
        else if (displayedBirth != null) showAge(displayedBirth);
    }

    public void deactivate() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * The host reads this to know whether the camera or recognition is still in progress.
     */
    public boolean isBusy() {
        return cameraPending || recognizing;
    }

    /**
     * The date and age shown are not saved; only the pending flag and the bare file name are.
     */
    public void onSaveInstanceState(Bundle out) {
        // Save only the camera state, not the visible date or age.
        out.putBoolean("cameraPending", cameraPending);
        if (cameraPending && photo != null) {
            // Restore only this application-owned filename, not an arbitrary path or image.
            out.putString("captureName", photo.getName());
        }
    }

    /**
     * The result of delete is ignored, and the reference is cleared either way.
     */
    private void deletePhoto() {
        if (photo != null) {
            photo.delete();
            photo = null;
        }
    }

    /** Removes temporary ID photos older than a day left by an interrupted previous attempt. */
    private void removeStalePhotos() {
        // listFiles returns null when the directory does not exist yet, for example before the
        // first capture.
        File[] files = captureDirectory().listFiles();
        if (files == null) return;
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so files last modified more than a day ago are
        // removed.
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File file : files) {
            if (file.getName().startsWith("id-") && !file.equals(photo) && file.lastModified() < cutoff) {
                file.delete();
            }
        }
    }

    /**
     * Setting closed makes pending callbacks drop their results, and shutdown lets a running
     * decode finish without taking new work. A photo still in use is left for the recognition path
     * to delete, or for removeStalePhotos to sweep later.
     */
    public void dispose() {
        closed = true;
        decoder.shutdown();
        if (!recognizing && !cameraPending) deletePhoto();
    }
}
