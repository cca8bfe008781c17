/*
 * Tests the app's camera flows end to end: a tab or button click makes the activity ask for a
 * photo, takePhoto replays that request with a generated bitmap, and each test then waits for the
 * app's reaction. A barcode image either opens the matching product or becomes that product's
 * stored photo. Printed text is read as a birth date, and a blank image leads to manual date
 * entry. Expected ages are computed with java.time in the America/Toronto zone.
 */
package com.just.print.simclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Test;

public class CameraTest extends AppTest {
    private static Bitmap barcode(String ean) throws Exception {
        // Encodes the 13 digits at 400 by 160, and the loop below pastes the bars into a white
        // image with a 40-pixel margin on every side as a quiet zone.
        BitMatrix bars = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 400, 160);
        BufferedImage image = new BufferedImage(bars.getWidth() + 80, bars.getHeight() + 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                // A pixel is black only inside the offset rectangle where the bit matrix is set.
                // For example, image pixel x 40, y 40 reads bars.get(0, 0).
                boolean black = x >= 40 && y >= 40 && x < bars.getWidth() + 40 && y < bars.getHeight() + 40 && bars.get(x - 40, y - 40);
                image.setRGB(x, y, black ? 0x000000 : 0xFFFFFF);
            }
        return bitmap(image);
    }

    private List<String> idPageTexts() {
        // Lists only the visible texts on the ID page.
        return texts(field(activity, "idPage"));
    }

    @Test
    public void aBarcodePhotoOpensItsProduct() throws Exception {
        launchPos();
        ((View) field(activity, "idTab")).performClick();
        // The stub products give this barcode to product 301, so the scan must select it and show
        // the editing page.
        takePhoto(barcode("5901234123457"));
        idleUntil("the product", () -> field(activity, "selected") != null);
        assertEquals(301, ((org.json.JSONObject) field(activity, "selected")).getInt("id"));
        assertEquals(View.VISIBLE, ((View) field(activity, "editingPage")).getVisibility());
    }

    @Test
    public void aPrintedBirthDateShowsTheAge() throws Exception {
        launchPos();
        ((View) field(activity, "idTab")).performClick();
        takePhoto(printed("DATE OF BIRTH 1990-05-12"));
        idleUntil("the birth date", () -> idPageTexts().contains("Birth Date: 1990-05-12"));
        // Counts the whole years between the printed date and today, so the expected value goes up
        // by one on each 12 May.
        int age = Period.between(LocalDate.of(1990, 5, 12), LocalDate.now(ZoneId.of("America/Toronto"))).getYears();
        assertTrue(idPageTexts().contains(String.valueOf(age)));
    }

    @Test
    public void anUnreadablePhotoFallsBackToManualEntry() throws Exception {
        launchPos();
        ((View) field(activity, "idTab")).performClick();
        // A new TYPE_INT_RGB image is all black, so there is neither text nor a barcode to read.
        takePhoto(bitmap(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB)));
        idleUntil("manual entry", () -> idPageTexts().contains("No text detected. Assuming it is an ID. Enter the birth date below."));
        // The ID checking object holds the manual year, month and day inputs.
        Object page = field(activity, "idChecking");
        ((EditText) field(page, "yearInput")).setText("2010");
        ((EditText) field(page, "monthInput")).setText("1");
        ((EditText) field(page, "dayInput")).setText("1");
        int age = Period.between(LocalDate.of(2010, 1, 1), LocalDate.now(ZoneId.of("America/Toronto"))).getYears();
        assertTrue(idPageTexts().contains(String.valueOf(age)));
    }

    @Test
    public void aProductPhotoIsStoredShownAndUploaded() throws Exception {
        String address = launchPos();
        select("EPICERIE", "JUICE");
        ((View) field(activity, "productPhoto")).performClick();
        takePhoto(barcode("5901234123457"));
        // This is checked right after takePhoto without idling, so the local save and its status
        // happen while the result is handled.
        assertEquals("Product photo saved and replaced locally.", status());
        assertTrue(ProductImageStore.find(activity, "5901234123457").length() > 0);
        List<String> names = new ArrayList<>();
        // Polls the stub's image download until the zip has any entry. names is cleared on each
        // pass so only the latest listing counts.
        idleUntil("the upload", () -> {
            names.clear();
            try (InputStream in = new URL(address + "/products/mobileSync/productImages?batch=0&size=20").openStream();
                 ZipInputStream zip = new ZipInputStream(in)) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) names.add(entry.getName());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !names.isEmpty();
        });
        // The uploaded entry is named by the store's primary key for the barcode plus ".jpg".
        assertEquals(ProductImageStore.primaryKey("5901234123457") + ".jpg", names.get(0));
    }
}
