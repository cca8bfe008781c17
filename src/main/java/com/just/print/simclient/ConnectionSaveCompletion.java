/*
 * Runnable that carries ten values set at construction and, when run, passes them in field order
 * to SimClientActivity.finishConnectionSave. Which thread runs it is up to whoever posts it.
 */
package com.just.print.simclient;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

public final class ConnectionSaveCompletion implements Runnable {
    public final SimClientActivity activity;
    public final boolean saved;
    public final EditText address;
    public final Button viewLocal;
    public final AlertDialog dialog;
    public final EditText activationCode;
    /**
     * message, pendingServer and languageBefore are all Strings, and the first two sit side by
     * side, so swapping them in the constructor compiles without error.
     */
    public final String message;
    public final String pendingServer;
    /**
     * Holds the preferences object itself, not a snapshot of its values.
     */
    public final SharedPreferences prefs;
    public final String languageBefore;
    public final boolean website;

    public ConnectionSaveCompletion(SimClientActivity activity, boolean saved, EditText address, Button viewLocal, AlertDialog dialog, EditText activationCode, String message, String pendingServer, SharedPreferences prefs, String languageBefore, boolean website) {
        this.activity = activity;
        this.saved = saved;
        this.address = address;
        this.viewLocal = viewLocal;
        this.dialog = dialog;
        this.activationCode = activationCode;
        this.message = message;
        this.pendingServer = pendingServer;
        this.prefs = prefs;
        this.languageBefore = languageBefore;
        this.website = website;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.finishConnectionSave(saved, address, viewLocal, dialog, activationCode, message, pendingServer, prefs, languageBefore, website);
    }
}
