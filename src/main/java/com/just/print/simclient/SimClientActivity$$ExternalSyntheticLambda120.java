package com.just.print.simclient;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * Runnable for another configure step that also carries four more inputs and a radio group.
 * Primitives and strings are fixed when this is built. Views and preferences are live objects, so
 * run() sees their state when it runs.
 */
public final class SimClientActivity$$ExternalSyntheticLambda120 implements Runnable {
    public final SimClientActivity f$0;
    public final boolean f$1;
    public final String f$2;
    public final String f$3;
    public final String f$4;
    public final SharedPreferences f$5;
    public final EditText f$6;
    public final EditText f$7;
    public final EditText f$8;
    public final EditText f$9;
    public final RadioGroup f$10;
    public final boolean f$11;
    public final EditText f$12;
    public final Button f$13;
    public final AlertDialog f$14;
    public final EditText f$15;
    public final String f$16;

    public SimClientActivity$$ExternalSyntheticLambda120(SimClientActivity activity, boolean enabled, String first, String second, String third, SharedPreferences preferences, EditText input1, EditText input2, EditText input3, EditText input4, RadioGroup group, boolean forced, EditText input5, Button button, AlertDialog dialog, EditText input6, String last) {
        this.f$0 = activity;
        this.f$1 = enabled;
        this.f$2 = first;
        this.f$3 = second;
        this.f$4 = third;
        this.f$5 = preferences;
        this.f$6 = input1;
        this.f$7 = input2;
        this.f$8 = input3;
        this.f$9 = input4;
        this.f$10 = group;
        this.f$11 = forced;
        this.f$12 = input5;
        this.f$13 = button;
        this.f$14 = dialog;
        this.f$15 = input6;
        this.f$16 = last;
    }

    /**
     * Keep this order aligned with the activity method. Many neighbouring fields share a type, so
     * a swapped argument still compiles.
     */
    @Override // java.lang.Runnable
    public final void run() {
        f$0.saveConnectionInBackground(f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8, f$9, f$10, f$11, f$12, f$13, f$14, f$15, f$16);
    }
}
