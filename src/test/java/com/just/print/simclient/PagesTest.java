/*
 * Tests page navigation in the activity: the moving, stocking and ID pages, the back key,
 * recreation, and submissions from the two plan pages. The moving and stocking pages are turned on
 * in preferences before launch, and the settings dialog can hide a page's tab again. Plan rows are
 * reached through view children, and the tests wait on the plan pages' own fields, such as fresh
 * or the feedback text. Results are compared with the stub server's products and bills.
 */
package com.just.print.simclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PagesTest extends AppTest {
    private void enablePages() {
        // Committed before launch so the activity starts with both pages enabled.
        prefs().edit().putBoolean("page_moving", true).putBoolean("page_stocking", true).commit();
    }

    @Test
    public void tabsShowTheirPagesAndADisabledPageFallsBack() throws Exception {
        enablePages();
        launchPos();
        // A bad quantity typed on the moving page keeps the user there, as the other tabs do.
        ((View) field(activity, "moving")).performClick();
        LocalMovingPlanPage plan = field(activity, "movingPlan");
        ListView list = field(plan, "list");
        // Waits until rows exist and the plan page marks its data as fresh.
        idleUntil("the plan", () -> list.getChildCount() > 0 && (boolean) field(plan, "fresh"));
        // Child 1 of a row is its quantity input, and 0 is refused because it is not positive.
        EditText cases = (EditText) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        cases.requestFocus();
        cases.setText("0");
        ((View) field(activity, "stocking")).performClick();
        assertTrue(field(activity, "showingMoving"));
        assertTrue(texts(field(activity, "movingPage")).contains("Quantity not saved. Enter a positive whole number. Previous quantity retained."));
        ((View) field(activity, "stocking")).performClick();
        // With the message already shown, a second click leaves the moving page and hides the
        // plan.
        assertFalse(field(plan, "pageVisible"));
        assertEquals(View.VISIBLE, ((View) field(activity, "stockingPage")).getVisibility());
        assertEquals(View.GONE, ((View) field(activity, "editingPage")).getVisibility());
        ((View) field(activity, "connection")).performClick();
        // Idling lets the settings dialog appear before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) find(settings.getWindow().getDecorView(), "Stocking")).setChecked(false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ((View) field(activity, "stocking")).getVisibility());
        assertEquals(View.VISIBLE, ((View) field(activity, "editingPage")).getVisibility());
    }

    @Test
    public void backLeavesTheMovingPageThenTheApp() throws Exception {
        enablePages();
        launchPos();
        ((View) field(activity, "moving")).performClick();
        assertTrue(field(activity, "showingMoving"));
        LocalMovingPlanPage plan = field(activity, "movingPlan");
        // Waits until the plan has finished loading before back is pressed.
        idleUntil("the plan", () -> !plan.isBusy());
        // The first back returns to the editing page, and the second finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, ((View) field(activity, "editingPage")).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theIdPageAndAPendingCameraResultSurviveRecreation() throws Exception {
        launchPos();
        ((View) field(activity, "idTab")).performClick();
        assertEquals(601, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        // recreate destroys and rebuilds the activity as a configuration change does, and the
        // controller then holds a new instance, so activity is fetched again.
        controller.recreate();
        activity = controller.get();
        assertTrue(field(activity, "showingId"));
        assertEquals(View.VISIBLE, ((View) field(activity, "idPage")).getVisibility());
        // The photo asked for before the screen turned is read on the new screen's ID page.
        takePhoto(printed("DATE OF BIRTH 1990-05-12"));
        idleUntil("the birth date", () -> texts(field(activity, "idPage")).contains("Birth Date: 1990-05-12"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aStockingPlanIsSyncedToThePos() throws Exception {
        enablePages();
        launchPos();
        ((View) field(activity, "stocking")).performClick();
        View page = field(activity, "stockingPage");
        TextView name = find(page, "BENSON & HEDGES KS 25");
        // Child 1 of the row that holds the product name is that row's quantity input.
        EditText quantity = (EditText) ((ViewGroup) name.getParent()).getChildAt(1);
        quantity.setText("3");
        // The POS is away: the plan fails and waits. The user moves on to IMPERIAL and syncs that.
        int port = server.port();
        server.stop();
        ((View) find(page, "Sync to POS")).performClick();
        server.listen(port);
        StockingPlanPage stocking = field(activity, "stockingPlan");
        android.widget.Spinner category = field(stocking, "category");
        // Choosing IMPERIAL in the stocking page's own spinner replaces the listed products.
        category.setSelection(((android.widget.ArrayAdapter<String>) category.getAdapter()).getPosition("IMPERIAL"));
        idleUntil("IMPERIAL", () -> find(page, "IMPERIAL KS 20") != null);
        TextView imperial = find(page, "IMPERIAL KS 20");
        ((EditText) ((ViewGroup) imperial.getParent()).getChildAt(1)).setText("4");
        ((View) find(page, "Retry sync")).performClick();
        // Checked right after Retry sync without idling.
        assertTrue(texts(page).contains("Saved to POS successfully. Local draft cleared."));
        assertEquals("Stocking plan synced to POS.", ShadowToast.getTextOfLatestToast());
        // Bill 1 holds IMPERIAL with quantity 4, which is the category shown when the retry was
        // made.
        assertEquals("IMPERIAL", server.bill(1).getString("category"));
        assertEquals(4, server.bill(1).getJSONArray("rows").getJSONObject(0).getInt("quantity"));
    }

    @Test
    public void aSuggestedMoveIsSubmittedAndTheStockRefreshed() throws Exception {
        enablePages();
        launchPos();
        ((View) field(activity, "moving")).performClick();
        LocalMovingPlanPage plan = field(activity, "movingPlan");
        ListView list = field(plan, "list");
        // Waits for an adapter with at least one row and fresh data before row 0 is read.
        idleUntil("the plan", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && (boolean) field(plan, "fresh"));
        JSONObject row = (JSONObject) list.getAdapter().getItem(0);
        int id = row.getInt("productId");
        int stock3 = server.product(id).getInt("stock3");
        // The row view is built from the adapter directly, and clicking its first child submits
        // that suggestion.
        ViewGroup line = (ViewGroup) list.getAdapter().getView(0, null, list);
        line.getChildAt(0).performClick();
        idleUntil("the receipt", () -> ((TextView) field(plan, "feedback")).getText().toString().startsWith("Saved to POS as moving plan #"));
        // stock3 drops by the row's units: for example, 20 with 6 units moved leaves 14.
        assertEquals(stock3 - row.getLong("units"), server.product(id).getInt("stock3"));
    }
}
