package com.just.print.simclient;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Matches barcodes, decoded or read as printed digits, with the products' codes. */
final class BarcodeProductMatcher {
    static final class Match {
        final PhotoProductMatcher.Item item;
        final boolean exact;

        Match(PhotoProductMatcher.Item item, boolean exact) {
            this.item = item;
            this.exact = exact;
        }
    }

    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6,14}(?!\\d)");

    private BarcodeProductMatcher() {}

    /** The 6 to 14 digit codes printed in the text, in order, each once. */
    static List<String> printedCodes(String text) {
        LinkedHashSet<String> codes = new LinkedHashSet<>();
        Matcher matcher = CODE.matcher(text == null ? "" : text);
        while (matcher.find()) codes.add(matcher.group());
        return new ArrayList<>(codes);
    }

    /**
     * Exact matches first, then partial ones, where one code holds the other (digits that text
     * recognition read only in part). A UPC-A read as EAN-13 carries a leading 0 and still counts
     * as exact. Each product comes once; products without a code never match.
     */
    static List<Match> match(List<String> codes, List<PhotoProductMatcher.Item> items) {
        List<Match> exact = new ArrayList<>();
        List<Match> partial = new ArrayList<>();
        for (PhotoProductMatcher.Item item : items) {
            String code = item.code == null ? "" : item.code.trim();
            if (code.isEmpty()) continue;
            boolean same = false;
            boolean part = false;
            for (String read : codes) {
                same |= code.equals(read) || ("0" + code).equals(read) || code.equals("0" + read);
                part |= code.contains(read) || read.contains(code);
            }
            if (same) exact.add(new Match(item, true));
            else if (part) partial.add(new Match(item, false));
        }
        exact.addAll(partial);
        return exact;
    }
}
