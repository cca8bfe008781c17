package com.just.print.simclient;

import org.json.JSONObject;

/**
 * Runnable for an auto-save step that carries the catalog, product, a flag, request, payload and
 * two strings. The JSON objects are held by reference, so later edits show through.
 */
public final class AutoSaveCompletion implements Runnable {
    public final SimClientActivity activity;
    public final ProductCatalog nextCatalog;
    public final JSONObject nextProduct;
    public final boolean verified;
    public final SimClientActivity.AutoSaveRequest pending;
    public final JSONObject payload;
    public final String feedback;
    public final String completedBase;

    public AutoSaveCompletion(SimClientActivity activity, ProductCatalog nextCatalog, JSONObject nextProduct, boolean verified, SimClientActivity.AutoSaveRequest pending, JSONObject payload, String feedback, String completedBase) {
        this.activity = activity;
        this.nextCatalog = nextCatalog;
        this.nextProduct = nextProduct;
        this.verified = verified;
        this.pending = pending;
        this.payload = payload;
        this.feedback = feedback;
        this.completedBase = completedBase;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.finishAutoSave(nextCatalog, nextProduct, verified, pending, payload, feedback, completedBase);
    }
}
