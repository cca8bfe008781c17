package com.just.print.simclient;

import org.json.JSONObject;

/**
 * Runnable for another auto-save step with values like AutoSaveCompletion's in a different order,
 * with base and website flag first. Check the positions against the activity method.
 */
public final class AutoSaveTask implements Runnable {
    public final SimClientActivity activity;
    public final String base;
    public final boolean website;
    public final JSONObject sourceProduct;
    public final String expectedFinal;
    public final ProductCatalog sync;
    public final JSONObject payload;
    public final SimClientActivity.AutoSaveRequest pending;

    public AutoSaveTask(SimClientActivity activity, String base, boolean website, JSONObject sourceProduct, String expectedFinal, ProductCatalog sync, JSONObject payload, SimClientActivity.AutoSaveRequest pending) {
        this.activity = activity;
        this.base = base;
        this.website = website;
        this.sourceProduct = sourceProduct;
        this.expectedFinal = expectedFinal;
        this.sync = sync;
        this.payload = payload;
        this.pending = pending;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.autoSaveInBackground(base, website, sourceProduct, expectedFinal, sync, payload, pending);
    }
}
