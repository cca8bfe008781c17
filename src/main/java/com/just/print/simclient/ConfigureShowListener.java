/*
 * Forwards a show event to SimClientActivity.onConfigureShown. It passes the held dialog, the
 * widgets, the switch-account array and the language string in field order, and then the
 * DialogInterface that the event reports. All values except that last interface are fixed when the
 * listener is built, but the widgets and the array are held by reference.
 */
package com.just.print.simclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

public final class ConfigureShowListener implements DialogInterface.OnShowListener {
    public final SimClientActivity activity;
    /**
     * The dialog is held apart from the DialogInterface that onShow receives, and both are
     * forwarded: the held one first, the received one last.
     */
    public final AlertDialog dialog;
    public final EditText address;
    public final TextView activationLabel;
    public final EditText activationCode;
    /**
     * Held by reference, so element writes made elsewhere through the same array are visible when
     * onShow runs.
     */
    public final boolean[] switchAccountRequested;
    public final Button viewLocal;
    public final EditText gstRate;
    public final EditText qstRate;
    public final EditText ecoTax;
    public final EditText bottleFee;
    public final RadioGroup languages;
    /**
     * Fixed at construction, while the widgets are passed as objects and keep whatever state they
     * have at show time.
     */
    public final String languageBefore;

    public ConfigureShowListener(SimClientActivity activity, AlertDialog dialog, EditText address, TextView activationLabel, EditText activationCode, boolean[] switchAccountRequested, Button viewLocal, EditText gstRate, EditText qstRate, EditText ecoTax, EditText bottleFee, RadioGroup languages, String languageBefore) {
        this.activity = activity;
        this.dialog = dialog;
        this.address = address;
        this.activationLabel = activationLabel;
        this.activationCode = activationCode;
        this.switchAccountRequested = switchAccountRequested;
        this.viewLocal = viewLocal;
        this.gstRate = gstRate;
        this.qstRate = qstRate;
        this.ecoTax = ecoTax;
        this.bottleFee = bottleFee;
        this.languages = languages;
        this.languageBefore = languageBefore;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        activity.onConfigureShown(dialog, address, activationLabel, activationCode, switchAccountRequested, viewLocal, gstRate, qstRate, ecoTax, bottleFee, languages, languageBefore, dialogInterface);
    }
}
