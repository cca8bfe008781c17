package com.just.print.simclient;

import org.json.JSONObject;

/**
 * Runnable for a cart submission step. The flag, name, quantity and line count are fixed when it
 * is built, while the cart object stays shared with the caller.
 */
public final class SimClientActivity$$ExternalSyntheticLambda56 implements Runnable {
    public final SimClientActivity f$0;
    public final boolean f$1;
    public final JSONObject f$2;
    public final String f$3;
    public final int f$4;
    public final int f$5;

    public SimClientActivity$$ExternalSyntheticLambda56(SimClientActivity activity, boolean flag, JSONObject cart, String name, int quantity, int lineCount) {
        this.f$0 = activity;
        this.f$1 = flag;
        this.f$2 = cart;
        this.f$3 = name;
        this.f$4 = quantity;
        this.f$5 = lineCount;
    }

    @Override // java.lang.Runnable
    public final void run() {
        f$0.submitCartInBackground(f$1, f$2, f$3, f$4, f$5);
    }
}
