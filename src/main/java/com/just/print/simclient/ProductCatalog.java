/*
 * Turns a JSON array of product rows into a list of products that are checked and filled in, and
 * answers name searches that can be limited to a category group. It also gives category order and
 * colours, completes search text, and writes the catalog back out. Each row goes through the
 * Product constructor, which settles the ID and stock fields and keeps a JSON snapshot; serialize
 * and updated both rebuild from those snapshots. The static helpers turn typed amounts or small
 * calculations into integer cents or whole quantities.
 */
package com.just.print.simclient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductCatalog {
    private final List<Product> products = new ArrayList<>();

    /**
     * Accepts only digits, with an optional '.' or ',' followed by one or two decimals, and
     * returns whole cents, so "12,5" gives 1250. Values past int range raise an error instead of
     * wrapping.
     */
    public static int moneyCents(String text) {
        if (!text.matches("[0-9]+(?:[.,][0-9]{1,2})?")) throw new IllegalArgumentException("Enter a non-negative amount with up to 2 decimal places");
        try { return new BigDecimal(text.replace(',', '.')).movePointRight(2).intValueExact(); }
        catch (ArithmeticException e) { throw new IllegalArgumentException("Amount is out of range"); }
    }
    /**
     * Evaluates the calculation and rounds half-up to whole cents, so "10/3" gives 3.33333333,
     * which moves to 333.333333 and rounds to 333.
     */
    public static int expressionCents(String text) {
        BigDecimal value = expressionValue(text).movePointRight(2);
        if (value.signum() < 0) throw new IllegalArgumentException("Amount must be non-negative");
        try { return value.setScale(0, RoundingMode.HALF_UP).intValueExact(); }
        catch (ArithmeticException e) { throw new IllegalArgumentException("Amount is out of range"); }
    }
    public static int expressionQuantity(String text) {
        BigDecimal value = expressionValue(text);
        // A quotient such as "6/2" comes out as 3.00000000, which strips to scale 0 and passes,
        // while "7/2" gives 3.5 and is rejected.
        if (value.stripTrailingZeros().scale() > 0) throw new IllegalArgumentException("Quantity must be a whole number");
        try {
            int quantity = value.intValueExact();
            // Excluding Integer.MIN_VALUE keeps the range symmetric, so negating the result cannot
            // overflow.
            if (quantity == Integer.MIN_VALUE) throw new ArithmeticException();
            return quantity;
        } catch (ArithmeticException e) { throw new IllegalArgumentException("Quantity is out of range"); }
    }

    /** Small safe calculator: numbers plus +, -, *, /, parentheses. */
    static BigDecimal expressionValue(String text) {
        // Maps '@' and '×' to multiplication, '%' to division and ',' to a decimal point, and
        // removes whitespace, so "2 @ 1,50" becomes "2*1.50".
        String source = text.replace('@', '*').replace('%', '/').replace('×', '*').replace(',', '.').replaceAll("\\s+", "");
        if (!source.matches("[0-9.+*/()\\-]+")) throw new IllegalArgumentException("Enter a valid amount or calculation");

        // A recursive-descent parser that shares one cursor, pos: expr handles + and -, term
        // handles * and /, and factor handles parentheses and signed numbers. This gives the usual
        // precedence, so "2+3*4" gives 14.
        class Parser {
            int pos;
            BigDecimal expr() {
                BigDecimal v = term();
                while (pos < source.length() && (source.charAt(pos) == '+' || source.charAt(pos) == '-')) {
                    char op = source.charAt(pos++); BigDecimal n = term();
                    v = op == '+' ? v.add(n) : v.subtract(n);
                }
                return v;
            }
            BigDecimal term() {
                BigDecimal v = factor();
                while (pos < source.length() && (source.charAt(pos) == '*' || source.charAt(pos) == '/')) {
                    char op = source.charAt(pos++); BigDecimal n = factor();
                    if (op == '/') {
                        if (n.signum() == 0) throw new IllegalArgumentException("Cannot divide by zero");
                        // Division keeps 8 decimal places, rounded half-up, so 1/3 becomes
                        // 0.33333333.
                        v = v.divide(n, 8, RoundingMode.HALF_UP);
                    }
                    else v = v.multiply(n);
                }
                return v;
            }
            BigDecimal factor() {
                if (pos < source.length() && source.charAt(pos) == '(') {
                    pos++; BigDecimal v = expr();
                    if (pos >= source.length() || source.charAt(pos++) != ')') throw new IllegalArgumentException("Unclosed calculation");
                    return v;
                }
                int s = pos;
                // Each number may carry one leading sign, so "-5" and "2*-3" parse. "--5" leaves
                // just "-", and BigDecimal rejects it.
                if (pos < source.length() && (source.charAt(pos) == '+' || source.charAt(pos) == '-')) pos++;
                while (pos < source.length() && (Character.isDigit(source.charAt(pos)) || source.charAt(pos) == '.')) pos++;
                if (s == pos) throw new IllegalArgumentException("Enter a valid amount or calculation");
                // Malformed digit runs such as "1.2.3" or "." fail in BigDecimal and are reported
                // as invalid input.
                try { return new BigDecimal(source.substring(s, pos)); }
                catch (Exception e) { throw new IllegalArgumentException("Enter a valid amount or calculation"); }
            }
        }
        Parser parser = new Parser();
        BigDecimal value = parser.expr();
        // Text the parser did not use up, as in "2)" or "3(", makes the whole input invalid.
        if (parser.pos != source.length()) throw new IllegalArgumentException("Enter a valid amount or calculation");
        return value;
    }

    /** Render integer cents as a two-decimal money string; any non-integer is invalid data. */
    public static String money(JSONObject row, String key) {
        Object value = row.opt(key);
        // Only an integer Number counts, so a stored 12.0 renders as a dash, while 1250 renders as
        // "12.50" and -5 as "-0.05".
        if (!(value instanceof Number) || !value.toString().matches("-?[0-9]+")) return "—";
        return new BigDecimal(value.toString()).movePointLeft(2).setScale(2).toPlainString();
    }

    interface Progress {
        void update(int done, int total);
    }

    /**
     * Row numbers in errors are 1-based. Progress is reported after each accepted row, and a
     * repeated ID stops the load. The Product constructor writes the resolved ID and stock
     * defaults into the row object it is given.
     */
    public ProductCatalog(JSONArray rows, Progress progress) throws Exception {
        HashSet<Integer> ids = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            Product product; try { product = new Product(rows.getJSONObject(i)); }
            catch (Exception ex) { throw new IllegalArgumentException("Invalid product at row " + (i + 1) + "/" + rows.length() + ": " + ex.getMessage(), ex); }
            if (!ids.add(product.id)) throw new IllegalArgumentException("Duplicate product ID at row " + (i + 1) + "/" + rows.length() + ": " + product.id);
            products.add(product);
            if (progress != null) progress.update(i + 1, rows.length());
        }
    }

    public ProductCatalog(JSONArray rows) throws Exception {
        this(rows, null);
    }

    public int size() { return products.size(); }
    /**
     * Returns a copy, so callers cannot change the catalog's own list.
     */
    public List<Product> all() { return new ArrayList<>(products); }
    public List<Product> search(String query) { return search(query, null); }

    public List<String> categories() {
        // The TreeSet removes exact duplicates only, so "Beer" and "BEER" both stay. The sort then
        // orders by rank and falls back to case-insensitive name order.
        TreeSet<String> names = new TreeSet<>();
        for (Product product : products) names.add(product.category);
        List<String> ordered = new ArrayList<>(names);
        java.util.Collections.sort(ordered, (a, b) -> {
            int rank = Integer.compare(categoryRank(a), categoryRank(b));
            return rank != 0 ? rank : a.compareToIgnoreCase(b);
        });
        return ordered;
    }

    /**
     * Beer names rank 0 and tobacco names rank 5, the index of TABAC. JTI, GTI and GTI MD all fall
     * into the JTI MD slot (8), and any name not in the list ranks last at 21.
     */
    private static int categoryRank(String name) {
        String key = normalizeCategory(name);
        if (beerRoot(key))
            return 0;
        if (tobaccoRoot(key))
            return 5;
        if (key.equals("JTI") || key.equals("GTI") || key.equals("GTI MD"))
            key = "JTI MD";
        String[] order = {"BIERE", "MOLSON", "LABATT", "SLEEMAN", "POPPERS", "TABAC", "IMPERIAL", "BENSON", "JTI MD",
                "TABAC KIT", "EPICERIE TAX", "FRITO", "QUECAN", "MONDOUX", "BREYERS", "EPICERIE", "LAIT", "PAIN",
                "INSTANT", "LOTO", "OTHER"};
        for (int i = 0; i < order.length; i++) if (order[i].equals(key)) return i;
        return order.length;
    }

    /**
     * Returns an ARGB colour for the beer, tobacco, EPICERIE TAX and EPICERIE groups, and 0 for
     * every other category.
     */
    public static int categoryColor(String name) {
        String key = normalizeCategory(name);
        if (beerRoot(key))
            return 0xFFFFD700;
        if (tobaccoRoot(key))
            return 0xFF6495ED;
        if (key.equals("EPICERIE TAX"))
            return 0xFFDC143C;
        if (key.equals("EPICERIE"))
            return 0xFF228B22;
        return 0;
    }

    /** Identify the BEER root without depending on one source's spelling. */
    public String defaultCategory() {
        List<String> names = categories();
        for (String name : names) {
            // This uses a substring match on the accent-stripped name, unlike the exact match in
            // beerRoot, so a name such as "Bières importées" also qualifies. The first hit in
            // categories() order wins.
            String normalized = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
            if (normalized.contains("BEER") || normalized.contains("BIERE") || normalized.contains("啤酒")) return name;
        }
        // With no beer-like name the first ordered category is used, and with no categories the
        // result is null.
        return names.isEmpty() ? null : names.get(0);
    }

    /** Substring search on the upper-cased product name, optionally scoped to a category. */
    public List<Product> search(String query, String category) {
        List<Product> matches = new ArrayList<>();
        String term = query.trim().toUpperCase(Locale.ROOT);
        // A blank query returns an empty list, not every product.
        if (term.isEmpty()) return matches;
        for (Product product : products) {
            if (matchesCategory(category, product.category) && product.searchName.contains(term)) matches.add(product);
        }
        return matches;
    }

    private static String normalizeCategory(String category) {
        // NFD decomposition followed by removing combining marks strips accents, so " Épicerie
        // Tax" becomes "EPICERIE TAX".
        return java.text.Normalizer.normalize(category.trim(), java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    private static boolean beerRoot(String category) {
        return category.equals("BIERE") || category.equals("BIA") || category.equals("BEER") || category.equals("啤酒");
    }

    private static boolean tobaccoRoot(String category) {
        return category.equals("TOBACCO") || category.equals("TABAC");
    }

    /**
     * A null selection matches everything. Otherwise the two normalized names must be equal, or
     * the selection must be a group root that lists the actual category as a child. For example,
     * selected "Bière" matches actual "Molson", but selecting "MOLSON" matches only MOLSON.
     */
    static boolean matchesCategory(String selected, String actual) {
        if (selected == null) return true;
        String root = normalizeCategory(selected);
        String child = normalizeCategory(actual);
        if (root.equals(child)) return true;
        if (beerRoot(root))
            return beerRoot(child) || child.equals("LABATT") || child.equals("MOLSON")
                    || child.equals("SLEEMAN") || child.equals("POPPERS");
        if (tobaccoRoot(root))
            return tobaccoRoot(child) || child.equals("IMPERIAL") || child.equals("BENSON")
                    || child.equals("GTI") || child.equals("JTI") || child.equals("GTI MD")
                    || child.equals("JTI MD") || child.equals("TABAC KIT");
        if (root.equals("EPICERIE TAX"))
            return child.equals("FRITO") || child.equals("QUECAN") || child.equals("MONDOUX") || child.equals("BREYERS");
        if (root.equals("EPICERIE"))
            return child.equals("LAIT") || child.equals("PAIN") || child.equals("INSTANT") || child.equals("LOTO");
        return false;
    }

    /**
     * Each row is the Product's normalized snapshot, so the output can be loaded again by the
     * constructor.
     */
    public String serialize() throws Exception {
        JSONArray rows = new JSONArray();
        for (Product product : products) rows.put(product.row());
        return rows.toString();
    }

    public static final class Product {
        public final int id;
        public final String name;
        public final String category;
        public final String code;
        /**
         * Snapshot of the row after normalization. row() parses it afresh each time, so changes
         * made by callers never reach the product.
         */
        private final String json;
        private final String searchName;

        private Product(JSONObject row) throws Exception {
            int storedLocalId = row.optInt("local_id", 0);
            int storedId = row.optInt("id", 0);
            // The ID comes from a positive local_id first, then a positive id, and otherwise a
            // hash of the code or subject.
            id = storedLocalId > 0 ? storedLocalId : storedId > 0 ? storedId : stableId(row);
            if (id <= 0) throw new IllegalArgumentException("Product has no usable local ID");
            // Writes the resolved ID back, so the snapshot and serialized output carry it.
            row.put("id", id);
            String mnemonic = row.optString("mnemonic", "").trim();
            String subject = row.optString("subject", "").trim();
            // The display name falls back from mnemonic to subject to code.
            name = !mnemonic.isEmpty() ? mnemonic : !subject.isEmpty() ? subject : row.optString("code", "");
            category = row.optString("category", "").trim();
            code = row.optString("code");
            // Copies stock1_shortage into monque when monque is missing or null.
            if ((!row.has("monque") || row.isNull("monque")) && row.has("stock1_shortage") && !row.isNull("stock1_shortage"))
                row.put("monque", row.get("stock1_shortage"));
            for (String key : new String[] {"stock1", "stock2", "stock3", "monque"}) {
                // Missing or null stock fields default to 0. Each value must then be an integer
                // Number within int range, so 3.5 or the string "7" is rejected.
                if (!row.has(key) || row.isNull(key)) row.put(key, 0);
                Object value = row.get(key);
                if (!(value instanceof Number) || !value.toString().matches("-?[0-9]+")
                        || ((Number) value).longValue() < Integer.MIN_VALUE || ((Number) value).longValue() > Integer.MAX_VALUE)
                    throw new IllegalArgumentException("Invalid stock value in product data");
            }
            json = row.toString(); searchName = name.toUpperCase(Locale.ROOT);
        }

        private static int stableId(JSONObject row) {
            String identity = row.optString("code", "").trim();
            if (identity.isEmpty()) identity = row.optString("subject", "").trim();
            if (identity.isEmpty()) throw new IllegalArgumentException("Product has no code or subject for local ID");
            // Clearing the sign bit and mapping 0 to 1 keeps the ID positive. Two codes with the
            // same hash produce the same ID, and the catalog constructor then rejects the second
            // one as a duplicate.
            int value = identity.hashCode() & Integer.MAX_VALUE;
            return value == 0 ? 1 : value;
        }

        public JSONObject row() throws Exception { return new JSONObject(json); }
        /**
         * Shows the code in brackets, or the ID when the code is empty.
         */
        @Override public String toString() { return name + "  [" + (code.isEmpty() ? id : code) + "]"; }
    }

    /** Extend a search query to the longest shared case-insensitive continuation of all matches. */
    public static String complete(String query, List<Product> matches) {
        if (query.trim().isEmpty() || matches.isEmpty()) return query;
        String common = null;
        for (Product product : matches) {
            boolean found = false;
            for (int start = 0; start <= product.name.length() - query.length(); start++) {
                if (!product.name.regionMatches(true, start, query, 0, query.length())) continue;
                found = true;
                String suffix = product.name.substring(start + query.length());
                if (common == null) common = suffix;
                else {
                    int shared = 0;
                    while (shared < common.length() && shared < suffix.length()
                            && common.regionMatches(true, shared, suffix, shared, 1)) shared++;
                    // Do not keep half of a UTF-16 surrogate pair.
                    if (shared > 0 && Character.isHighSurrogate(common.charAt(shared - 1))) shared--;
                    common = common.substring(0, shared);
                }
                // Once the shared text is empty nothing can be added, so the loop stops early.
                if (common.isEmpty()) return query;
            }
            if (!found) return query;
        }
        return common == null ? query : query + common;
    }

    /** Replace one saved product and rebuild the catalog. */
    public ProductCatalog updated(JSONObject row) throws Exception {
        // The replacement row goes through the same normalization as a loaded row. The result is a
        // new catalog, and this one is left unchanged.
        Product replacement = new Product(row);
        JSONArray rows = new JSONArray(); boolean found = false;
        for (Product product : products) {
            if (product.id == replacement.id) {
                JSONObject saved = replacement.row(); JSONObject previous = product.row();
                // Keep the previous movingSales when the replacement row lacks it.
                if (!saved.has("movingSales") && previous.has("movingSales")) saved.put("movingSales", previous.get("movingSales"));
                rows.put(saved); found = true;
            } else rows.put(product.row());
        }
        // A row whose ID is not already present is rejected instead of added.
        if (!found) throw new IllegalArgumentException("Updated product is not in the local catalog");
        return new ProductCatalog(rows);
    }
}
