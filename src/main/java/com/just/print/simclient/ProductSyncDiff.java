/*
 * Pairs server and local product rows by matchKey and reports each pair that differs, plus rows
 * found on one side only, flagging which side's last_modified is later. index builds a key-to-row
 * map for each side. different compares a fixed list of fields as strings, and time reads
 * last_modified as epoch milliseconds or one of four UTC date formats. serverChangedAfter then
 * tests a compared item against a sync cursor.
 */
package com.just.print.simclient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductSyncDiff {
    private static final List<String> FIELDS = Arrays.asList("subject", "mnemonic", "code", "category", "unit", "cost", "price", "stock", "stock1", "stock2", "stock3", "monque", "weekly_sales_qty", "monthly_sales_qty", "case_qty", "deleted", "last_modified");

    private ProductSyncDiff() {}

    /**
     * server or local is null when the row exists only on the other side. serverNewer and
     * localNewer are both false when the two times are equal or both unreadable.
     */
    static final class Item {
        final JSONObject server, local; final boolean serverNewer, localNewer;
        Item(JSONObject server, JSONObject local, boolean serverNewer, boolean localNewer) { this.server = server; this.local = local; this.serverNewer = serverNewer; this.localNewer = localNewer; }
    }

    static List<Item> compare(JSONArray server, JSONArray local) throws Exception {
        return compare(server, local, null);
    }

    /**
     * Server rows come first, in hash-map order; unmatched local rows follow with localNewer set
     * and no time check. When rows in one array share a key, only the last of them is kept.
     */
    static List<Item> compare(JSONArray server, JSONArray local, Progress progress) throws Exception {
        Map<String, JSONObject> serverMap = index(server, "server"), localMap = index(local, "local");
        Map<String, Boolean> seen = new HashMap<>(); List<Item> out = new ArrayList<>(); int done = 0, total = serverMap.size() + localMap.size();
        for (String key : serverMap.keySet()) {
            JSONObject s = serverMap.get(key), l = localMap.get(key);
            // With no local row, time(l) is Long.MIN_VALUE, so serverNewer is true whenever the
            // server time can be read.
            if (l == null || different(s, l)) out.add(new Item(s, l, time(s) > time(l), time(l) > time(s)));
            seen.put(key, true); if (progress != null) { done++; progress.update(done, total); }
        }
        for (String key : localMap.keySet()) { if (!seen.containsKey(key)) { out.add(new Item(null, localMap.get(key), false, true)); if (progress != null) { done++; progress.update(done, total); } } }
        return out;
    }

    interface Progress { void update(int done, int total); }

    private static Map<String, JSONObject> index(JSONArray array, String side) throws Exception {
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject product = array.getJSONObject(i);
            String key = matchKey(product);
            // A code-less row needs a positive local_id or, failing that, a positive id, as
            // matchKey pairs it. The quoted row is cut to 500 characters.
            if (key.equals("<no barcode/id>")) {
                String raw = product.toString();
                if (raw.length() > 500) raw = raw.substring(0, 500) + "…";
                throw new IllegalArgumentException("Product has no local_id, id, or code in " + side + " row " + (i + 1) + "/" + array.length() + ": " + raw);
            }
            map.put(key, product);
        }
        return map;
    }

    /**
     * A code wins over ids and is upper-cased, so abc1 and ABC1 pair up. A row without a code uses
     * local_id, then id: local_id 0 with id 7 gives id:7.
     */
    static String matchKey(JSONObject row) {
        if (row == null) return "<missing>";
        String code = row.optString("code", "").trim();
        if (!code.isEmpty()) return "code:" + code.toUpperCase(Locale.ROOT);
        long id = row.optLong("local_id", 0);
        if (id <= 0) id = row.optLong("id", 0);
        if (id > 0) return "id:" + id;
        return "<no barcode/id>";
    }

    /**
     * Values are compared by their string form, so 5 and "5" match but 5 and 5.0 do not.
     * JSONObject.NULL counts as absent, so a null value matches a missing field.
     */
    private static boolean different(JSONObject a, JSONObject b) { for (String field : FIELDS) { Object x = a.opt(field), y = b.opt(field); if (x == JSONObject.NULL) x = null; if (y == JSONObject.NULL) y = null; if (x == null ? y != null : !String.valueOf(x).equals(String.valueOf(y))) return true; } return false; }
    /**
     * Tries a plain epoch-millisecond number first, then the four patterns in UTC; X accepts Z or
     * an offset. A missing or unreadable time gives Long.MIN_VALUE, which sorts before every real
     * time.
     */
    private static long time(JSONObject product) { if (product == null) return Long.MIN_VALUE; String raw = product.optString("last_modified", ""); try { return Long.parseLong(raw); } catch (Exception ignored) {} for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss"}) try { SimpleDateFormat f = new SimpleDateFormat(p, Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.parse(raw).getTime(); } catch (Exception ignored) {} return Long.MIN_VALUE; }

    /**
     * False when either side is missing, the server time is unreadable, or the cursor is blank or
     * unreadable. The cursor is read with the same formats as time, and the result is true only
     * for a server time strictly after it.
     */
    static boolean serverChangedAfter(Item item, String cursor) {
        if (item == null || item.server == null || item.local == null) return false;
        long serverTime = time(item.server);
        if (serverTime == Long.MIN_VALUE || cursor == null || cursor.trim().isEmpty()) return false;
        long last = Long.MIN_VALUE; try { last = Long.parseLong(cursor.trim()); } catch (Exception ignored) { for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss"}) try { SimpleDateFormat f = new SimpleDateFormat(p, Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("UTC")); last = f.parse(cursor).getTime(); break; } catch (Exception ignored2) {} }
        return last != Long.MIN_VALUE && serverTime > last;
    }
}
