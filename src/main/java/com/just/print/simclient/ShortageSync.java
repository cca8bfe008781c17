/*
 * Converts shortage figures to the website's sign convention and grows a shortage after a sale.
 * forWebsite edits a copy built from the local JSON text, so the caller's object is left
 * unchanged.
 */
package com.just.print.simclient;

import org.json.JSONObject;

public final class ShortageSync {
    private ShortageSync() {}

    public static JSONObject forWebsite(JSONObject local) throws Exception {
        JSONObject fulfilled = new JSONObject(local.toString());
        // The website receives the shortage as a non-positive value.
        if (!fulfilled.has("monque") || fulfilled.isNull("monque")) {
            fulfilled.put("monque", fulfilled.optInt("stock1_shortage", 0));
        }
        int value = fulfilled.getInt("monque");
        if (value > 0) {
            value = -value;
        }
        fulfilled.put("monque", value);
        // When stock1_shortage is present it is kept equal to the signed value, so monque 5
        // becomes -5 in both fields.
        if (fulfilled.has("stock1_shortage")) {
            fulfilled.put("stock1_shortage", value);
        }
        return fulfilled;
    }

    public static int afterSale(int currentShortage, int quantity) {
        return afterSale(currentShortage, quantity, true);
    }

    public static int afterSale(int currentStock, int quantity, boolean signedWebsiteShortage) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("Sale quantity must be positive");
        }
        // The magnitude grows by quantity and is computed in long so it can be range-checked. For
        // example, stock -3 with quantity 2 gives 5, then -5. Zero gives -2 when signed and 2 when
        // not, and stock 4 gives 6.
        long result = Math.abs((long) currentStock) + quantity;
        if (result > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Shortage exceeds supported range");
        }
        // Negative stock stays negative; zero turns negative only when signed.
        if (currentStock <= 0 && (currentStock != 0 || signedWebsiteShortage)) {
            result = -result;
        }
        return (int) result;
    }
}
