/*
 * Prepares a pending stock-move request for sending and checks the receipt that comes back. Rules
 * are stricter when MovingSyncTarget judges the origin to be a website. prepare works on a copy
 * and binds it to the selected website account. verify expects that prepared request, so its
 * personId is compared with the receipt's.
 */
package com.just.print.simclient;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MovingSubmission {
  private MovingSubmission() {}

  public static JSONObject prepare(String origin, String selectedPersonId, JSONObject original)
      throws Exception {
    // Working on a copy leaves the stored pending move untouched when personId is set.
    final JSONObject request = new JSONObject(original.toString());
    if (MovingSyncTarget.website(origin)) {
      if (selectedPersonId.isEmpty()) {
        throw new IOException("Activate the website account in Settings before syncing stock moves.");
      }
      // A request already bound to another account is refused rather than reassigned.
      if (request.has("personId")
          && !selectedPersonId.equals(request.get("personId").toString())) {
        throw new IOException(
            "This pending move belongs to a different website account. Restore that account before retrying.");
      }
      request.put("personId", selectedPersonId);
    }
    return request;
  }

  public static void verify(String origin, JSONObject request, JSONObject receipt) throws Exception {
    final String draftId = request.getString("draftId");
    if (!draftId.equals(receipt.optString("draftId"))) {
      throw new IOException("Invalid submission receipt");
    }
    if (MovingSyncTarget.website(origin)) {
      // Every row whose state is not "skipped" counts as moved. For example, three rows with one
      // skipped expect moved 2 and skipped 1.
      int expectedMoved = 0;
      int expectedSkipped = 0;
      final JSONArray rows = request.getJSONArray("rows");
      for (int i = 0; i < rows.length(); i++) {
        if ("skipped".equals(rows.getJSONObject(i).getString("state"))) expectedSkipped++;
        else expectedMoved++;
      }
      // The -1 defaults keep a missing count from ever equalling an expected count, including
      // zero.
      if (!receipt.optBoolean("ok") || !"website".equals(receipt.optString("target"))
          || !draftId.equals(receipt.optString("receiptId"))
          || !request.get("personId").toString().equals(String.valueOf(receipt.opt("personId")))
          || receipt.optInt("moved", -1) != expectedMoved
          || receipt.optInt("skipped", -1) != expectedSkipped) {
        throw new IOException("Invalid website submission receipt");
      }
      return;
    }
    // A POS receipt needs only the matching draftId and a billId of zero or more.
    if (receipt.optInt("billId", -1) < 0) {
      throw new IOException("Invalid submission receipt");
    }
  }
}
