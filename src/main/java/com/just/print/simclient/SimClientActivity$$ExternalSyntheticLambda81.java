package com.just.print.simclient;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

/**
 * Click listener for the local inventory view. The arrays and the item list are shared by
 * reference, so changes made during one click persist into later clicks. The index is fixed when
 * the listener is created.
 */
public final class SimClientActivity$$ExternalSyntheticLambda81 implements View.OnClickListener {
    public final SimClientActivity f$0;
    public final int[] f$1;
    public final int f$2;
    public final boolean[] f$3;
    public final LinearLayout f$4;
    public final String[] f$5;
    public final ListView f$6;
    public final List f$7;

    public SimClientActivity$$ExternalSyntheticLambda81(SimClientActivity activity, int[] counts, int index, boolean[] flags, LinearLayout layout, String[] labels, ListView listView, List items) {
        this.f$0 = activity;
        this.f$1 = counts;
        this.f$2 = index;
        this.f$3 = flags;
        this.f$4 = layout;
        this.f$5 = labels;
        this.f$6 = listView;
        this.f$7 = items;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        f$0.sortLocalInventory(f$1, f$2, f$3, f$4, f$5, f$6, f$7, view);
    }
}
