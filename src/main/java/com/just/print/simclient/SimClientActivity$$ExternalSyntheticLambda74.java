package com.just.print.simclient;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Click listener holding the same kinds of values as the show listener in Lambda111, but in a
 * different constructor order: here the dialog comes after the button. Check positions when
 * editing either class.
 */
public final class SimClientActivity$$ExternalSyntheticLambda74 implements View.OnClickListener {
    public final SimClientActivity f$0;
    public final EditText f$1;
    public final TextView f$2;
    public final EditText f$3;
    public final boolean[] f$4;
    public final Button f$5;
    public final AlertDialog f$6;
    public final EditText f$7;
    public final EditText f$8;
    public final EditText f$9;
    public final EditText f$10;
    public final RadioGroup f$11;
    public final String f$12;

    public SimClientActivity$$ExternalSyntheticLambda74(SimClientActivity activity, EditText firstInput, TextView label, EditText secondInput, boolean[] flags, Button button, AlertDialog dialog, EditText thirdInput, EditText fourthInput, EditText fifthInput, EditText sixthInput, RadioGroup group, String value) {
        this.f$0 = activity;
        this.f$1 = firstInput;
        this.f$2 = label;
        this.f$3 = secondInput;
        this.f$4 = flags;
        this.f$5 = button;
        this.f$6 = dialog;
        this.f$7 = thirdInput;
        this.f$8 = fourthInput;
        this.f$9 = fifthInput;
        this.f$10 = sixthInput;
        this.f$11 = group;
        this.f$12 = value;
    }

    /**
     * Runs on every click and passes the clicked view last. The boolean array is shared, so flags
     * set during one click are still set on the next.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        f$0.onConfigureSave(f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8, f$9, f$10, f$11, f$12, view);
    }
}
