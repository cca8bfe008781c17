package com.just.print.simclient;

import android.widget.Button;
import android.widget.CheckBox;

import org.json.JSONObject;

/**
 * Runnable that completes a stocking plan built from the cart. The count and id are copied on
 * creation. The plan object is shared, so edits made to it before run() are visible.
 */
public final class SimClientActivity$$ExternalSyntheticLambda124 implements Runnable {
    public final SimClientActivity f$0;
    public final JSONObject f$1;
    public final Button f$2;
    public final Button f$3;
    public final CheckBox f$4;
    public final int f$5;
    public final long f$6;

    public SimClientActivity$$ExternalSyntheticLambda124(SimClientActivity activity, JSONObject plan, Button button1, Button button2, CheckBox checkBox, int count, long id) {
        this.f$0 = activity;
        this.f$1 = plan;
        this.f$2 = button1;
        this.f$3 = button2;
        this.f$4 = checkBox;
        this.f$5 = count;
        this.f$6 = id;
    }

    @Override // java.lang.Runnable
    public final void run() {
        f$0.submitStockingPlanInBackground(f$1, f$2, f$3, f$4, f$5, f$6);
    }
}
