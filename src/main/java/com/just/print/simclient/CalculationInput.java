package com.just.print.simclient;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

/**
 * Lets a field take the amounts and calculations that ProductCatalog.expressionValue reads. Focus
 * listeners, watchers and selection are left to the callers.
 */
final class CalculationInput {
    /** Digits, both decimal separators, the operators and parentheses; '@' and '×' multiply. */
    private static final String CHARACTERS = "0123456789.,+-*/()@×%";

    private CalculationInput() {}

    static void configure(EditText field) {
        configure(field, false);
    }

    /**
     * A price may also end in "..", the tax-included form, which is made of the same characters,
     * so both kinds of field take one set.
     */
    static void configure(EditText field, boolean price) {
        field.setKeyListener(DigitsKeyListener.getInstance(CHARACTERS));
        field.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
}
