package com.just.print.simclient;

import org.json.JSONObject;

/**
 * Runnable for an auto-save step that carries the catalog, cart, product, request, a flag and two
 * strings. The JSON objects are held by reference, so later edits show through.
 */
public final class SimClientActivity$$ExternalSyntheticLambda132 implements Runnable {
    public final SimClientActivity f$0;
    public final ProductCatalog f$1;
    public final JSONObject f$2;
    public final boolean f$3;
    public final SimClientActivity.AutoSaveRequest f$4;
    public final JSONObject f$5;
    public final String f$6;
    public final String f$7;

    public SimClientActivity$$ExternalSyntheticLambda132(SimClientActivity activity, ProductCatalog catalog, JSONObject cart, boolean flag, SimClientActivity.AutoSaveRequest request, JSONObject product, String name, String code) {
        this.f$0 = activity;
        this.f$1 = catalog;
        this.f$2 = cart;
        this.f$3 = flag;
        this.f$4 = request;
        this.f$5 = product;
        this.f$6 = name;
        this.f$7 = code;
    }

    @Override // java.lang.Runnable
    public final void run() {
        f$0.finishAutoSave(f$1, f$2, f$3, f$4, f$5, f$6, f$7);
    }
}
