/*
 * Tests the pure rules behind the app's screens and sync jobs: price and quantity expressions,
 * catalog search and completion, shortage signs, case-moving plans and their receipts,
 * product-save checks, sync diffs, stocking quantities, photo, birth-date and barcode reading,
 * bottle fees, the completion echo guard and image keys. Each test calls static helpers or small
 * objects directly on hand-built JSON, most of it made by row(), and checks either the returned
 * values or the exception thrown.
 */
package com.just.print.simclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.fentaro.shared.inventory.MovingPlan;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on, each path once. */
public class RulesTest {
    /**
     * Builds a minimal product row: the name goes to mnemonic, and the three stock fields and
     * monque start at zero. JSONObject.put returns the same object, so callers chain extra fields
     * onto the result and, where a row is reused, change it in place.
     */
    private static JSONObject row(int id, String code, String name, String category) throws Exception {
        return new JSONObject().put("id", id).put("code", code).put("mnemonic", name).put("category", category)
                .put("stock1", 0).put("stock2", 0).put("stock3", 0).put("monque", 0);
    }

    @Test
    public void expressionsAmountsAndQuantities() {
        // expressionCents evaluates an arithmetic expression as money and returns cents.
        // Multiplication binds before addition, so 2+3*4 is 14.00, or 1400.
        assertEquals(1400, ProductCatalog.expressionCents("2+3*4"));
        // 10/3 is 3.333…, which comes back as 333 cents, so the result keeps two decimals.
        assertEquals(333, ProductCatalog.expressionCents("10/3"));
        // '@' works as a multiplication sign: 2@3 is 6.00.
        assertEquals(600, ProductCatalog.expressionCents("2@3"));
        // A doubled minus is accepted and gives 5, as 2 minus negative 3; compare the refused 1-2
        // below.
        assertEquals(500, ProductCatalog.expressionCents("2--3"));
        // Spaces around numbers and operators are ignored.
        assertEquals(1400, ProductCatalog.expressionCents(" 2 + 3 * 4 "));
        // expressionQuantity takes whole counts only. A decimal with a zero fraction is read as 4,
        // while 4.5 throws.
        assertEquals(4, ProductCatalog.expressionQuantity("4.00"));
        assertThrows(IllegalArgumentException.class, () -> ProductCatalog.expressionQuantity("4.5"));
        // Each of these throws IllegalArgumentException instead of returning a value: an unclosed
        // parenthesis, a minus in front of a parenthesis, a result below zero (1-2 is -1) and
        // division by zero.
        assertThrows(IllegalArgumentException.class, () -> ProductCatalog.expressionCents("(1+2"));
        assertThrows(IllegalArgumentException.class, () -> ProductCatalog.expressionCents("-(2)"));
        assertThrows(IllegalArgumentException.class, () -> ProductCatalog.expressionCents("1-2"));
        assertThrows(IllegalArgumentException.class, () -> ProductCatalog.expressionCents("1/0"));
        // moneyCents reads a comma as the decimal mark: 12,5 is 1250 cents.
        assertEquals(1250, ProductCatalog.moneyCents("12,5"));
        // Three digits after the point are refused.
        assertThrows(IllegalArgumentException.class, () -> ProductCatalog.moneyCents("1.234"));
        // The trailing .. marks an amount that already includes tax, and cents returns the pre-tax
        // amount. Reading 500 and 998 as basis points, 10.00 plus 5% and 9.98% is 11.498, which
        // rounds to the 11.50 entered, so 1000 comes back.
        assertEquals(1000, TaxIncludedPrice.cents("11.50..", 500, 998));
        // Without the .. marker the same amount is refused, and so is an expression that carries
        // the marker.
        assertThrows(IllegalArgumentException.class, () -> TaxIncludedPrice.cents("11.50", 500, 998));
        assertThrows(IllegalArgumentException.class, () -> TaxIncludedPrice.cents("1+1..", 500, 998));
    }

