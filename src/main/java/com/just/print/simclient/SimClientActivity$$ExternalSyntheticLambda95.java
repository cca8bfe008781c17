package com.just.print.simclient;

import org.json.JSONArray;

/**
 * Runnable for a catalog refresh step. The row array is shared rather than copied, and the count
 * is fixed when the runnable is built.
 */
public final class SimClientActivity$$ExternalSyntheticLambda95 implements Runnable {
    public final SimClientActivity f$0;
    public final String f$1;
    public final JSONArray f$2;
    public final int f$3;
    public final String f$4;
    public final String f$5;

    public SimClientActivity$$ExternalSyntheticLambda95(SimClientActivity activity, String name, JSONArray rows, int count, String code, String title) {
        this.f$0 = activity;
        this.f$1 = name;
        this.f$2 = rows;
        this.f$3 = count;
        this.f$4 = code;
        this.f$5 = title;
    }

    @Override // java.lang.Runnable
    public final void run() {
        f$0.reportRefreshDiagnosis(f$1, f$2, f$3, f$4, f$5);
    }
}
