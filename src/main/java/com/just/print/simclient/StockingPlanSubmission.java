package com.just.print.simclient;

import android.widget.Button;
import android.widget.CheckBox;

import org.json.JSONObject;

/**
 * Runnable that completes a stocking plan built from the cart. The quantity and total are copied
 * on creation. The plan object is shared, so edits made to it before run() are visible.
 */
public final class StockingPlanSubmission implements Runnable {
    public final SimClientActivity activity;
    public final JSONObject payload;
    public final Button submit;
    public final Button clear;
    public final CheckBox checkbox;
    public final int submittedQuantity;
    public final long submittedTotal;

    public StockingPlanSubmission(SimClientActivity activity, JSONObject payload, Button submit, Button clear, CheckBox checkbox, int submittedQuantity, long submittedTotal) {
        this.activity = activity;
        this.payload = payload;
        this.submit = submit;
        this.clear = clear;
        this.checkbox = checkbox;
        this.submittedQuantity = submittedQuantity;
        this.submittedTotal = submittedTotal;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.submitStockingPlanInBackground(payload, submit, clear, checkbox, submittedQuantity, submittedTotal);
    }
}
