// Stand-in for the two servers the app talks to, the shop's LAN POS (/AikaPos/...) and the website
// (/products/mobileSync/...), which cannot be had here: one small working server over one product
// store seeded from stubs/server/products.json. It keeps stock, bills, receipts, sync stamps and
// product images in memory. Website activation is a licence check and is always refused.
// Run: java stubserver.StubServer [port [seed.json [image folder]]]; it listens on loopback.
package stubserver;

import com.just.print.simclient.ProductImageStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final String[] STOCKS = {"stock1", "stock2", "stock3", "monque"};
    /** Kept by the server: the client's copies of these are ignored. */
    private static final String[] SERVER_OWNED = {"id", "local_id", "last_modified", "local_modified", "movingSales",
            "weekly_sales_qty", "weeklySalesQty", "lastSevenDaysQty", "lastWeekQty", "monthly_sales_qty"};

    private HttpServer http;
    private final Map<Integer, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, JSONObject> sales = new HashMap<>();
    private final Map<String, Integer> stockingBills = new HashMap<>();
    private final Map<Integer, JSONObject> stockingPlans = new HashMap<>();
    private final Map<String, JSONObject> movingReceipts = new HashMap<>();
    private final TreeMap<String, byte[]> images = new TreeMap<>();
    private final Map<String, Long> imageTimes = new HashMap<>();
    private Instant lastStamp = Instant.EPOCH;
    private int nextBill = 1;

    public StubServer(int port, File seed, File imageFolder) throws Exception {
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        String stamp = stamp();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            int id = row.getInt("id");
            row.put("local_id", id).put("last_modified", stamp);
            for (String key : STOCKS) row.put(key, row.optInt(key, 0));
            for (String key : new String[]{"cost", "price"}) if (!row.has(key)) row.put(key, JSONObject.NULL);
            products.put(id, row);
        }
        File[] files = imageFolder == null ? null : imageFolder.listFiles(File::isFile);
        if (files != null) for (File file : files) {
            images.put(file.getName(), Files.readAllBytes(file.toPath()));
            imageTimes.put(file.getName(), file.lastModified());
        }
        listen(port);
    }

    /** Listens on the port; after stop(), again with the same store, as a server back online. */
    public void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8880;
        File seed = new File(args.length > 1 ? args[1] : "stubs/server/products.json");
        StubServer server = new StubServer(port, seed, args.length > 2 ? new File(args[2]) : null);
        System.out.println("Stub POS and website server on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A copy of one stored product, or null. */
    public synchronized JSONObject product(int id) {
        JSONObject row = products.get(id);
        try {
            return row == null ? null : new JSONObject(row.toString());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** The stocking plan received as this bill, or null. */
    public synchronized JSONObject bill(int id) {
        return stockingPlans.get(id);
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        boolean post = "POST".equals(exchange.getRequestMethod());
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = post ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : null;
            if (!post && path.endsWith("/productImages")) {
                sendImages(exchange, Integer.parseInt(query.getOrDefault("batch", "0")), Integer.parseInt(query.getOrDefault("size", "20")));
                return;
            }
            JSONObject answer;
            synchronized (this) {
                answer = answer(path, post, body, query);
            }
            send(exchange, 200, answer.toString());
        } catch (Failure failure) {
            error(exchange, failure.status, failure.getMessage());
        } catch (JSONException | NumberFormatException malformed) {
            error(exchange, 400, "Malformed request: " + malformed.getMessage());
        } catch (Exception failure) {
            error(exchange, 500, String.valueOf(failure));
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    private JSONObject answer(String path, boolean post, JSONObject body, Map<String, String> query) throws Exception {
        switch ((post ? "POST " : "GET ") + path) {
            case "POST /products/mobileSync/activate":
                throw new Failure(403, "licence_refused");
            case "POST /products/mobileSync/products":
                return sync(body);
            case "GET /AikaPos/stockProducts":
                if (!query.containsKey("id")) return new JSONObject().put("products", all());
                JSONObject found = products.get(Integer.parseInt(query.get("id")));
                if (found == null) throw new Failure(404, "product not found");
                return new JSONObject().put("product", found);
            case "POST /AikaPos/stockProducts":
                return saveStock(body);
            case "POST /AikaPos/sales":
                return sale(body, true);
            case "POST /products/mobileSync/sales":
                return sale(body, false);
            case "POST /AikaPos/stockingPlan":
                return stockingPlan(body);
            case "POST /AikaPos/movingDraft":
                return move(body, false);
            case "POST /products/mobileSync/movingDraft":
                return move(body, true);
            case "GET /products/mobileSync/movingDraft":
                account(query.getOrDefault("personId", ""));
                return new JSONObject().put("products", all());
            case "POST /products/mobileSync/productImage":
                return uploadImage(body);
            default:
                throw new Failure(404, "No such endpoint: " + path);
        }
    }

    /** Every activated website account shares the one store with the POS; an empty id is the POS. */
    private static void account(String personId) throws Failure {
        if (!personId.isEmpty() && !personId.matches("[0-9]{1,18}")) throw new Failure(403, "unknown_person");
    }

    private JSONObject sync(JSONObject body) throws Exception {
        account(body.optString("personId", ""));
        String cursor = body.optString("syncTime", "");
        boolean force = body.optBoolean("force", false);
        boolean snapshot = body.optBoolean("activationSnapshot", false);
        JSONArray items = body.optJSONArray("products") == null ? new JSONArray() : body.getJSONArray("products");
        JSONArray uploaded = new JSONArray(), failed = new JSONArray(), conflicts = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject data = item.optJSONObject("data");
            String code = item.optString("code", data == null ? "" : data.optString("code", "")).trim();
            if (data == null) {
                failed.put(new JSONObject().put("code", code).put("error", "data is missing"));
                continue;
            }
            JSONObject current = find(item.optInt("local_id", 0), data.optInt("local_id", 0), data.optInt("id", 0), code);
            String stamp = current == null ? "" : current.optString("last_modified", "");
            String expected = item.optString("expected_last_modified", "");
            if (current != null && !force && !expected.equals(stamp) && (cursor.isEmpty() || stamp.compareTo(cursor) > 0)) {
                conflicts.put(new JSONObject().put("code", current.optString("code")).put("local_id", current.getInt("id"))
                        .put("comparison", "server_modified_after_sync").put("client_last_modified", expected)
                        .put("server_last_modified", stamp));
                continue;
            }
            JSONObject row = current == null ? new JSONObject() : new JSONObject(current.toString());
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!Arrays.asList(SERVER_OWNED).contains(key)) row.put(key, data.get(key));
            }
            String invalid = invalidStocks(row);
            if (invalid != null) {
                failed.put(new JSONObject().put("code", code).put("local_id", item.optInt("local_id", 0)).put("error", invalid));
                continue;
            }
            int id = current != null ? current.getInt("id") : newId(data.optInt("id", item.optInt("local_id", 0)));
            for (String key : new String[]{"code", "mnemonic", "subject", "category"}) if (row.isNull(key)) row.put(key, "");
            for (String key : new String[]{"cost", "price"}) if (!row.has(key)) row.put(key, JSONObject.NULL);
            row.put("id", id).put("local_id", id).put("last_modified", stamp());
            products.put(id, row);
            uploaded.put(new JSONObject().put("code", row.optString("code")).put("local_id", id)
                    .put("last_modified", row.getString("last_modified")));
        }
        JSONArray changed = new JSONArray();
        for (JSONObject row : products.values())
            if (snapshot || cursor.isEmpty() || row.optString("last_modified").compareTo(cursor) > 0) changed.put(row);
        JSONObject answer = new JSONObject().put("ok", true).put("products", changed).put("uploaded", uploaded)
                .put("failed", failed).put("conflicts", conflicts)
                .put("nextCursor", lastStamp.equals(Instant.EPOCH) ? stamp() : STAMP.format(lastStamp));
        if (snapshot) answer.put("activationSnapshot", true);
        return answer;
    }

    private JSONObject find(int localId, int dataLocalId, int dataId, String code) {
        for (int id : new int[]{localId, dataLocalId, dataId}) if (id > 0 && products.containsKey(id)) return products.get(id);
        if (code.isEmpty()) return null;
        for (JSONObject row : products.values()) if (code.equals(row.optString("code").trim())) return row;
        return null;
    }

    private int newId(int wanted) {
        if (wanted > 0 && !products.containsKey(wanted)) return wanted;
        int id = 1;
        for (int used : products.keySet()) id = Math.max(id, used + 1);
        return id;
    }

    private static String invalidStocks(JSONObject row) throws JSONException {
        for (String key : STOCKS) {
            Object value = row.opt(key);
            if (value == null) row.put(key, 0);
            else if (!(value instanceof Integer) && !(value instanceof Long && (Long) value == ((Long) value).intValue()))
                return key + " must be a whole number";
        }
        return null;
    }

    private JSONObject saveStock(JSONObject body) throws Exception {
        JSONObject current = products.get(body.getInt("productId"));
        if (current == null) throw new Failure(404, "product not found");
        JSONObject expected = body.getJSONObject("expected");
        Iterator<String> keys = expected.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!same(current.opt(key), expected.opt(key)))
                throw new Failure(409, "Stock changed on POS: " + key + " expected " + expected.opt(key) + ", found " + current.opt(key));
        }
        JSONObject values = body.getJSONObject("values");
        JSONObject next = new JSONObject(current.toString());
        keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            next.put(key, values.get(key));
        }
        String invalid = invalidStocks(next);
        if (invalid != null) throw new Failure(400, invalid);
        next.put("last_modified", stamp());
        products.put(next.getInt("id"), next);
        return new JSONObject().put("ok", true).put("product", next);
    }

    /** Numbers compare by value, anything else as text; a missing field reads as null. */
    private static boolean same(Object stored, Object expected) {
        boolean storedNull = stored == null || stored == JSONObject.NULL;
        boolean expectedNull = expected == null || expected == JSONObject.NULL;
        if (storedNull || expectedNull) return storedNull && expectedNull;
        if (stored instanceof Number && expected instanceof Number)
            return new BigDecimal(stored.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        return stored.toString().equals(expected.toString());
    }

    /**
     * A POS sale lowers the named stock field and bumps the row; a website sale is only recorded,
     * in the ledger and the sales figures, and leaves the rows' stamps alone.
     */
    private JSONObject sale(JSONObject body, boolean pos) throws Exception {
        String saleId = body.getString("saleId");
        if (!pos) account(body.optString("personId", ""));
        if (sales.containsKey(saleId)) return sales.get(saleId);
        JSONArray items = body.getJSONArray("items");
        List<JSONObject> sold = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject row = find(0, 0, 0, item.optString("productCode", "").trim());
            if (row == null) throw new Failure(400, "Unknown product code " + item.optString("productCode"));
            if (item.getInt("quantity") <= 0) throw new Failure(400, "Quantity must be positive");
            sold.add(row);
        }
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject row = sold.get(i);
            int quantity = item.getInt("quantity");
            if (pos) {
                String field = item.optString("stockField", "stock1");
                row.put(field, row.optInt(field, 0) - quantity).put("last_modified", stamp());
            }
            JSONObject movingSales = row.optJSONObject("movingSales") == null ? new JSONObject() : row.getJSONObject("movingSales");
            row.put("movingSales", movingSales.put(today, movingSales.optInt(today, 0) + quantity));
        }
        JSONObject answer = new JSONObject().put("ok", true).put("saleId", saleId).put("billId", nextBill++);
        sales.put(saleId, answer);
        return answer;
    }

    /** The same bill id for a plan sent again under its draftId; goods are not received yet. */
    private JSONObject stockingPlan(JSONObject body) throws Exception {
        String draftId = body.getString("draftId");
        if (!stockingBills.containsKey(draftId)) {
            JSONArray rows = body.getJSONArray("rows");
            if (rows.length() == 0) throw new Failure(400, "A stocking plan needs at least one row");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!products.containsKey(row.getInt("productId"))) throw new Failure(400, "Unknown product " + row.get("productId"));
                if (row.getInt("quantity") <= 0) throw new Failure(400, "Quantity must be positive");
            }
            stockingPlans.put(nextBill, body);
            stockingBills.put(draftId, nextBill++);
        }
        return new JSONObject().put("ok", true).put("billId", stockingBills.get(draftId)).put("draftId", draftId);
    }

    /**
     * Moves each row's units from the warehouse (stock3) to the shelf (stock1) and lowers the
     * product's shortage by as much, once per draftId; the receipt of an applied draft is resent.
     */
    private JSONObject move(JSONObject body, boolean website) throws Exception {
        String draftId = body.getString("draftId");
        if (movingReceipts.containsKey(draftId)) return movingReceipts.get(draftId);
        if (!"submit".equals(body.optString("action"))) throw new Failure(400, "Unknown action");
        String personId = body.optString("personId", "");
        if (website && personId.isEmpty()) throw new Failure(403, "unknown_person");
        account(personId);
        JSONArray rows = body.getJSONArray("rows");
        int moved = 0, skipped = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if ("skipped".equals(row.optString("state"))) continue;
            JSONObject product = products.get(row.getInt("productId"));
            if (product == null || product.optInt("stock3", 0) < row.getLong("units"))
                throw new Failure(409, "Stock changed since the plan was calculated");
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if ("skipped".equals(row.optString("state"))) {
                skipped++;
                continue;
            }
            moved++;
            JSONObject product = products.get(row.getInt("productId"));
            int units = (int) row.getLong("units");
            int shortage = product.optInt("monque", 0);
            int covered = Math.min(Math.abs(shortage), units);
            product.put("stock3", product.optInt("stock3") - units).put("stock1", product.optInt("stock1") + units)
                    .put("monque", shortage < 0 ? shortage + covered : shortage - covered).put("last_modified", stamp());
        }
        JSONObject receipt = new JSONObject().put("ok", true).put("draftId", draftId).put("moved", moved).put("skipped", skipped);
        if (website) receipt.put("target", "website").put("receiptId", draftId).put("personId", personId);
        else receipt.put("billId", nextBill++);
        movingReceipts.put(draftId, receipt);
        return receipt;
    }

    /** The newer image wins: an older upload gets the server's copy back. */
    private JSONObject uploadImage(JSONObject body) throws Exception {
        account(body.optString("personId", ""));
        String code = body.getString("code").trim();
        if (code.isEmpty()) throw new Failure(400, "code is missing");
        String name = ProductImageStore.primaryKey(code) + ".jpg";
        long sent = body.getLong("lastModified");
        synchronized (this) {
            Long stored = imageTimes.get(name);
            if (stored != null && stored > sent) {
                return new JSONObject().put("ok", true).put("serverWins", true).put("lastModified", stored)
                        .put("imageBase64", Base64.getEncoder().encodeToString(images.get(name)));
            }
            images.put(name, Base64.getDecoder().decode(body.getString("imageBase64")));
            imageTimes.put(name, sent);
        }
        return new JSONObject().put("ok", true).put("serverWins", false).put("lastModified", sent);
    }

    /** One zip a batch, images in name order; an empty zip ends the download. */
    private void sendImages(HttpExchange exchange, int batch, int size) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        int total;
        synchronized (this) {
            total = images.size();
            List<String> names = new ArrayList<>(images.keySet());
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                for (int i = batch * size; i < Math.min(names.size(), (batch + 1) * size); i++) {
                    ZipEntry entry = new ZipEntry(names.get(i));
                    entry.setTime(imageTimes.get(names.get(i)));
                    zip.putNextEntry(entry);
                    zip.write(images.get(names.get(i)));
                    zip.closeEntry();
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.getResponseHeaders().set("X-Image-Shared-Total", String.valueOf(total));
        exchange.sendResponseHeaders(200, zipped.size());
        try (OutputStream out = exchange.getResponseBody()) {
            zipped.writeTo(out);
        }
    }

    private JSONArray all() {
        JSONArray rows = new JSONArray();
        for (JSONObject row : products.values()) rows.put(row);
        return rows;
    }

    /** Strictly increasing, to the second, so clients can compare stamps as text. */
    private String stamp() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        lastStamp = now.isAfter(lastStamp) ? now : lastStamp.plusSeconds(1);
        return STAMP.format(lastStamp);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
