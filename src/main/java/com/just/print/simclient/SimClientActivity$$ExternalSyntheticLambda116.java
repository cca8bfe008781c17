package com.just.print.simclient;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

/**
 * Runnable that carries two booleans, the dialog, two inputs, a button, preferences and three
 * strings into a configure step. The booleans are copied when this is built, so later changes to
 * their source are not seen.
 */
public final class SimClientActivity$$ExternalSyntheticLambda116 implements Runnable {
    public final SimClientActivity f$0;
    public final boolean f$1;
    public final EditText f$2;
    public final Button f$3;
    public final AlertDialog f$4;
    public final EditText f$5;
    public final String f$6;
    public final String f$7;
    public final SharedPreferences f$8;
    public final String f$9;
    public final boolean f$10;

    public SimClientActivity$$ExternalSyntheticLambda116(SimClientActivity activity, boolean enabled, EditText input, Button button, AlertDialog dialog, EditText secondInput, String firstText, String secondText, SharedPreferences preferences, String thirdText, boolean forced) {
        this.f$0 = activity;
        this.f$1 = enabled;
        this.f$2 = input;
        this.f$3 = button;
        this.f$4 = dialog;
        this.f$5 = secondInput;
        this.f$6 = firstText;
        this.f$7 = secondText;
        this.f$8 = preferences;
        this.f$9 = thirdText;
        this.f$10 = forced;
    }

    @Override // java.lang.Runnable
    public final void run() {
        f$0.finishConnectionSave(f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8, f$9, f$10);
    }
}
