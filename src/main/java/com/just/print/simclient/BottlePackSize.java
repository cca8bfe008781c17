package com.just.print.simclient;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Scales a per-bottle fee by the number of bottles in the pack that a product name gives. */
final class BottlePackSize {
    /**
     * A count of one or two digits before an X or PK ("24 X 355ML", "6X341", "12PK"), or after an
     * X ("500 ML X 6", "X 24"). Volumes such as 355, 710 or 740 have three digits and never count.
     */
    private static final Pattern PACK = Pattern.compile(
            "(?<![\\d.,])(\\d{1,2})\\s*(?:X|PK\\b|PACK\\b)|X\\s*(\\d{1,2})(?![\\d.,])(?!\\s*(?:ML|L|OZ)\\b)");

    private BottlePackSize() {}

    /** Returns the fee unchanged when the text names no pack. */
    static int feeCents(String productText, int perBottleCents) {
        String text = productText == null ? "" : productText.toUpperCase(Locale.ROOT).replace('×', 'X').replace('*', 'X');
        Matcher pack = PACK.matcher(text);
        while (pack.find()) {
            int bottles = Integer.parseInt(pack.group(1) != null ? pack.group(1) : pack.group(2));
            if (bottles > 0) return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long) perBottleCents * bottles));
        }
        return perBottleCents;
    }
}
