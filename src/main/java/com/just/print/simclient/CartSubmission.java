package com.just.print.simclient;

import org.json.JSONObject;

/**
 * Runnable for a cart submission step. The website flag, server, quantity and total are fixed
 * when it is built, while the cart payload stays shared with the caller.
 */
public final class CartSubmission implements Runnable {
    public final SimClientActivity activity;
    public final boolean website;
    public final JSONObject payload;
    public final String submitServer;
    public final int submittedQuantity;
    public final int submittedTotal;

    public CartSubmission(SimClientActivity activity, boolean website, JSONObject payload, String submitServer, int submittedQuantity, int submittedTotal) {
        this.activity = activity;
        this.website = website;
        this.payload = payload;
        this.submitServer = submitServer;
        this.submittedQuantity = submittedQuantity;
        this.submittedTotal = submittedTotal;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.submitCartInBackground(website, payload, submitServer, submittedQuantity, submittedTotal);
    }
}