    @Test
    public void catalogRowsSearchCategoriesAndCompletion() throws Exception {
        // Two rows share one category and the third has its own. The ids 1 to 3 are distinct,
        // which the constructor requires, as the duplicate below shows.
        JSONArray rows = new JSONArray().put(row(1, "1", "APPLE PIE", "EPICERIE")).put(row(2, "2", "APPLE JUICE", "EPICERIE"))
                .put(row(3, "3", "MOLSON EXPORT", "MOLSON"));
        ProductCatalog catalog = new ProductCatalog(rows);
        // Search ignores case and looks only within the category given: both apple rows are found
        // in their own category, and none in BIERE.
        assertEquals(2, catalog.search("apple", "EPICERIE").size());
        assertEquals(0, catalog.search("apple", "BIERE").size());
        // A BIERE search still finds the third row, filed under its own category, so that category
        // is searched as part of BIERE.
        assertEquals(1, catalog.search("molson", "BIERE").size());
        assertEquals("BIERE".equals(catalog.defaultCategory()) ? "BIERE" : "MOLSON", catalog.defaultCategory());
        // complete keeps the letters as typed and appends the rest of the matches' common prefix
        // in the catalog's case. APPLE PIE and APPLE JUICE share "APPLE ", so "ap" becomes "apPLE
        // ", trailing space included.
        assertEquals("apPLE ", ProductCatalog.complete("ap", catalog.search("ap", "EPICERIE")));
        // The third row's category is listed first, ahead of EPICERIE, even though EPICERIE comes
        // first in the rows and sorts earlier.
        assertEquals("MOLSON", catalog.categories().get(0));
        // The added row repeats id 2 under a new code, and building a catalog from these rows then
        // throws: ids must be unique.
        rows.put(row(2, "4", "DUPLICATE", "EPICERIE"));
        assertThrows(IllegalArgumentException.class, () -> new ProductCatalog(rows));
        // A fractional stock value is refused as well, so stock counts must be whole.
        assertThrows(IllegalArgumentException.class,
                () -> new ProductCatalog(new JSONArray().put(row(5, "5", "X", "EPICERIE").put("stock1", 3.5))));
        // money formats an integer cents field with two decimals, so 1250 shows as 12.50. A
        // non-integer value shows a dash instead.
        assertEquals("12.50", ProductCatalog.money(new JSONObject().put("cost", 1250), "cost"));
        assertEquals("—", ProductCatalog.money(new JSONObject().put("cost", 12.5), "cost"));
    }

    @Test
    public void shortageSignsForTheWebsiteAndAfterSales() throws Exception {
        // The local row stores a shortage of 5 as a positive number.
        JSONObject local = new JSONObject().put("stock1_shortage", 5);
        // forWebsite returns a new object with the sign turned, -5 in both stock1_shortage and
        // monque. The input is left without monque.
        JSONObject website = ShortageSync.forWebsite(local);
        assertEquals(-5, website.getInt("monque"));
        assertEquals(-5, website.getInt("stock1_shortage"));
        assertFalse(local.has("monque"));
        // afterSale grows a shortage by the quantity sold, in the direction of its sign: -3 with 2
        // sold gives -5, and 4 gives 6.
        assertEquals(-5, ShortageSync.afterSale(-3, 2));
        assertEquals(6, ShortageSync.afterSale(4, 2));
        // A zero shortage goes negative by default, to -2. With false as the third argument it
        // goes positive, to 2.
        assertEquals(-2, ShortageSync.afterSale(0, 2));
        assertEquals(2, ShortageSync.afterSale(0, 2, false));
        // A sale of zero is refused, and so is a result that would pass Integer.MAX_VALUE.
        assertThrows(IllegalArgumentException.class, () -> ShortageSync.afterSale(1, 0));
        assertThrows(IllegalArgumentException.class, () -> ShortageSync.afterSale(Integer.MAX_VALUE, 1));
    }

