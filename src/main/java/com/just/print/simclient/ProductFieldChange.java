/*
 * Decides whether text typed for a field differs from the value stored under that key in a
 * product's JSON.
 */
package com.just.print.simclient;

import org.json.JSONObject;

public final class ProductFieldChange {
    private ProductFieldChange() {
    }

    public static boolean changed(JSONObject product, String key, String text, boolean price) {
        return changed(product, key, text, price, false);
    }

    /**
     * A null product or missing key counts as unchanged. byName compares trimmed text. For prices,
     * blank text equals only a null value and otherwise the moneyCents result is compared to the
     * stored int. Other fields need an equal integer. Any parse failure, such as "1.5" for a
     * price, counts as changed.
     */
    public static boolean changed(JSONObject product, String key, String text, boolean price, boolean byName) {
        if (product == null || !product.has(key)) return false;
        String value = text == null ? "" : text.trim();
        if (byName) return !value.equals(product.optString(key, "").trim());
        try {
            if (price) {
                if (value.isEmpty()) return !product.isNull(key);
                if (product.isNull(key)) return true;
                return ProductCatalog.moneyCents(value) != product.getInt(key);
            }
            return !(value.matches("-?[0-9]+") && Integer.parseInt(value) == product.getInt(key));
        } catch (Exception ex) {
            return true;
        }
    }
}
