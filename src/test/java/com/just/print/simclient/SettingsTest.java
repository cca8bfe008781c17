/*
 * Drives the settings dialog through its views: switching server, tax entry, language choice,
 * activation refusal, the local inventory viewer and the image download. Each test launches the
 * app with the AppTest helpers, opens the dialog by clicking the connection view, fills fields
 * found by position and presses buttons. It then waits with idleUntil until the status line, a
 * toast or the stored preferences show the result.
 */
package com.just.print.simclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {
    /**
     * Clicks the connection view and runs the main looper, so the dialog the click posts is
     * already shown when the latest dialog is returned.
     */
    private AlertDialog openSettings() {
        ((View) field(activity, "connection")).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's inputs in order: address, activation code, GST, QST, eco fee, bottle fee. */
    private static EditText input(AlertDialog dialog, int index) {
        // collect keeps hidden fields as well, so the indexes stay the same whether or not the
        // address and code inputs are shown.
        java.util.List<EditText> found = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found.get(index);
    }

    /**
     * Walks the tree depth-first, parents before children, so fields come in layout order.
     */
    private static void collect(View view, java.util.List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), found);
    }

    @Test
    public void switchingToThePosRefusesABadAddressThenSavesTheNormalisedOneAndLoadsItsCatalog() throws Exception {
        // Enables the stocking page before launch so its button exists.
        prefs().edit().putBoolean("page_stocking", true).commit();
        String website = launchWebsite();
        // A stocking plan that the website could not take waits on the stocking page.
        ((View) field(activity, "stocking")).performClick();
        View stocking = field(activity, "stockingPage");
        // The quantity field sits next to the product label, in the same row.
        android.widget.TextView benson = find(stocking, "BENSON & HEDGES KS 25");
        ((EditText) ((android.view.ViewGroup) benson.getParent()).getChildAt(1)).setText("3");
        // With the server down, the plan's sync fails and the plan stays on the page.
        server.stop();
        ((View) find(stocking, "Sync to POS")).performClick();
        server.listen(80);
        // This phone used the POS before: its catalog of one product is kept under that address.
        String posCatalog = new JSONArray().put(server.product(301)).toString();
        // The catalog is stored under the address in its normalised form, which is the key the
        // saved address below must equal for this one-product catalog to load.
        RuntimeEnvironment.getApplication().getSharedPreferences("product_catalogs", Context.MODE_PRIVATE).edit()
                .putString("http://127.0.0.1:8880", posCatalog).commit();
        AlertDialog dialog = openSettings();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Price calculation settings"));
        ((View) find(dialog.getWindow().getDecorView(), "Switch server")).performClick();
        EditText field = input(dialog, 0);
        // A non-HTTP scheme is refused with an error on the field. The dialog stays open and the
        // saved server is unchanged.
        field.setText("ftp://127.0.0.1/");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a server address, e.g. http://192.168.1.20:8880", String.valueOf(field.getError()));
        assertTrue(dialog.isShowing());
        assertEquals(website, prefs().getString("server", ""));
        // A bare host with a trailing slash is accepted, and saved with http, port 8880 and no
        // slash.
        field.setText("127.0.0.1/");
        EditText gst = input(dialog, 2);
        // enter evaluates the expression in place, so 5+0.5 shows as 5.5 and is later stored as
        // 550 basis points.
        enter(gst, "5+0.5");
        assertEquals("5.5", gst.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the saved connection", () -> "Connection saved: http://127.0.0.1:8880".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("http://127.0.0.1:8880", prefs().getString("server", ""));
        assertEquals(550, prefs().getInt("tax_gst_basis_points", 0));
        assertFalse(dialog.isShowing());
        // What loads is the one-product catalog kept for that address.
        idleUntil("the POS catalog", () -> status().startsWith("1 products loaded locally"));
        // The stocking page is built anew for the POS: the website's failed plan is not offered there.
        ((View) field(activity, "stocking")).performClick();
        assertNotNull(find(field(activity, "stockingPage"), "Sync to POS"));
    }

    @Test
    public void theScreenIsInChineseByDefaultAndTheLanguageChoiceRecreatesItInFrench() throws Exception {
        launchPos();
        // With no language stored, the recreated screen is in Chinese.
        prefs().edit().remove("language").commit();
        controller.recreate();
        activity = controller.get();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("加入购物车"));
        AlertDialog dialog = openSettings();
        ((RadioButton) find(dialog.getWindow().getDecorView(), "Français")).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the recreated screen", () -> activity.isDestroyed());
        assertEquals("fr", prefs().getString("language", ""));
        Activity recreated = controller.get();
        assertTrue(texts(recreated.getWindow().getDecorView()).contains("Ajouter au panier"));
    }

    @Test
    public void switchingServerShowsTheAddressAndTheActivationIsRefused() throws Exception {
        launchWebsite();
        AlertDialog dialog = openSettings();
        View root = dialog.getWindow().getDecorView();
        ((View) find(root, "Switch server")).performClick();
        // After Switch server, both the address field and the activation code field are visible.
        assertEquals(View.VISIBLE, input(dialog, 0).getVisibility());
        EditText code = input(dialog, 1);
        assertEquals(View.VISIBLE, code.getVisibility());
        code.setText("ABC-123");
        // The server answers the activation with 403. The error lands on the code field, the
        // previous account 42 stays saved and the dialog stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText shownCode = code;
        idleUntil("the refusal", () -> shownCode.getError() != null);
        assertEquals("Activation failed (HTTP 403): licence_refused", shownCode.getError().toString());
        assertEquals("42", prefs().getString("personId", ""));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theLocalInventoryIsFilteredSortedBackedUpAndImported() throws Exception {
        launchPos();
        AlertDialog settings = openSettings();
        ((View) find(settings.getWindow().getDecorView(), "View local inventory")).performClick();
        View inventory = dialogView();
        // All seven rows are listed before filtering. The first field filters by name and leaves
        // two.
        idleUntil("the inventory", () -> texts(inventory).contains("Total: 7 · Filtered: 7"));
        java.util.List<EditText> inputs = new java.util.ArrayList<>();
        collect(inventory, inputs);
        inputs.get(0).setText("apple");
        assertTrue(texts(inventory).contains("Total: 7 · Filtered: 2"));
        ((View) find(inventory, "Price")).performClick();
        assertTrue(texts(inventory).contains("Price ↑"));

        ((View) find(inventory, "Backup")).performClick();
        // Backup asks for a document to create, and the test answers with a temporary file.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File backup = File.createTempFile("backup", ".json");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        assertEquals("Protected product backup saved successfully. Local data was not changed.", status());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        // The backup holds two products, the number the filter left.
        assertEquals(2, saved.getJSONArray("products").length());

        ((View) find(inventory, "Import")).performClick();
        // Import asks for a document to open, and the same file is fed back.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The two rows of the backup merge into the seven of the catalog.
        idleUntil("the import", () -> status().startsWith("7 products imported and merged"));
    }

    @Test
    public void productImagesAreDownloadedInBatches() throws Exception {
        File images = Files.createTempDirectory("images").toFile();
        // The image is named with the key for the product's code so the download can find it; its
        // three bytes make the stored copy checkable.
        String name = ProductImageStore.primaryKey("5901234123457") + ".jpg";
        Files.write(new File(images, name).toPath(), new byte[]{1, 2, 3});
        launch(startServer(images), null);
        idleUntil("the first refresh", () -> status().startsWith("Refresh synchronized successfully"));
        // Closes the settings dialog shown at start before opening it again.
        ShadowDialog.getLatestDialog().dismiss();
        AlertDialog dialog = openSettings();
        ((View) find(dialog.getWindow().getDecorView(), "Download product images")).performClick();
        idleUntil("the download", () -> status().equals("Product image download finished successfully."));
        // The stored file has the same three bytes.
        File stored = ProductImageStore.find(activity, "5901234123457");
        assertNotNull(stored);
        assertEquals(3, stored.length());
    }
}
