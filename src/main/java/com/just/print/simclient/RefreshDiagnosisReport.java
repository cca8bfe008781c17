/*
 * Runnable that keeps five values and, when run, passes them in field order to
 * SimClientActivity.reportRefreshDiagnosis.
 */
package com.just.print.simclient;

import org.json.JSONArray;

public final class RefreshDiagnosisReport implements Runnable {
    public final SimClientActivity activity;
    public final String before;
    /**
     * The array is held by reference, so later edits show through, while alreadyCounted is an int
     * copied when the runnable is built.
     */
    public final JSONArray products;
    public final int alreadyCounted;
    public final String first;
    public final String latest;

    public RefreshDiagnosisReport(SimClientActivity activity, String before, JSONArray products, int alreadyCounted, String first, String latest) {
        this.activity = activity;
        this.before = before;
        this.products = products;
        this.alreadyCounted = alreadyCounted;
        this.first = first;
        this.latest = latest;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.reportRefreshDiagnosis(before, products, alreadyCounted, first, latest);
    }
}
