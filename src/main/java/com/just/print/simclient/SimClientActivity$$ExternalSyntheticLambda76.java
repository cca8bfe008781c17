package com.just.print.simclient;

import org.json.JSONObject;

/**
 * Runnable for another auto-save step with the same values as Lambda132 in a different order, with
 * name and flag first. Check the positions against the activity method.
 */
public final class SimClientActivity$$ExternalSyntheticLambda76 implements Runnable {
    public final SimClientActivity f$0;
    public final String f$1;
    public final boolean f$2;
    public final JSONObject f$3;
    public final String f$4;
    public final ProductCatalog f$5;
    public final JSONObject f$6;
    public final SimClientActivity.AutoSaveRequest f$7;

    public SimClientActivity$$ExternalSyntheticLambda76(SimClientActivity activity, String name, boolean flag, JSONObject cart, String code, ProductCatalog catalog, JSONObject product, SimClientActivity.AutoSaveRequest request) {
        this.f$0 = activity;
        this.f$1 = name;
        this.f$2 = flag;
        this.f$3 = cart;
        this.f$4 = code;
        this.f$5 = catalog;
        this.f$6 = product;
        this.f$7 = request;
    }

    @Override // java.lang.Runnable
    public final void run() {
        f$0.autoSaveInBackground(f$1, f$2, f$3, f$4, f$5, f$6, f$7);
    }
}
