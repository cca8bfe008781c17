/*
 * needsStockOnlyRetry inspects a rejected response. stockOnly then rebuilds the batch with only
 * the stock1, stock2, stock3 and monque keys, in both values and expected.
 */
package com.just.print.simclient;

import java.util.Locale;

import org.json.JSONObject;

/** Falls back to a stock-only update when the server rejects a full product update. */
public final class ProductSyncCompatibility {
    private static final String[] STOCK_KEYS = {"stock1", "stock2", "stock3", "monque"};
    private ProductSyncCompatibility() {}

    /**
     * True only when the status is 400, the body contains either of the two four-field messages,
     * and values has more than four keys. The English message is matched case-insensitively. The
     * key count means a batch that is already reduced is not retried again.
     */
    public static boolean needsStockOnlyRetry(int status, String data, JSONObject batch) {
        return status == 400
                && batch.optJSONObject("values") != null
                && batch.optJSONObject("values").length() > STOCK_KEYS.length
                && ((data == null ? "" : data.toLowerCase(Locale.ROOT))
                .contains("需要四个库存字段") || (data == null ? "" : data.toLowerCase(Locale.ROOT)).contains("four inventory fields"));
    }

    /**
     * Throws if productId, values, expected or any of the four stock keys is missing.
     */
    public static JSONObject stockOnly(JSONObject batch) throws Exception {
        JSONObject values = new JSONObject(), expected = new JSONObject();
        JSONObject fullValues = batch.getJSONObject("values"), fullExpected = batch.getJSONObject("expected");
        for (String key : STOCK_KEYS) { values.put(key, fullValues.get(key)); expected.put(key, fullExpected.get(key)); }
        return new JSONObject().put("productId", batch.getInt("productId")).put("values", values).put("expected", expected);
    }
}
