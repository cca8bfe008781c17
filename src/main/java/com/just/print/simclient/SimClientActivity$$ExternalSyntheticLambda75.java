package com.just.print.simclient;

/**
 * Runnable for a catalog refresh step. Name and code, and then category, brand and unit, are
 * adjacent strings, so a swapped argument compiles silently. Keep the order matched to the
 * activity method.
 */
public final class SimClientActivity$$ExternalSyntheticLambda75 implements Runnable {
    public final SimClientActivity f$0;
    public final String f$1;
    public final String f$2;
    public final boolean f$3;
    public final String f$4;
    public final String f$5;
    public final String f$6;
    public final int f$7;
    public final String f$8;

    public SimClientActivity$$ExternalSyntheticLambda75(SimClientActivity activity, String name, String code, boolean flag, String category, String brand, String unit, int limit, String note) {
        this.f$0 = activity;
        this.f$1 = name;
        this.f$2 = code;
        this.f$3 = flag;
        this.f$4 = category;
        this.f$5 = brand;
        this.f$6 = unit;
        this.f$7 = limit;
        this.f$8 = note;
    }

    @Override // java.lang.Runnable
    public final void run() {
        f$0.applyRefreshResponse(f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8);
    }
}
