/*
 * Forwards a click to SimClientActivity.sortLocalInventory. It passes the listener's own column
 * index and the shared sort state, then the clicked view.
 */
package com.just.print.simclient;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public final class InventorySortListener implements View.OnClickListener {
    public final SimClientActivity activity;
    /**
     * sortColumn and ascending are arrays, so listeners built with the same arrays see each
     * other's element writes. column, an int, stays this listener's own fixed value.
     */
    public final int[] sortColumn;
    public final int column;
    public final boolean[] ascending;
    public final LinearLayout header;
    public final String[] headings;
    public final ListView rows;
    /**
     * A raw List held by reference, so changes made to it elsewhere show through.
     */
    public final List filteredRows;

    public InventorySortListener(SimClientActivity activity, int[] sortColumn, int column, boolean[] ascending, LinearLayout header, String[] headings, ListView rows, List filteredRows) {
        this.activity = activity;
        this.sortColumn = sortColumn;
        this.column = column;
        this.ascending = ascending;
        this.header = header;
        this.headings = headings;
        this.rows = rows;
        this.filteredRows = filteredRows;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        activity.sortLocalInventory(sortColumn, column, ascending, header, headings, rows, filteredRows, view);
    }
}
