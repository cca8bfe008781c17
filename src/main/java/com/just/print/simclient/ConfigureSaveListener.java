/*
 * Turns a click into one call to SimClientActivity.onConfigureSave. It passes every held value in
 * field order and then the clicked view. The listener keeps the widgets and the switch-account
 * array themselves, not their contents, so the activity gets them in whatever state they have when
 * the click comes. The language string, by contrast, is fixed when the listener is built.
 */
package com.just.print.simclient;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Click listener holding the same kinds of values as the show listener ConfigureShowListener, but
 * in a different constructor order: here the dialog comes after the button. Check positions when
 * editing either class.
 */
public final class ConfigureSaveListener implements View.OnClickListener {
    public final SimClientActivity activity;
    public final EditText address;
    public final TextView activationLabel;
    public final EditText activationCode;
    /**
     * A shared array, not a copy: any writes to its elements by another holder of the same array
     * are seen here.
     */
    public final boolean[] switchAccountRequested;
    public final Button viewLocal;
    public final AlertDialog dialog;
    public final EditText gstRate;
    public final EditText qstRate;
    public final EditText ecoTax;
    public final EditText bottleFee;
    public final RadioGroup languages;
    /**
     * Unlike the widgets and the array, this string cannot change after construction.
     */
    public final String languageBefore;

    public ConfigureSaveListener(SimClientActivity activity, EditText address, TextView activationLabel, EditText activationCode, boolean[] switchAccountRequested, Button viewLocal, AlertDialog dialog, EditText gstRate, EditText qstRate, EditText ecoTax, EditText bottleFee, RadioGroup languages, String languageBefore) {
        this.activity = activity;
        this.address = address;
        this.activationLabel = activationLabel;
        this.activationCode = activationCode;
        this.switchAccountRequested = switchAccountRequested;
        this.viewLocal = viewLocal;
        this.dialog = dialog;
        this.gstRate = gstRate;
        this.qstRate = qstRate;
        this.ecoTax = ecoTax;
        this.bottleFee = bottleFee;
        this.languages = languages;
        this.languageBefore = languageBefore;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked view goes last, after the twelve held values.
        activity.onConfigureSave(address, activationLabel, activationCode, switchAccountRequested, viewLocal, dialog, gstRate, qstRate, ecoTax, bottleFee, languages, languageBefore, view);
    }
}
