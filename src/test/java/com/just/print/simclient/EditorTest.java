/*
 * Tests the product editor on the activity's editing page: searching within a category, inline
 * completion and automatic selection, the quantity and price fields filled when a product is
 * selected, and edits saved back. Saves are triggered by leaving a field, and each test waits on
 * the status line or on the stub server before it asserts. A POS edit is saved and then verified.
 * A website edit goes to a sync endpoint, which refuses a change once another till has changed the
 * same product after the phone's sync. Renaming, moving a product to another category and showing
 * a stored product image are covered as well.
 */
package com.just.print.simclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;

public class EditorTest extends AppTest {
    @Test
    public void searchCompletesInlineAndSelectsTheOnlyMatch() throws Exception {
        launchPos();
        android.widget.Spinner category = field(activity, "category");
        java.util.List<String> categories = field(activity, "categories");
        category.setSelection(categories.indexOf("EPICERIE"));
        idleUntil("category", () -> "EPICERIE".equals(field(activity, "selectedCategory")));
        AutoCompleteTextView product = field(activity, "product");
        product.requestFocus();
        product.setText("ap");
        // Puts the cursor at the end of the typed text so the completion is added after it.
        product.setSelection(2);
        // The typed "ap" is kept, and the rest of the two matches' shared start is added after it.
        idleUntil("completion", () -> product.getText().toString().equals("apPLE "));
        assertTrue(status().startsWith("Found 2 products"));
        // The typist's next key repeats the completion shown: it is not added again.
        product.getText().append("p");
        assertEquals("apPLE ", product.getText().toString());
        // A query with exactly one match selects it without a tap.
        product.setText("juice");
        idleUntil("auto-selection", () -> field(activity, "selected") != null);
        assertEquals(301, ((JSONObject) field(activity, "selected")).getInt("id"));
        assertTrue(status().startsWith("Product selected automatically"));
    }

    @Test
    public void selectingFillsTheFieldsAndDerivedFigures() throws Exception {
        launchPos();
        select("BIERE", "HEINEKEN");
        EditText[] quantities = field(activity, "quantities");
        EditText[] prices = field(activity, "prices");
        assertEquals("2", quantities[0].getText().toString());
        assertEquals("8", quantities[2].getText().toString());
        assertEquals("5", quantities[3].getText().toString());
        assertEquals("10.99", prices[0].getText().toString());
        assertEquals("14.99", prices[1].getText().toString());
        assertEquals("Weekly sales: 42", ((TextView) field(activity, "weeklySales")).getText().toString());
        // 14.99 + GST 0.75 + QST 1.50, the eco fee 6 × 0.02 and its taxes 0.02, the bottle fee 6 × 0.10.
        assertEquals("Price with tax: $17.98", ((TextView) field(activity, "priceWithTax")).getText().toString());
        // A bottle of 1.5 L takes the stored bottle fee, 2 L the 25-cent one.
        java.lang.reflect.Method bottleFee = SimClientActivity.class.getDeclaredMethod("defaultBottleFeeCents", JSONObject.class);
        // The method is private, so it is called through reflection. invoke boxes the int result,
        // and assertEquals compares it as an Integer.
        bottleFee.setAccessible(true);
        assertEquals(10, bottleFee.invoke(activity, new JSONObject().put("mnemonic", "CIDRE 1.5L")));
        assertEquals(25, bottleFee.invoke(activity, new JSONObject().put("mnemonic", "CIDRE 2L")));
    }

    @Test
    public void anEditedStockIsSavedAndVerifiedOnThePos() throws Exception {
        launchPos();
        select("EPICERIE", "JUICE");
        EditText forSale = ((EditText[]) field(activity, "quantities"))[0];
        // The field evaluates "7+1" to 8 on leaving. That 8 is saved and also written back into
        // the field.
        enter(forSale, "7+1");
        idleUntil("the verified save", () -> status().startsWith("Saved and verified on AikaPos"));
        assertEquals(8, server.product(301).getInt("stock1"));
        assertEquals("8", forSale.getText().toString());
    }