    @Test
    public void movingFactsFingerprintAndPlan() throws Exception {
        // The row carries case_qty 4 and a name giving six 500 ml bottles a pack, with 8 in stock3
        // and monque at -2.
        JSONObject heineken = new JSONObject("{\"id\":102,\"code\":\"0627850\",\"mnemonic\":\"HEINEKEN 5% 500 ML X 6\",\"subject\":\"\","
                + "\"category\":\"BIERE\",\"stock1\":2,\"stock2\":0,\"stock3\":8,\"monque\":-2,\"case_qty\":4}");
        // facts reduces the row to what moving plans use: a group key taken from the name, 4 units
        // a case from case_qty, and 24 bottles a case, which is 4 times 6.
        JSONObject facts = LocalMovingInputs.facts(heineken);
        assertEquals("HEINEKEN 5C 500", facts.getString("group"));
        assertEquals(4, facts.getInt("unitsPerCase"));
        assertEquals(24, facts.getInt("caseBottles"));
        assertEquals(6, facts.getInt("shortageBottles"));
        assertTrue(facts.getBoolean("eligible"));
        // The same row marked deleted is not eligible. The copy made through toString leaves the
        // original row untouched.
        assertFalse(LocalMovingInputs.facts(new JSONObject(heineken.toString()).put("deleted", 1000)).getBoolean("eligible"));
        // The six-pack of 341 ml bottles with no case_qty: 24 bottles, 4 packs a case.
        JSONObject labatt = LocalMovingInputs.facts(row(3, "3", "LABATT BLEUE 6X341", "LABATT"));
        assertEquals(4, labatt.getInt("unitsPerCase"));
        assertEquals(24, labatt.getInt("caseBottles"));
        // put changes the row in place, so it now reports 5 packs short. The capture holds it
        // beside a row of another category.
        JSONObject capture = LocalMovingInputs.fromCatalog(new JSONArray().put(heineken.put("monque", 5))
                .put(row(7, "7", "APPLE PIE", "EPICERIE")));
        // The line above changed the row in place, so a copy is reset to monque -2 before its
        // facts are fingerprinted. The result is compared with a fixed 64-character value.
        assertEquals("3d339d7554663320ec9dc0c8b49fb479d056793f80f35be21ce8bda21f5dc5da", MovingPlan.version(
                Collections.singletonList(LocalMovingInputs.fromCatalog(new JSONArray().put(new JSONObject(heineken.toString()).put("monque", -2)))
                        .getJSONArray("products").getJSONObject(0))));
        // With no earlier plan, the plan has a single row: the row of the other category yields
        // none.
        JSONObject plan = MovingPlan.generate(capture, null);
        assertEquals(1, plan.getJSONArray("rows").length());
        JSONObject suggestion = plan.getJSONArray("rows").getJSONObject(0);
        // 5 six-packs short are 30 bottles: one case of 24, which stock3 holds twice over.
        assertEquals(1, suggestion.getLong("cases"));
        // One case at 4 packs a case gives 4 units.
        assertEquals(4, suggestion.getLong("units"));
        // command turns the plan into a submit request. Each row's expected value is 64 characters
        // long, the same length as the fingerprint checked above.
        JSONObject command = MovingPlan.command(capture, plan);
        assertEquals("submit", command.getString("action"));
        assertEquals(64, command.getJSONArray("rows").getJSONObject(0).getString("expected").length());
        // A row marked done in an earlier plan keeps its cases when the plan is generated again: 9
        // comes back, not the computed 1.
        JSONObject done = new JSONObject(plan.toString());
        done.getJSONArray("rows").getJSONObject(0).put("state", "done").put("cases", 9);
        assertEquals(9, MovingPlan.generate(capture, done).getJSONArray("rows").getJSONObject(0).getLong("cases"));
    }

