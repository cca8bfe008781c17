package com.just.print.simclient;

/**
 * Runnable for a catalog refresh step. User and saved catalog, and then before, base and snapshot
 * key, are adjacent strings, so a swapped argument compiles silently. Keep the order matched to the
 * activity method.
 */
public final class RefreshTask implements Runnable {
    public final SimClientActivity activity;
    public final String user;
    public final String saved;
    public final boolean snapshot;
    public final String before;
    public final String base;
    public final String snapshotKey;
    public final int exactId;
    public final String exactCode;

    public RefreshTask(SimClientActivity activity, String user, String saved, boolean snapshot, String before, String base, String snapshotKey, int exactId, String exactCode) {
        this.activity = activity;
        this.user = user;
        this.saved = saved;
        this.snapshot = snapshot;
        this.before = before;
        this.base = base;
        this.snapshotKey = snapshotKey;
        this.exactId = exactId;
        this.exactCode = exactCode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.applyRefreshResponse(user, saved, snapshot, before, base, snapshotKey, exactId, exactCode);
    }
}
