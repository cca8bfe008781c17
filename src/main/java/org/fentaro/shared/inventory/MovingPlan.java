/*
 * Builds a draft plan of cases to move for each product group in an inventory capture, merging in
 * rows from an earlier draft. groups keeps eligible products keyed by their moving group, each
 * ordered so that generate can pick one base product per group and size its row from summed
 * shortage and sales trend. Rows marked done, skipped or with a manual quantity survive
 * regeneration. command re-groups the same capture and stamps each draft row with the SHA-256
 * fingerprint from version, so a later submit can tell whether a group's inputs changed.
 */
package org.fentaro.shared.inventory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MovingPlan {
    private MovingPlan() {}

    /**
     * Without an existing draft, a new random draftId is issued; otherwise rows are matched to
     * groups by their "group" key and the id is kept.
     */
    public static JSONObject generate(JSONObject capture, JSONObject existing) throws Exception {
        Map<String, List<JSONObject>> groups = groups(capture);
        Map<String, JSONObject> old = new LinkedHashMap<String, JSONObject>();
        if (existing != null) {
            JSONArray currentRows = existing.getJSONArray("rows");
            for (int index = 0; index < currentRows.length(); index++) {
                // If two old rows share a group, the later one replaces the earlier.
                old.put(currentRows.getJSONObject(index).getString("group"), currentRows.getJSONObject(index));
            }
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
            String key = group.getKey();
            // Removing matched groups leaves in old only rows whose group no longer appears in the
            // capture, handled after the loop.
            JSONObject current = old.remove(key);
            // Done or manually sized rows are copied through a string round trip and never
            // recalculated.
            if (current != null && (current.getString("state").equals("done") || current.optBoolean("manualQuantity"))) {
                rows.add(new JSONObject(current.toString()));
                continue;
            }
            JSONObject base = null;
            long manque = 0;
            TreeMap<String, Long> trend = new TreeMap<String, Long>();
            JSONArray shortage = new JSONArray();
            for (JSONObject product : group.getValue()) {
                JSONObject moving = product.getJSONObject("moving");
                // The sign of monque is dropped; for example monque -3 with shortageBottles 6 adds
                // 18 units. Exact arithmetic throws ArithmeticException on overflow.
                long quantity = Math.abs(product.getLong("monque"));
                long units = Math.multiplyExact(quantity, moving.getLong("shortageBottles"));
                manque = Math.addExact(manque, units);
                if (quantity > 0) {
                    shortage.put(new JSONObject().put("name", moving.getString("name"))
                        .put("count", quantity).put("unitsPerItem", moving.getLong("shortageBottles")).put("units", units));
                }
                extendTrend(trend, product.optJSONObject("movingSales"), moving);
                int priority = moving.getInt("priority");
                int capacity = moving.getInt("unitsPerCase");
                // The base must have a finite priority and at least one full case in stock3; the
                // lowest priority wins, and on a tie the earlier product in the group order from
                // groups is kept.
                if (priority != Integer.MAX_VALUE && product.getLong("stock3") >= capacity && (base == null
                    || priority < base.getJSONObject("moving").getInt("priority"))) base = product;
            }
            JSONObject row = null;
            if (base != null) {
                JSONObject moving = base.getJSONObject("moving");
                int bottlesPerCase = moving.getInt("caseBottles");
                int unitsPerCase = moving.getInt("unitsPerCase");
                // Floor division: 25 shortage units with caseBottles 12 gives 2 cases; caseBottles
                // 0 throws ArithmeticException.
                long parCaisses = manque / bottlesPerCase;
                // This is the total for the greatest date key in string order, not the largest
                // total.
                long demandMax = trend.isEmpty() ? 0 : trend.lastEntry().getValue();
                // Bottles per unit are caseBottles divided by unitsPerCase, at least 1; stock1 2
                // with 12 and 2 gives 12 bottles.
                long stockTroisBouteilles = Math.multiplyExact(Math.max(0, base.getLong("stock1")), Math.max(1, bottlesPerCase / unitsPerCase));
                // If stock plus planned bottles still fall below that demand, one case is forced;
                // for example 12 + 0 < 20 raises 0 cases to 1.
                if (Math.addExact(stockTroisBouteilles,
                        Math.multiplyExact(parCaisses, bottlesPerCase)) < demandMax) {
                    parCaisses = Math.max(1, parCaisses);
                }
                // Cases are capped by whole cases in stock3: stock3 5 with unitsPerCase 2 allows
                // 2. Zero cases produce no row.
                long cases = Math.min(parCaisses, Math.max(0, base.getLong("stock3")) / unitsPerCase);
                if (cases > 0) row = new JSONObject().put("group", key).put("productId", base.getInt("id"))
                    .put("name", moving.getString("name")).put("code", base.optString("code"))
                    .put("cases", cases).put("unitsPerCase", unitsPerCase).put("units", Math.multiplyExact(cases, unitsPerCase))
                    .put("shortage", manque).put("shortageBreakdown", shortage).put("state", "pending");
            }
            // A skipped state persists; when no fresh row can be built, the old skipped row is
            // reused.
            if (current != null && current.getString("state").equals("skipped")) {
                if (row == null) row = new JSONObject(current.toString());
                row.put("state", "skipped");
            }
            if (row != null) rows.add(row);
        }
        for (JSONObject retained : old.values()) {
            // Rows for vanished groups stay unless they are still pending and not manually sized.
            if (!retained.getString("state").equals("pending") || retained.optBoolean("manualQuantity")) rows.add(new JSONObject(retained.toString()));
        }
        // Final order is most cases first, then largest shortage, then name ignoring case.
        Collections.sort(rows, (left, right) -> {
            int score = Long.compare(right.optLong("cases"), left.optLong("cases"));
            if (score != 0) return score;
            score = Long.compare(right.optLong("shortage"), left.optLong("shortage"));
            if (score != 0) return score;
            return left.optString("name").compareToIgnoreCase(right.optString("name"));
        });
        JSONArray ordered = new JSONArray();
        for (JSONObject row : rows) ordered.put(row);
        // calculatedAt is empty when the capture has no capturedAt.
        return new JSONObject().put("draftId", existing == null ? UUID.randomUUID().toString() : existing.getString("draftId"))
            .put("rows", ordered).put("calculatedAt", capture.optString("capturedAt"));
    }

    /**
     * Products whose moving.eligible is false are dropped; a missing eligible or group field
     * throws. Groups keep first-seen order.
     */
    public static Map<String, List<JSONObject>> groups(JSONObject capture) throws Exception {
        Map<String, List<JSONObject>> groups = new LinkedHashMap<String, List<JSONObject>>();
        JSONArray products = capture.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            JSONObject moving = product.getJSONObject("moving");
            if (moving.getBoolean("eligible")) {
                String key = moving.getString("group");
                if (!groups.containsKey(key)) groups.put(key, new ArrayList<JSONObject>());
                groups.get(key).add(product);
            }
        }
        for (List<JSONObject> group : groups.values()) {
            // Within a group, products with non-empty movingSales come first, then by category,
            // display name and id; generate's base tie-break depends on this order.
            Collections.sort(group, (left, right) -> {
                JSONObject leftTrend = left.optJSONObject("movingSales");
                JSONObject rightTrend = right.optJSONObject("movingSales");
                boolean leftActive = leftTrend != null && leftTrend.length() > 0;
                boolean rightActive = rightTrend != null && rightTrend.length() > 0;
                int score = Boolean.compare(rightActive, leftActive);
                if (score != 0) return score;
                String leftCategory = left.optString("category", "");
                String rightCategory = right.optString("category", "");
                score = leftCategory.compareTo(rightCategory);
                if (score != 0) return score;
                score = orderName(left).compareTo(orderName(right));
                if (score != 0) return score;
                return Integer.compare(left.optInt("id"), right.optInt("id"));
            });
        }
        return groups;
    }

    /**
     * Adds each date's sale count times saleBottles into the shared trend, so totals sum across a
     * group's products; zero or negative products are skipped.
     */
    private static void extendTrend(TreeMap<String, Long> trend, JSONObject sales, JSONObject moving) throws Exception {
        if (sales == null) return;
        Iterator<String> dates = sales.keys();
        while (dates.hasNext()) {
            String date = dates.next();
            long bottles = Math.multiplyExact(sales.getLong(date), moving.getLong("saleBottles"));
            if (bottles > 0) trend.put(date, Math.addExact(trend.containsKey(date) ? trend.get(date) : 0, bottles));
        }
    }

    private static String orderName(JSONObject product) {
        // Uses mnemonic, falling back to subject and then code when the earlier key is absent or
        // JSON null.
        String value = product.isNull("mnemonic") ? product.isNull("subject") ? product.optString("code") : product.optString("subject") : product.optString("mnemonic");
        return value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Sorting a copy by id makes the fingerprint independent of input order; priority and
     * movingSales are left out, so changes to them keep the same value.
     */
    public static String version(List<JSONObject> group) throws Exception {
        // A group absent from the capture yields "missing" instead of a hash.
        if (group == null) return "missing";
        List<JSONObject> sorted = new ArrayList<JSONObject>(group);
        Collections.sort(sorted, (left, right) -> Integer.compare(left.optInt("id"), right.optInt("id")));
        JSONArray compact = new JSONArray();
        for (JSONObject product : sorted) {
            JSONObject moving = product.getJSONObject("moving");
            compact.put(new JSONArray().put(product.getInt("id")).put(product.getLong("stock1")).put(product.getLong("stock2"))
                .put(product.getLong("stock3")).put(product.getLong("monque")).put(product.optString("category"))
                .put(moving.getString("name")).put(moving.getInt("unitsPerCase")).put(moving.getInt("caseBottles"))
                .put(moving.getInt("shortageBottles")).put(moving.getString("group")));
        }
        return hash(compact.toString());
    }

    public static JSONObject command(JSONObject capture, JSONObject draft) throws Exception {
        Map<String, List<JSONObject>> groups = groups(capture);
        // The draft is copied through its string form, so the caller's draft is not modified.
        JSONObject command = new JSONObject(draft.toString()).put("action", "submit");
        JSONArray rows = command.getJSONArray("rows");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            // Each row's expected value is recomputed from the given capture, not from the draft.
            row.put("expected", version(groups.get(row.getString("group"))));
        }
        return command;
    }

    public static String hash(String value) throws Exception {
        // Returns 64 lowercase hex characters, two per digest byte of the UTF-8 input.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        for (byte item : digest) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }
}