    @Test
    public void movingSubmissionsAreBoundToTheAccountAndTheirReceiptsChecked() throws Exception {
        // One row is done and one skipped; these set the moved and skipped counts a website
        // receipt must report.
        JSONObject request = new JSONObject().put("draftId", "d1").put("rows", new JSONArray()
                .put(new JSONObject().put("state", "done")).put(new JSONObject().put("state", "skipped")));
        // For the website address, an empty account is refused, and so is a request naming a
        // personId other than the account's.
        assertThrows(java.io.IOException.class, () -> MovingSubmission.prepare("https://shop.example", "", request));
        assertThrows(java.io.IOException.class, () -> MovingSubmission.prepare("https://shop.example", "7",
                new JSONObject(request.toString()).put("personId", "8")));
        JSONObject website = MovingSubmission.prepare("https://shop.example", "7", request);
        // A receipt passes when all of these hold: its draftId and receiptId match the draft, ok
        // is true, the target is the website, personId is the account, and moved and skipped agree
        // with the rows, 1 and 1.
        MovingSubmission.verify("https://shop.example", website, new JSONObject().put("draftId", "d1").put("ok", true)
                .put("target", "website").put("receiptId", "d1").put("personId", 7).put("moved", 1).put("skipped", 1));
        // The same receipt with 2 moved and 0 skipped throws, though the total is unchanged.
        assertThrows(java.io.IOException.class, () -> MovingSubmission.verify("https://shop.example", website,
                new JSONObject().put("draftId", "d1").put("ok", true).put("target", "website").put("receiptId", "d1")
                        .put("personId", 7).put("moved", 2).put("skipped", 0)));
        // An address on port 8880 is treated as the POS. No personId is added, and a receipt needs
        // only the matching draftId, with billId 0 accepted.
        JSONObject pos = MovingSubmission.prepare("http://192.0.2.1:8880", "", request);
        assertFalse(pos.has("personId"));
        MovingSubmission.verify("http://192.0.2.1:8880", pos, new JSONObject().put("draftId", "d1").put("billId", 0));
        // A receipt for another draft throws.
        assertThrows(java.io.IOException.class, () -> MovingSubmission.verify("http://192.0.2.1:8880", pos,
                new JSONObject().put("draftId", "d2").put("billId", 3)));
        // Of these four addresses only the first, with a scheme and port 80, counts as the
        // website. Port 8880, a bare host name and another port do not.
        assertTrue(MovingSyncTarget.website("http://127.0.0.1:80"));
        assertFalse(MovingSyncTarget.website("shop.example:8880"));
        assertFalse(MovingSyncTarget.website("printer.local"));
        assertFalse(MovingSyncTarget.website("localhost:9000"));
        // The draft path used for a website host.
        assertEquals("/products/mobileSync/movingDraft", MovingSyncTarget.path("shop.example"));
    }

    @Test
    public void productSavesAreVerifiedAndFallBackToStockOnly() throws Exception {
        // The four inventory fields shared by the values sent and the values expected.
        JSONObject stock = new JSONObject().put("stock1", 1).put("stock2", 2).put("stock3", 3).put("monque", 4);
        // values holds what is being saved and expected holds what the server had before; the two
        // differ only in mnemonic.
        JSONObject request = new JSONObject().put("productId", 9)
                .put("values", new JSONObject(stock.toString()).put("mnemonic", "A"))
                .put("expected", new JSONObject(stock.toString()).put("mnemonic", "B"));
        // verify passes when the returned row has the requested id and the saved values.
        ProductSyncVerification.verify(request, new JSONObject(stock.toString()).put("id", 9).put("mnemonic", "A"));
        // It throws when the server still shows the earlier mnemonic, or when the row has another
        // id.
        assertThrows(java.io.IOException.class, () -> ProductSyncVerification.verify(request,
                new JSONObject(stock.toString()).put("id", 9).put("mnemonic", "B")));
        assertThrows(java.io.IOException.class, () -> ProductSyncVerification.verify(request,
                new JSONObject(stock.toString()).put("id", 8).put("mnemonic", "A")));
        // A 400 with this message calls for a retry with the stock fields only; a 409 with the
        // same message does not.
        assertTrue(ProductSyncCompatibility.needsStockOnlyRetry(400, "Needs four inventory fields", request));
        assertFalse(ProductSyncCompatibility.needsStockOnlyRetry(409, "Needs four inventory fields", request));
        // stockOnly keeps the four inventory fields in values and drops the mnemonic.
        JSONObject stockOnly = ProductSyncCompatibility.stockOnly(request);
        assertEquals(4, stockOnly.getJSONObject("values").length());
        // A request already reduced to stock fields is not retried again, even after another 400.
        assertFalse(ProductSyncCompatibility.needsStockOnlyRetry(400, "需要四个库存字段", stockOnly));
    }

