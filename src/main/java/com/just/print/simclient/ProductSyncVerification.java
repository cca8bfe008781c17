/*
 * Checks that a product sync response echoes the request. The returned id must equal the request's
 * productId, and every key under the request's values object must be present and non-null in the
 * response with an equal value. The first mismatch throws an IOException naming the field, the
 * requested value and what the server has. An empty values object leaves only the id check.
 */
package com.just.print.simclient;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONObject;

public final class ProductSyncVerification {
    private ProductSyncVerification() {}

    public static void verify(JSONObject request, JSONObject returned) throws Exception {
        if (returned.getInt("id") != request.getInt("productId")) {
            throw new IOException("Sync could not be verified: server returned a different product.");
        }
        JSONObject values = request.getJSONObject("values");
        Iterator<String> fields = values.keys();
        while (fields.hasNext()) {
            String field = fields.next();
            boolean matches;
            Object requested = values.get(field);
            // Strings compare as text and everything else as numbers. A missing or null returned
            // field always fails.
            if (requested instanceof String) {
                matches = !returned.isNull(field)
                        && values.getString(field).equals(returned.optString(field));
            } else {
                // Numeric fields compare as doubles, so a requested 5 and a returned 5.0 match.
                matches = !returned.isNull(field)
                        && returned.getDouble(field) == values.getDouble(field);
            }
            if (!matches) {
                throw new IOException("Sync could not be verified: " + field
                        + " requested " + values.get(field)
                        + ", server has " + returned.opt(field) + ".");
            }
        }
    }
}