    @Test
    public void aPercentOnThePriceIsAMarkupOnCost() throws Exception {
        launchPos();
        select("EPICERIE", "JUICE");
        EditText price = ((EditText[]) field(activity, "prices"))[1];
        // A trailing percent is a markup on cost: "20%" gives 3.00, so this product's cost is
        // 2.50.
        enter(price, "20%");
        idleUntil("the calculated price", () -> price.getText().toString().equals("3.00"));
        // The computed price is saved only when the field is left again, hence the second focus
        // and clear.
        price.requestFocus();
        price.clearFocus();
        idleUntil("the verified save", () -> status().startsWith("Saved and verified on AikaPos"));
        // The server keeps prices in cents, so 3.00 is stored as 300.
        assertEquals(300, server.product(301).getInt("price"));
    }

    @Test
    public void renameRefusesAnEmptyNameAndSavesANewOne() throws Exception {
        launchPos();
        select("EPICERIE", "JUICE");
        android.widget.Button rename = field(activity, "editProductName");
        AutoCompleteTextView product = field(activity, "product");
        // The first click makes the name editable and the second click submits it.
        rename.performClick();
        product.setText("");
        rename.performClick();
        idleUntil("the refusal", () -> status().equals("Product name cannot be empty"));
        // The refused rename leaves the server's name unchanged.
        assertEquals("APPLE JUICE 1L", server.product(301).getString("mnemonic"));
        rename.performClick();
        product.setText("APPLE JUICE 2L");
        rename.performClick();
        idleUntil("the renamed product", () -> "APPLE JUICE 2L".equals(server.product(301).optString("mnemonic")));
        // A rename updates subject as well as mnemonic.
        assertEquals("APPLE JUICE 2L", server.product(301).getString("subject"));
    }

    @Test
    public void aWebsiteEditIsSentToTheSyncEndpointBehindTheLicence() throws Exception {
        String address = launchWebsite();
        select("EPICERIE", "JUICE");
        EditText warehouse = ((EditText[]) field(activity, "quantities"))[2];
        enter(warehouse, "9");
        // "Accepted: 1" counts the one changed product the website took.
        idleUntil("the website save", () -> status().startsWith("Website POST completed. Accepted: 1"));
        assertEquals(9, server.product(301).getInt("stock3"));
        // A successful sync stores a cursor under a key built from the server address.
        assertNotNull(prefs().getString("product_cursor:" + address, null));
        // Another till changes it after this phone's sync: the website keeps its copy and the
        // phone's change is reported as not saved.
        changeOnAnotherTill(address);
        enter(warehouse, "4");
        idleUntil("the refused save", () -> status().startsWith("Product sync failed"));
        assertEquals(9, server.product(301).getInt("stock3"));
    }

    @Test
    public void theCategoryFiltersTheSearchAndMovesTheSelectedProduct() throws Exception {
        launchPos();
        AutoCompleteTextView product = field(activity, "product");
        product.setText("APPLE");
        // Before a category is picked, "APPLE" matches nothing in the current category.
        idleUntil("the search", () -> status().equals("No matching products in this category."));
        select("EPICERIE", "JUICE");
        ((android.view.View) field(activity, "editCategory")).performClick();
        android.widget.Spinner category = field(activity, "category");
        category.setSelection(((java.util.List<?>) field(activity, "categories")).indexOf("IMPERIAL"));
        idleUntil("the moved product", () -> "IMPERIAL".equals(server.product(301).optString("category")));
    }

    @Test
    public void theProductsImageIsShownWhenItIsSelected() throws Exception {
        launchPos();
        // The image is written where the store looks for this barcode before the product is
        // selected, so selecting loads it from disk.
        java.io.File image = ProductImageStore.primaryFile(activity, "5901234123457");
        image.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        select("EPICERIE", "JUICE");
        android.widget.ImageView photo = field(activity, "productPhoto");
        assertNotNull(photo.getDrawable());
        // A width of 40 matches the 40 by 30 image written above.
        assertEquals(40, photo.getDrawable().getIntrinsicWidth());
    }
}