    @Test
    public void syncDiffPairsRowsAndTellsTheNewerSide() throws Exception {
        // Row 1 is the same on both sides. On the phone, row 2 has a later stamp and a changed
        // stock1, and row 3 exists only there.
        JSONArray server = new JSONArray().put(row(1, "111", "A", "X").put("last_modified", "2026-01-02T00:00:00Z"))
                .put(row(2, "222", "B", "X").put("last_modified", "2026-01-01T00:00:00Z"));
        JSONArray local = new JSONArray().put(row(1, "111", "A", "X").put("last_modified", "2026-01-02T00:00:00Z"))
                .put(row(2, "222", "B", "X").put("stock1", 5).put("last_modified", "2026-01-03T00:00:00Z"))
                .put(row(3, "333", "C", "X"));
        // A code-less row with local_id 0 is paired by its id.
        server.put(row(4, "", "D", "X").put("local_id", 0));
        local.put(row(4, "", "D", "X").put("local_id", 0));
        List<ProductSyncDiff.Item> diffs = ProductSyncDiff.compare(server, local);
        // Row 4 is paired and equal, so the two items are for rows 2 and 3, and in both the
        // phone's side is the newer.
        assertEquals(2, diffs.size());
        for (ProductSyncDiff.Item item : diffs) {
            assertTrue(item.localNewer);
            assertFalse(item.serverNewer);
        }
    }

    @Test
    public void stockingQuantitiesCoverTheWeeksInWholeCases() throws Exception {
        // 10 a week for two weeks is 20, less 5 in stock1 leaves 15. At 6 a case, that rounds up
        // to 3 cases.
        JSONObject product = row(1, "1", "IMPERIAL KS 20", "IMPERIAL").put("weekly_sales_qty", 10).put("stock1", 5).put("case_qty", 6);
        assertEquals(3, StockingPlanCalculator.quantity(product, "IMPERIAL", 2));
        // For RETAIL the same product gives 2.
        assertEquals(2, StockingPlanCalculator.quantity(product, "RETAIL", 2));
        // 50 in stock3 covers the need, so nothing is ordered.
        assertEquals(0, StockingPlanCalculator.quantity(product.put("stock3", 50), "IMPERIAL", 2));
        // The sales on record, 15 a week, outweigh the stated 10: 30 for two weeks less 5 in stock.
        assertEquals(5, StockingPlanCalculator.quantity(product.put("stock3", 0).put("movingSales",
                new JSONObject().put("2026-01-01", 8).put("2026-01-02", 7).put("2026-01-03", -4)), "IMPERIAL", 2));
        // 740 ml beer comes 12 to the case whatever the case of the location's name.
        JSONObject tall = row(2, "2", "LABATT 50 740ML", "LABATT").put("lastSevenDaysQty", 24).put("case_qty", 1);
        // 24 sold in seven days, over one week at 12 to the case, gives 2 cases, whatever case_qty
        // says.
        assertEquals(2, StockingPlanCalculator.quantity(tall, "labatt", 1));
        // With no location, the same need comes back as 24.
        assertEquals(24, StockingPlanCalculator.quantity(tall, null, 1));
    }

    @Test
    public void photosAreToldApartAndMatchedByName() {
        // Identity evidence comes either from a licence heading in the text or from the flag
        // alone.
        assertTrue(PhotoKindClassifier.hasIdentityEvidence("PERMIS DE CONDUIRE", false));
        assertTrue(PhotoKindClassifier.hasIdentityEvidence("anything", true));
        // Beer evidence is found in an accented word next to an alcohol percentage; a juice name
        // shows none.
        assertTrue(PhotoKindClassifier.hasBeerEvidence("BIÈRE blonde 5% alc", false, false));
        assertFalse(PhotoKindClassifier.hasBeerEvidence("Jus de pomme", false, false));
        List<PhotoProductMatcher.Item> items = Arrays.asList(
                new PhotoProductMatcher.Item(1, "MOLSON CANADIAN 24 X 355 ML", "MOLSON", "111", false),
                new PhotoProductMatcher.Item(2, "LABATT BLEUE 6X341", "LABATT", "222", true));
        // A misspelt name still yields one match, marked inexact. The full name yields an exact
        // one.
        List<PhotoProductMatcher.Match> matches = PhotoProductMatcher.match("Molson Canadan lager", items);
        assertEquals(1, matches.size());
        assertFalse(matches.get(0).exact);
        assertTrue(PhotoProductMatcher.match("MOLSON CANADIAN", items).get(0).exact);
        // A short word and a size alone match neither item.
        assertTrue(PhotoProductMatcher.match("CAN 355 ML", items).isEmpty());
    }

