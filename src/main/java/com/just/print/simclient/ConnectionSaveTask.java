/*
 * Runnable that stores sixteen values and, when run, hands them unchanged to
 * SimClientActivity.saveConnectionInBackground, in the same order that its constructor takes them.
 * It keeps the rate and fee fields, the language group and the address field as widgets, so
 * anything read from them reflects their state when run() executes, not when the task was built.
 * The two flags, the server, the activation text and the person id are fixed up front.
 */
package com.just.print.simclient;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

public final class ConnectionSaveTask implements Runnable {
    public final SimClientActivity activity;
    public final boolean activate;
    /**
     * pendingServer, activationText and existingPersonId are three adjacent Strings, so a swap
     * among them compiles silently.
     */
    public final String pendingServer;
    public final String activationText;
    public final String existingPersonId;
    public final SharedPreferences prefs;
    /**
     * gstRate through bottleFee are four EditTexts in a row of one type, so only reading the code
     * can check their order.
     */
    public final EditText gstRate;
    public final EditText qstRate;
    public final EditText ecoTax;
    public final EditText bottleFee;
    public final RadioGroup languages;
    /**
     * A second boolean, apart from activate; both are primitives copied at construction.
     */
    public final boolean website;
    public final EditText address;
    public final Button viewLocal;
    public final AlertDialog dialog;
    public final EditText activationCode;
    public final String languageBefore;

    public ConnectionSaveTask(SimClientActivity activity, boolean activate, String pendingServer, String activationText, String existingPersonId, SharedPreferences prefs, EditText gstRate, EditText qstRate, EditText ecoTax, EditText bottleFee, RadioGroup languages, boolean website, EditText address, Button viewLocal, AlertDialog dialog, EditText activationCode, String languageBefore) {
        this.activity = activity;
        this.activate = activate;
        this.pendingServer = pendingServer;
        this.activationText = activationText;
        this.existingPersonId = existingPersonId;
        this.prefs = prefs;
        this.gstRate = gstRate;
        this.qstRate = qstRate;
        this.ecoTax = ecoTax;
        this.bottleFee = bottleFee;
        this.languages = languages;
        this.website = website;
        this.address = address;
        this.viewLocal = viewLocal;
        this.dialog = dialog;
        this.activationCode = activationCode;
        this.languageBefore = languageBefore;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.saveConnectionInBackground(activate, pendingServer, activationText, existingPersonId, prefs, gstRate, qstRate, ecoTax, bottleFee, languages, website, address, viewLocal, dialog, activationCode, languageBefore);
    }
}
