package com.just.print.simclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Show listener that keeps the dialog, its inputs, a label, a button, a radio group, a boolean
 * array and a string. When the dialog appears it passes all of them, plus the shown dialog, to the
 * activity.
 */
public final class SimClientActivity$$ExternalSyntheticLambda111 implements DialogInterface.OnShowListener {
    public final SimClientActivity f$0;
    public final AlertDialog f$1;
    public final EditText f$2;
    public final TextView f$3;
    public final EditText f$4;
    public final boolean[] f$5;
    public final Button f$6;
    public final EditText f$7;
    public final EditText f$8;
    public final EditText f$9;
    public final EditText f$10;
    public final RadioGroup f$11;
    public final String f$12;

    public SimClientActivity$$ExternalSyntheticLambda111(SimClientActivity activity, AlertDialog dialog, EditText firstInput, TextView label, EditText secondInput, boolean[] flags, Button button, EditText thirdInput, EditText fourthInput, EditText fifthInput, EditText sixthInput, RadioGroup group, String value) {
        this.f$0 = activity;
        this.f$1 = dialog;
        this.f$2 = firstInput;
        this.f$3 = label;
        this.f$4 = secondInput;
        this.f$5 = flags;
        this.f$6 = button;
        this.f$7 = thirdInput;
        this.f$8 = fourthInput;
        this.f$9 = fifthInput;
        this.f$10 = sixthInput;
        this.f$11 = group;
        this.f$12 = value;
    }

    /**
     * Android calls this every time the dialog is shown, so the activity method can run more than
     * once per instance. The argument order must match the activity method's parameters.
     */
    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        f$0.onConfigureShown(f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8, f$9, f$10, f$11, f$12, dialogInterface);
    }
}