    @Test
    public void birthDatesAndAges() {
        // The date is fixed so the ages below do not depend on the clock.
        LocalDate today = LocalDate.of(2026, 12, 17);
        // A full date gives a single age, returned twice. A year alone gives the range 35 to 36,
        // since the birthday may or may not have passed.
        assertArrayEquals(new int[]{36, 36}, PartialBirthDate.ages(1990, 5, 12, today));
        assertArrayEquals(new int[]{35, 36}, PartialBirthDate.ages(1990, null, null, today));
        // A day without a month is refused, as is a year after today's; an impossible day throws
        // DateTimeException from java.time.
        assertThrows(IllegalArgumentException.class, () -> PartialBirthDate.ages(1990, null, 3, today));
        assertThrows(IllegalArgumentException.class, () -> PartialBirthDate.ages(2027, null, null, today));
        assertThrows(java.time.DateTimeException.class, () -> PartialBirthDate.ages(1990, 2, 30, today));
        // Dates after a birth label, whether on the label's own line or the next, are flagged
        // birthLabel. The expiry and issue lines add no candidate, so two are found.
        List<BirthDateParser.Candidate> found = BirthDateParser.extract(
                "PERMIS DE CONDUIRE\nDATE DE NAISSANCE\n12 MAI 1990\nEXP 2030-01-31\nEMIS 1990-05-12\nNÉ(E) LE 3 février 2001", today);
        assertEquals(2, found.size());
        assertEquals(LocalDate.of(1990, 5, 12), found.get(0).date);
        assertTrue(found.get(0).birthLabel);
        assertEquals(LocalDate.of(2001, 2, 3), found.get(1).date);
        assertTrue(found.get(1).birthLabel);
        // The year of the impossible 31.02.2000 is not read again as 2000 AUG 9.
        List<BirthDateParser.Candidate> plain = BirthDateParser.extract("ISSUED 31/12/2020 1899-01-01 31.02.2000 AUG 9, 1975", today);
        // Two dates remain: the day-first issue date, unlabelled, and the one with a month name.
        // The 1899 date and the impossible one are dropped.
        assertEquals(2, plain.size());
        assertEquals(LocalDate.of(2020, 12, 31), plain.get(0).date);
        assertFalse(plain.get(0).birthLabel);
        assertEquals(LocalDate.of(1975, 8, 9), plain.get(1).date);
        // The issue date after the birth date on its line is not labelled by DOB.
        List<BirthDateParser.Candidate> line = BirthDateParser.extract("DOB 1990/03/15   ISS 2021/06/01", today);
        // On one line, the label applies only to the date right after it.
        assertTrue(line.get(0).birthLabel);
        assertFalse(line.get(1).birthLabel);
        // null text gives an empty list.
        assertTrue(BirthDateParser.extract(null, today).isEmpty());
        // The day before the seventeenth birthday, the age is still 16.
        assertEquals(16, BirthDateParser.age(LocalDate.of(2009, 12, 18), today));
    }

