package com.just.print.simclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimClientActivity extends Activity {
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * A single worker thread runs disk and network tasks one at a time, in the order they were
	 * submitted.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private volatile boolean closed;
	private boolean saving;
	private ImageButton connection, refresh;
	private LinearLayout refreshProgress;
	private AutoCompleteTextView product;
	private Spinner category;
	private String selectedCategory;
	private Button moving;
	private LocalMovingPlanPage movingPlan;
	private final EditText[] quantities = new EditText[4];
	private final EditText[] prices = new EditText[2];
	private String server;
	private ProductCatalog catalog;
	private JSONObject selected;
	private final CompletionEchoGuard completionEcho = new CompletionEchoGuard();
	private Runnable pendingSearch;
	private Integer editedFromProductId, requestedProductId;
	private int generation;
	private boolean optimisticLocalPending;
	private boolean settingText;
	private List<String> categories = new ArrayList<>();
	/**
	 * This list is static, so every instance shares it. All access synchronizes on the list itself
	 * because merges can run off the main thread.
	 */
	private static final List<String> mergeOverwriteDetails = new ArrayList<>();

	private void invalidateSelection() {
		completionEcho.reset();
		// Bumping generation lets holders of the old value tell that the selection changed.
		// Removing the queued search keeps it from running against cleared fields.
		generation++;
		if (pendingSearch != null) main.removeCallbacks(pendingSearch);
		selected = null;
		updateCatalogTotals();
		for (EditText price : prices) price.setText("");
		enableValues(true);
		for (EditText quantity : quantities) quantity.setText("");
		product.dismissDropDown();
		// An empty adapter stops the dropdown from offering matches for the cleared text.
		product.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>()));
	}

	private void search(String query, int generation, boolean complete) {
		if (catalog == null || catalog.size() == 0) { message("No local products. Set the POS address, then tap Refresh.", false); return; }
		// With no category selected the result is always empty; it never falls back to searching
		// every category.
		List<ProductCatalog.Product> found = selectedCategory == null ? new ArrayList<>() : catalog.search(query, selectedCategory);
		// An empty result passes -1 as the first id.
		if (ProductAutoSelection.shouldSelect(found.size(), found.isEmpty() ? -1 : found.get(0).id, editedFromProductId)) {
			ProductCatalog.Product match = found.get(0);
			// Auto-selection cancels the queued search and bumps generation, so a later search
			// cannot replace the chosen product.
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
		// When the only match is the product already being edited, inline completion is skipped.
		boolean uniqueCurrentProduct = found.size() == 1 && editedFromProductId != null
				&& found.get(0).id == editedFromProductId;
		// Completion runs only with the caret at the end, no selected range and no input-method
		// composition in progress. Otherwise replacing the text would move the cursor or break the
		// composition.
		if (!uniqueCurrentProduct && complete && product.hasFocus()
				&& product.getSelectionStart() == text.length() && product.getSelectionEnd() == text.length()
				&& BaseInputConnection.getComposingSpanStart(text) < 0) {
			String typed = text.toString();
			String completion = ProductCatalog.complete(typed, found);
			if (!completion.equals(typed)) {
				// Listeners can check settingText to ignore this programmatic change. The finally
				// block clears it even if setText throws.
				settingText = true;
				try {
					// Passing false keeps this setText from starting the view's own filtering.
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

	private void updateCategories(boolean reset) {
		categories = catalog == null ? new ArrayList<>() : catalog.categories();
		// A forced reset, or a category that no longer exists, falls back to the catalog default.
		if (reset || !categories.contains(selectedCategory)) selectedCategory = catalog == null ? null : catalog.defaultCategory();
		List<String> labels = new ArrayList<>();
		for (String value : categories) labels.add(value.isEmpty() ? "Uncategorized" : value);
		/* Bind color to category identity, not to its list row. */
		final List<String> categoryNames = new ArrayList<>(categories);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels) {
			private View style(View view, int position, boolean drop) {
				TextView text = (TextView) view;
				// Colors come from the raw name, not the label, because empty names are shown as
				// "Uncategorized".
				int color = ProductCatalog.categoryColor(categoryNames.get(position));
				// A color of 0 means uncolored: white background, normal weight and a wider indent
				// in the dropdown.
				text.setBackgroundColor(color == 0 ? 0xffffffff : color);
				// Only these two category colors get white text; every other color gets dark text.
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
			// A category missing from the list falls back to the first entry.
			if (index < 0) index = 0;
			selectedCategory = categories.get(index);
			category.setSelection(index);
		} else selectedCategory = null;
		category.setEnabled(!saving && !categories.isEmpty());
	}

	private void busy(boolean value) {
		saving = value;
		// The plan page is not marked busy while an optimistic local change is pending.
		if (movingPlan != null) movingPlan.setExternalBusy(value && !optimisticLocalPending);
		product.setEnabled(!value); category.setEnabled(!value && !categories.isEmpty()); connection.setEnabled(!value); refresh.setEnabled(!value);
		moving.setEnabled(!value);
		updateTabs(); enableValues(!value);
	}

	private void loadCatalog() { loadCatalog(false); }

	private void loadCatalog(boolean refreshAfterLoad) {
		invalidateSelection();
		// The old catalog is dropped before loading, so nothing can act on another address's data.
		catalog = null;
		busy(true);
		message("Loading local products…", false);
		// The address is captured now; the background read and the later refresh use this value
		// even if server changes.
		String base = server;
		io.execute(() -> {
			// If reading or parsing fails, loaded stays null and this warning is shown with an
			// empty catalog.
			ProductCatalog loaded = null; String text = "Local data needs verification. Tap Refresh before editing.";
			try {
				SharedPreferences preferences = getSharedPreferences("product_catalogs", MODE_PRIVATE);
				boolean pending = preferences.getBoolean("pending:" + base, false);
				String json = preferences.getString(base, "[]");
				loaded = new ProductCatalog(new org.json.JSONArray(json));
				text = loaded.size() + " products loaded locally. " + (pending ? "A previous update was not confirmed; use Refresh or Force Upload to recover." : "Tap Refresh to download the latest data.");
			} catch (Exception error) { }
			ProductCatalog result = loaded; String message = text;
			main.post(() -> {
				// Once the activity is closed, the result is discarded without touching views.
				if (closed) return;
				catalog = result; updateCatalogTotals(); updateCategories(true); busy(false); message(message, false);
				if (refreshAfterLoad && !base.isEmpty()) refreshCatalog();
				else {
					// A requested product is applied once and cleared before selection.
					Integer requested = requestedProductId;
					if (requested != null) { requestedProductId = null; selectProductById(requested); }
				}
			});
		});
	}

	private void persistCatalog(String base, ProductCatalog loaded) throws Exception {
		org.json.JSONArray saved = new org.json.JSONArray(loaded.serialize());
		for (int index = 0; index < saved.length(); index++) {
			JSONObject row = saved.getJSONObject(index);
			String stamp = row.optString("last_modified", "").trim();
			// Timestamps are normalized before storing so that later comparisons see one format.
			if (!stamp.isEmpty()) row.put("last_modified", canonicalSyncTimestamp(stamp));
		}
		// The pending flag is removed in the same commit as the data, so it clears only when the
		// save succeeds. commit() returns false on failure.
		if (!getSharedPreferences("product_catalogs", MODE_PRIVATE).edit()
				.putString(base, saved.toString()).remove("pending:" + base)
				.commit()) throw new IOException("Local storage could not be updated");
	}

	/** Drops fractional seconds from UTC timestamps; other values are only trimmed. */
	private static String canonicalSyncTimestamp(String value) {
		if (value == null) return "";
		String stamp = value.trim();
		// Anything between the seconds and the final Z is dropped, not only fractions. Values
		// without a T date-time shape ending in Z stay as they are.
		return stamp.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*Z")
				? stamp.substring(0, 19) + "Z" : stamp;
	}

	private static String productKey(JSONObject row) {
		String barcode = row.optString("code", "").trim();
		// Only all-digit barcodes get a key. Every other row gets an empty key and is never merged
		// by barcode.
		if (barcode.matches("[0-9]+")) return "barcode:" + barcode;
		return "";
	}

	private static JSONArray mergeProductDelta(JSONArray current, JSONArray delta) throws Exception {
		java.util.LinkedHashMap<String, JSONObject> merged = new java.util.LinkedHashMap<>();
		// Details are reset at the start of each merge, so the summary describes only the latest
		// one.
		synchronized (mergeOverwriteDetails) { mergeOverwriteDetails.clear(); }
		for (int index = 0; index < current.length(); index++) {
			JSONObject row = current.getJSONObject(index);
			putProductWithoutCollision(merged, productKey(row), row);
		}
		// Delta rows go in after current rows, so a delta row replaces a current row with the same
		// barcode. The replaced row keeps its original position.
		for (int index = 0; index < delta.length(); index++) {
			JSONObject row = delta.getJSONObject(index);
			putProductWithoutCollision(merged, productKey(row), row);
		}
		/* Deduplicate the merged rows by their internal id. */
		JSONArray normalized = new JSONArray(); java.util.LinkedHashMap<String, JSONObject> rows = new java.util.LinkedHashMap<>();
		for (JSONObject row : merged.values()) {
			String identity = row.optString("local_id", "").trim();
			if (identity.isEmpty()) identity = row.optString("id", "").trim();
			// local_id wins over id. A row without a numeric identity gets a positional key
			// instead. A later duplicate id replaces the earlier row in that row's position.
			String key = identity.matches("-?[0-9]+") ? "id:" + identity : "row:" + rows.size();
			rows.put(key, row);
		}
		for (JSONObject row : rows.values()) normalized.put(row);
		return normalized;
	}

	private static String mergeOverwriteSummary() {
		synchronized (mergeOverwriteDetails) {
			if (mergeOverwriteDetails.isEmpty()) return "Merge overwrites: 0";
			StringBuilder text = new StringBuilder("Merge overwrites: ").append(mergeOverwriteDetails.size())
					.append(" (first 10):\n");
			for (String detail : mergeOverwriteDetails) text.append("- ").append(detail).append("\n");
			return text.toString().trim();
		}
	}

	private static String syncConflictSummary(JSONObject response) {
		JSONArray conflicts = response.optJSONArray("conflicts");
		if (conflicts == null || conflicts.length() == 0) return "Time conflicts: 0";
		StringBuilder text = new StringBuilder("Time conflicts: ").append(conflicts.length()).append(" (first 10):\n");
		// Only the first 10 conflicts are listed, but the header counts all of them. Entries that
		// are not objects are skipped.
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

	private static void putProductWithoutCollision(java.util.LinkedHashMap<String, JSONObject> rows,
			String key, JSONObject row) {
		if (key.isEmpty()) {
			String unused = "row:" + rows.size();
			while (rows.containsKey(unused)) unused += "#";
			rows.put(unused, row);
		} else if (!rows.containsKey(key)) {
			rows.put(key, row);
		} else {
			synchronized (mergeOverwriteDetails) {
				// Only the first 10 overwrites are recorded, but every later row still replaces
				// the earlier one.
				if (mergeOverwriteDetails.size() < 10)
					mergeOverwriteDetails.add(productDiagnostic(key, rows.get(key), row));
			}
			rows.put(key, row);
		}
	}

	private void refreshCatalog() {
		// Refresh is ignored while another load or save is running.
		if (saving) return;
		if (server.isEmpty()) { message("Enter the POS address in Settings first.", false); return; }
		/* Verify the saved catalog before clearing the selected product. */
		try {
			String localJson = getSharedPreferences("product_catalogs", MODE_PRIVATE)
					.getString(server, "[]");
			new ProductCatalog(new org.json.JSONArray(localJson));
		} catch (Exception error) {
			message("Refresh is blocked because the saved product data could not be verified. Do not overwrite it.",
					true);
			return;
		}
		// The id and code are read before invalidateSelection clears selected. -1 and "" mean
		// nothing was selected.
		int keptId = selected == null ? -1 : selected.optInt("id", -1);
		String keptCode = selected == null ? "" : selected.optString("code", "").trim();
		invalidateSelection();
		busy(true);
		refreshProgress.setVisibility(android.view.View.VISIBLE);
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
		String activationSnapshotKey = "activation_snapshot:" + base + ":" + activationUserId;
		boolean completeSnapshotActive = getPreferences(MODE_PRIVATE)
				.getBoolean(activationSnapshotKey, false);
		io.execute(() -> {
			// Views are restored only if the activity is still open.
			main.post(() -> { if (!closed) { refreshProgress.setVisibility(android.view.View.GONE); busy(false); } });
		});
	}

}
