/*
 * Provides the shared harness for the app's Robolectric tests: each test starts a stub product
 * server on loopback, saves settings into the app's preferences, and then builds the real activity
 * against that server. Helpers drive the activity by reading its private fields through
 * reflection, idling the main looper until a condition holds, and walking view trees to find a
 * given text. A server method must run before launch so the saved address points at a live port,
 * and the After hook destroys the activity before it stops the server. The camera helpers turn AWT
 * images into bitmaps and replay the capture flow through the app's camera screen.
 */
package com.just.print.simclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import stubserver.StubServer;

/** Starts the stub server on loopback and the real activity against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set by startServer or startWebsite and stopped after each test. Subclasses also read
     * products and bills from it to check what the app sent.
     */
    protected StubServer server;
    /**
     * Kept so the After hook can tear the activity down and so tests can recreate it.
     */
    protected ActivityController<SimClientActivity> controller;
    protected SimClientActivity activity;

    /** The image folder lies outside the app's sandbox here: each test starts it empty. */
    @org.junit.Before
    public void emptyImageFolder() {
        File[] files = ProductImageStore.directory(RuntimeEnvironment.getApplication()).listFiles();
        // listFiles returns null when the folder does not exist yet, so that case deletes nothing.
        if (files != null) for (File file : files) file.delete();
    }

    protected String startServer(File images) throws Exception {
        // Port 0 lets the server pick a free port, which is then read back to build the address.
        // The product stubs are found relative to the basedir system property, which falls back to
        // the parent directory.
        server = new StubServer(0, new File(System.getProperty("basedir", ".."), "stubs/server/products.json"), images);
        return "http://127.0.0.1:" + server.port();
    }

    /** An explicit port 80 makes the app treat the loopback server as the website. */
    protected String startWebsite() throws Exception {
        // Loads the same product stubs as startServer but passes no image folder.
        server = new StubServer(80, new File(System.getProperty("basedir", ".."), "stubs/server/products.json"), null);
        return "http://127.0.0.1:80";
    }

    protected SharedPreferences prefs() {
        // Tests write settings here before launch and later read back values the app saved, such
        // as the product cursor.
        return RuntimeEnvironment.getApplication().getSharedPreferences("simclient.SimClientActivity", Context.MODE_PRIVATE);
    }

    /** Starts the activity as the launcher does, with these settings saved before. */
    protected SimClientActivity launch(String address, String personId) {
        // Language is always forced to English so the status and dialog texts the tests compare
        // against do not change. A null address or personId is not written, and it does not remove
        // a value saved earlier.
        SharedPreferences.Editor editor = prefs().edit().putString("language", "en");
        if (address != null) editor.putString("server", address);
        if (personId != null) editor.putString("personId", personId);
        // commit writes synchronously, so the values are stored before setup creates the activity.
        editor.commit();
        // setup drives create, start, post-create, resume and visible, so the activity is fully
        // shown when launch returns.
        controller = Robolectric.buildActivity(SimClientActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void stopServer() {
        // Both null checks let a test that never launched, or never started a server, still pass
        // through teardown.
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
    }

    /** The POS on loopback, the first refresh done and the settings dialog that start opens closed. */
    protected String launchPos() throws Exception {
        String address = startServer(null);
        launch(address, null);
        // Waits up to 20 seconds for the status line to report a successful refresh.
        idleUntil("the first refresh", () -> status().startsWith("Refresh synchronized successfully"));
        android.app.Dialog settings = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog, if there is one, is dismissed so it does not sit over the page the
        // test drives.
        if (settings != null) settings.dismiss();
        return address;
    }

    /** The website on loopback, behind the licence: an activated phone's personId is saved. */
    protected String launchWebsite() throws Exception {
        String address = startWebsite();
        // Unlike launchPos, this does not dismiss a dialog after the refresh.
        launch(address, "42");
        idleUntil("the first refresh", () -> status().startsWith("Refresh synchronized successfully"));
        return address;
    }

    /** Another till changes the stock of APPLE JUICE (301) on the server. */
    protected void changeOnAnotherTill(String address) throws Exception {
        // Builds a body in which expected holds the product's current stock1, stock2, stock3 and
        // monque as read from the stub server, and values is a copy of them with only stock2 set
        // to 5.
        JSONObject row = server.product(301), stock = new JSONObject();
        for (String key : new String[]{"stock1", "stock2", "stock3", "monque"}) stock.put(key, row.getInt(key));
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(address + "/AikaPos/stockProducts").openConnection();
        connection.setDoOutput(true);
        try (java.io.OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("productId", 301).put("expected", stock)
                    .put("values", new JSONObject(stock.toString()).put("stock2", 5)).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request, and any status other than 200 fails the
        // test at this point.
        assertEquals(200, connection.getResponseCode());
    }

    /** Picks the category, types the query and waits until the only match is selected. */
    protected JSONObject select(String categoryName, String query) throws Exception {
        android.widget.Spinner category = field(activity, "category");
        List<String> categories = field(activity, "categories");
        // The spinner position comes from the activity's own categories list. A name that is not
        // in the list gives -1.
        category.setSelection(categories.indexOf(categoryName));
        // Waiting on selectedCategory makes sure the category has been applied before the query is
        // typed, so the search runs inside that category.
        idleUntil("category " + categoryName, () -> categoryName.equals(field(activity, "selectedCategory")));
        ((EditText) field(activity, "product")).setText(query);
        // Fails after 20 seconds if the query never leads the activity to select a product.
        idleUntil("a selected " + query, () -> field(activity, "selected") != null);
        return field(activity, "selected");
    }

    /** Types into the field and leaves it, as a user moving on to the next field does. */
    protected static void enter(EditText input, String text) {
        // Focus is gained first so that clearFocus counts as leaving the field with the new text.
        // The app's save or calculation on leaving depends on this.
        input.requestFocus();
        input.setText(text);
        input.clearFocus();
    }

    /** The first view in the tree that shows exactly this text. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View view, String text) {
        // The search is depth-first with children in order, so the first match in layout order
        // wins. Buttons and edit texts also match because they extend TextView.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (T) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return (T) found;
            }
        // Returns null when no view in the tree shows the text.
        return null;
    }

    protected static View dialogView() {
        // Uses the most recently shown dialog, which may already be dismissed.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    protected static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds. Each pass runs the queued main-looper tasks, checks the
        // condition, and then sleeps 20 ms so other threads and the stub server can make progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // A final check after the deadline turns a timeout into a failure that names what was
        // awaited, for example "timed out waiting for the first refresh".
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so it does not find fields
            // inherited from a superclass.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors, so callers need no checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Runs the app's camera screen for the request the app started, answered with this photo. */
    protected void takePhoto(Bitmap photo) {
        // Takes the request the activity started for a result, launches the app's camera screen
        // with that intent, and checks that the screen in turn asks the system camera for a
        // capture.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<CameraCaptureActivity> camera = Robolectric.buildActivity(CameraCaptureActivity.class, request.intent).setup();
        Intent cameraApp = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, cameraApp.getAction());
        // The photo is returned as the data extra, which is the thumbnail form
        // ACTION_IMAGE_CAPTURE uses. The camera screen must then finish with RESULT_OK.
        shadowOf(camera.get()).receiveResult(cameraApp, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
        // The activity's original request is answered with RESULT_OK and no data intent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    protected static Bitmap bitmap(BufferedImage image) {
        // Reads every pixel as a packed ARGB int, row by row, with the scan width equal to the
        // image width. This is the layout createBitmap takes.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        return Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    }

    protected static Bitmap printed(String text) {
        // A 900 by 160 white canvas with 40-point black text drawn at x 30 on baseline 95 gives
        // one clear printed line.
        BufferedImage image = new BufferedImage(900, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 900, 160);
        graphics.setColor(Color.BLACK);
        // AWT substitutes another font when the named one is not installed, so the glyphs can
        // differ between machines.
        graphics.setFont(new Font("DejaVu Sans", Font.PLAIN, 40));
        graphics.drawString(text, 30, 95);
        graphics.dispose();
        return bitmap(image);
    }

    protected String status() {
        return ((TextView) field(activity, "status")).getText().toString();
    }

    /** Every text shown in the view tree. */
    protected static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // A view that is not VISIBLE is skipped together with its whole subtree. Only each view's
        // own visibility flag is checked.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }
}