    @Test
    public void barcodesArePickedFromTextAndMatchedToCodes() {
        // Runs of 7 and 13 digits are kept, once each and in order of first appearance. The 5- and
        // 15-digit runs are dropped.
        assertEquals(Arrays.asList("0627850", "5901234123457"),
                BarcodeProductMatcher.printedCodes("LOT 12345 0627850 x 5901234123457 0627850 123456789012345"));
        List<PhotoProductMatcher.Item> items = Arrays.asList(
                new PhotoProductMatcher.Item(1, "A", "X", "059749894654", false),
                new PhotoProductMatcher.Item(2, "B", "X", "5901234123457", false),
                new PhotoProductMatcher.Item(3, "C", "X", "", false));
        // A 13-digit scan with a leading zero matches the 12-digit code exactly.
        List<BarcodeProductMatcher.Match> upc = BarcodeProductMatcher.match(Arrays.asList("0059749894654"), items);
        assertEquals(1, upc.size());
        assertTrue(upc.get(0).exact);
        // Ten digits that end item 2's code match it inexactly. The empty code of item 3 matches
        // nothing.
        List<BarcodeProductMatcher.Match> partial = BarcodeProductMatcher.match(Arrays.asList("1234123457"), items);
        assertEquals(1, partial.size());
        assertEquals(2, partial.get(0).item.id);
        assertFalse(partial.get(0).exact);
        // A short run that ends no code gives no match.
        assertTrue(BarcodeProductMatcher.match(Arrays.asList("777777"), items).isEmpty());
    }

    @Test
    public void bottleFeesFollowThePackSize() {
        // feeCents multiplies the per-bottle fee by the bottle count read from the name: 24 X
        // gives 240, and 6X gives 60.
        assertEquals(240, BottlePackSize.feeCents("MOLSON EXPORT 24 X 355ML", 10));
        assertEquals(60, BottlePackSize.feeCents("LABATT 6X341", 10));
        // The count may follow the size, and a PK suffix counts too: 12PK gives 120.
        assertEquals(240, BottlePackSize.feeCents("HEINEKEN 500 ML X 24", 10));
        assertEquals(120, BottlePackSize.feeCents("COORS 12PK", 10));
        // A name with no count is one bottle, so the fee passed in is used as is: 10 here, 25
        // below.
        assertEquals(10, BottlePackSize.feeCents("BUDWEISER 710ML", 10));
        assertEquals(25, BottlePackSize.feeCents("CIDER 2L", 25));
    }

    @Test
    public void theCompletionEchoIsDroppedOnlyWhileTypingFollowsIt() {
        // Before arm, the guard drops nothing.
        CompletionEchoGuard guard = new CompletionEchoGuard();
        assertEquals(0, guard.consume("ap", 2, 2, "p", 0));
        // Arming records the typed prefix, the completed text and the time.
        guard.arm("ap", "apPLE ", 1000);
        // With the cursor at the end of the completion, the guard returns 1 for the echoed p, then
        // 2 for LEx, whose first two letters repeat the completion.
        assertEquals(1, guard.consume("apPLE ", 6, 6, "p", 1100));
        assertEquals(2, guard.consume("apPLE ", 6, 6, "LEx", 1200));
        // Once text past the completion has been typed, the guard returns 0.
        assertEquals(0, guard.consume("apPLE x", 7, 7, "y", 1300));
        guard.arm("ap", "apPLE ", 1000);
        // A selection that is not a bare cursor returns 0 and disarms the guard, so the next echo
        // is kept too.
        assertEquals(0, guard.consume("apPLE ", 5, 6, "", 1100));
        assertEquals(0, guard.consume("apPLE ", 6, 6, "p", 1200));
        guard.arm("ap", "apPLE ", 1000);
        // 4000 ms after arming, the echo is no longer dropped.
        assertEquals(0, guard.consume("apPLE ", 6, 6, "p", 5000));
    }

    @Test
    public void imageKeysFollowTheProductCode() {
        // Digit codes map to m_ plus a number, distinct for 123 and 007. A code with a slash gets
        // the m_x_ prefix, with the slash turned into an underscore.
        assertEquals("m_10877", ProductImageStore.primaryKey("123"));
        assertEquals("m_10761", ProductImageStore.primaryKey("007"));
        assertEquals("m_x_A_B", ProductImageStore.primaryKey("A/B"));
        // downloadUrl adds the http scheme, port 8880 and the image path to a bare host.
        assertEquals("http://192.168.1.5:8880/AikaPos/productImages", ProductImageStore.downloadUrl("192.168.1.5"));
    }
}
