/*
 * Tests the cart: lines are added from the editing page, changed in the cart dialog, and submitted
 * as a sale or as a stocking plan, or refused when there is nothing to sell. Each test first
 * launches the POS or the website against the stub server and selects a product. The cart dialog
 * is reached as the latest dialog, and its controls are found by their exact text. Stock, shortage
 * and bill results are checked on the stub server or in the status line once the app's submission
 * reports.
 */
package com.just.print.simclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CartTest extends AppTest {
    private void addToCart() {
        ((View) find(activity.getWindow().getDecorView(), "Add to cart")).performClick();
    }

    private void openCart() {
        ((View) field(activity, "cartButton")).performClick();
    }

    @Test
    public void linesAreAddedEditedAndCleared() throws Exception {
        launchPos();
        select("EPICERIE", "JUICE");
        addToCart();
        addToCart();
        TextView badge = field(activity, "cartBadge");
        // Two adds of the same product make a badge count of 2.
        assertEquals("2", badge.getText().toString());
        // Two units at 3.99 each.
        assertEquals("Total: $7.98", ((TextView) field(activity, "totalPrice")).getText().toString());
        openCart();
        ((View) find(dialogView(), "+")).performClick();
        assertEquals("3", badge.getText().toString());
        ((View) find(dialogView(), "−")).performClick();
        // After a plus and then a minus, the line's quantity field shows 2 again, which is how it
        // is found.
        EditText quantity = find(dialogView(), "2");
        // The quantity field takes an expression: "2*3" becomes 6 once the field is left.
        enter(quantity, "2*3");
        assertEquals("6", badge.getText().toString());
        ((View) find(dialogView(), "Clear cart")).performClick();
        assertTrue(((Map<?, ?>) field(activity, "cart")).isEmpty());
        // Clearing empties the cart map and hides the badge.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void aPosSaleLowersStockAndRaisesTheShortage() throws Exception {
        launchPos();
        select("EPICERIE", "JUICE");
        addToCart();
        addToCart();
        openCart();
        ((View) find(dialogView(), "Submit")).performClick();
        // While the sale is sent, one more is added and Submit is tapped again: the sale goes once
        // and the added one stays in the cart.
        addToCart();
        openCart();
        ((View) find(dialogView(), "Submit")).performClick();
        // The status ends with the shortage step, so this wait also covers the sale before it.
        idleUntil("the verified shortage", () -> status().endsWith("POS shortage saved and verified."));
        // Only the first Submit's two units reached the server.
        assertEquals(8, server.product(301).getInt("stock1"));
        assertEquals(2, server.product(301).getInt("monque"));
        assertEquals("1", ((TextView) field(activity, "cartBadge")).getText().toString());
        // The editing page shows the new value in its fourth quantity field.
        assertEquals("2", ((EditText[]) field(activity, "quantities"))[3].getText().toString());
    }

    @Test
    public void aWebsiteSaleIsRecordedAndItsShortageSynced() throws Exception {
        launchWebsite();
        select("EPICERIE", "APPLE PIE");
        addToCart();
        openCart();
        ((View) find(dialogView(), "Submit")).performClick();
        // On the website, the test waits for the synced shortage to appear on the server as monque
        // -2 for product 302.
        idleUntil("the synced shortage", () -> server.product(302).optInt("monque") == -2);
        assertEquals(3, server.product(302).getInt("stock1"));
    }

    @Test
    public void theCartPricedAsAStockingPlanGetsABillId() throws Exception {
        launchPos();
        select("EPICERIE", "JUICE");
        addToCart();
        openCart();
        ((View) find(dialogView(), "+")).performClick();
        CheckBox asPlan = find(dialogView(), "Submit as stocking plan");
        asPlan.performClick();
        // With the plan option ticked, the two units show a line price of $5.00, that is 2.50
        // each.
        assertNotNull(find(dialogView(), "APPLE JUICE 1L  $5.00"));
        addToCart();
        // A unit added while the option is ticked is priced the same way: 3 × 2.50 makes $7.50.
        assertEquals("Total: $7.50", ((TextView) field(activity, "totalPrice")).getText().toString());
        ((View) find(dialogView(), "Submit")).performClick();
        // Waits for the status that reports the plan's bill id, item count and total.
        idleUntil("the stocking plan", () -> status().startsWith("Stocking plan 1 submitted: 3 item(s), total $7.50"));
        assertTrue(((Map<?, ?>) field(activity, "cart")).isEmpty());
    }

    @Test
    public void aCartWithNothingToSellIsNotSubmitted() throws Exception {
        launchPos();
        select("EPICERIE", "JUICE");
        addToCart();
        openCart();
        ((View) find(dialogView(), "−")).performClick();
        ((View) find(dialogView(), "Submit")).performClick();
        // The refusal is shown as an alert dialog.
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Cart submission failed", alert.getTitle().toString());
        assertEquals("The cart is empty.", alert.getMessage().toString());
        // Every submission says "Submitting" before it sends anything.
        assertFalse(status().startsWith("Submitting"));
    }
}
