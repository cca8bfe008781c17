/*
 * Computes how many cases of a product to order for a location string. It picks a weekly sales
 * figure, and category rules on that string and on the product's display name can override the
 * figure or skip the product. The result is divided by a case size, rounding up. Retail orders one
 * week's sales, while other locations order cycle weeks of sales less stock on hand.
 */
package com.just.print.simclient;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

final class StockingPlanCalculator {
    private StockingPlanCalculator() {}

    static int quantity(JSONObject product, String location, int cycle) {
        // The base figure is the largest of the weekly sales field, the last seven days, and the
        // sum of non-negative movingSales entries. For example, 8, 10 and entries 4, 5, -2 give
        // 10.
        int rawWeekly = product.optInt("weekly_sales_qty", product.optInt("weeklySalesQty", 0));
        int weekly = rawWeekly;
        int exactWeek = product.optInt("lastSevenDaysQty", 0);
        weekly = Math.max(weekly, exactWeek);
        JSONObject history = product.optJSONObject("movingSales");
        if (history != null) {
            int observed = 0;
            Iterator<String> dates = history.keys();
            while (dates.hasNext()) {
                observed += Math.max(0, history.optInt(dates.next(), 0));
            }
            weekly = Math.max(weekly, observed);
        }
        weekly = effectiveWeekly(product, location, weekly, exactWeek);
        if (shouldIgnore(product, location)) {
            return 0;
        }
        int stock = product.optInt("stock1", 0)
                + product.optInt("stock2", 0) + product.optInt("stock3", 0);
        int unit = quantityUnit(product, location);
        if (isRetail(location)) {
            return weekly <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, ceilDiv(weekly, unit));
        }
        // At least one week is ordered even when cycle is zero or negative. Weekly 10, cycle 2,
        // stock 5 and case 6 need 15 units, so ceilDiv gives 3 cases. When stock covers the need,
        // the result is 0.
        long needed = (long) weekly * Math.max(1, cycle) - stock;
        return needed <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, ceilDiv(needed, unit));
    }

    /**
     * Rounds up for a positive value and a divisor of at least 1, which quantityUnit always
     * supplies.
     */
    private static long ceilDiv(long value, long divisor) {
        return (value + divisor - 1) / divisor;
    }

    private static boolean isRetail(String location) {
        return location != null && "RETAIL".equals(location.trim().toUpperCase(Locale.ROOT));
    }

    private static int effectiveWeekly(
            JSONObject product, String location, int weekly, int exactWeek) {
        String category = upper(location);
        if (category.contains("LAIT") || category.contains("MILK")
                || category.contains("DAIRY")) {
            // Dairy uses only the last seven days of sales.
            return Math.max(0, exactWeek);
        }
        String name = upper(displayName(product));
        // Alcohol names containing 710 or 740 use the larger of the last seven days and
        // lastWeekQty, ignoring the moving sales.
        if (isAlcohol(category) && (name.contains("710") || name.contains("740"))) {
            return Math.max(Math.max(0, exactWeek),
                    Math.max(0, product.optInt("lastWeekQty", 0)));
        }
        return Math.max(0, weekly);
    }

    private static int quantityUnit(JSONObject product, String location) {
        String name = upper(displayName(product));
        // Those same alcohol items are counted in units of 12, and any other case size below 1 is
        // raised to 1.
        if (isAlcohol(upper(location)) && (name.contains("710") || name.contains("740"))) {
            return 12;
        }
        return Math.max(1, product.optInt("case_qty", product.optInt("caseQty", 1)));
    }

    private static boolean shouldIgnore(JSONObject product, String location) {
        String category = upper(location);
        String name = upper(displayName(product));
        if (isAlcohol(category) && !name.contains("710") && !name.contains("740")) {
            // Allow only explicit packages of 6/12/24.
            boolean packageBeforeX = name.matches(".*(?:^|\\s)(?:6|12|24)\\s*[X×*].*");
            // For example, 24 X 355ML matches the first pattern and 355ML X 12 matches the second.
            // A bare 16X matches neither, since the count must follow whitespace or the start of
            // the name.
            boolean unitAfterX = name.matches(".*[X×*]\\s*(?:6|12|24)(?:\\s|$).*");
            if (!(packageBeforeX || unitAfterX)) {
                return true;
            }
        }
        return isTobacco(category) && (name.contains("CARTON") || name.contains("CARTOUCHE"));
    }

    private static boolean isAlcohol(String normalized) {
        return normalized.contains("BIERE") || normalized.contains("MOLSON")
                || normalized.contains("LABATT") || normalized.contains("SLEEMAN")
                || normalized.contains("POPPERS");
    }

    private static boolean isTobacco(String normalized) {
        return normalized.equals("TABAC") || normalized.equals("IMPERIAL")
                || normalized.equals("BENSON") || normalized.contains("JTI")
                || normalized.contains("TOBACCO");
    }

    private static String displayName(JSONObject product) {
        // The name falls back from mnemonic to subject to code. When all three are empty, every
        // name substring check is false.
        String value = product.optString("mnemonic", "");
        if (value.isEmpty()) {
            value = product.optString("subject", "");
        }
        if (value.isEmpty()) {
            value = product.optString("code", "");
        }
        return value;
    }

    private static String upper(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }
}
