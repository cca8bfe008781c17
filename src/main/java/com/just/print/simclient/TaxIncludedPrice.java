/*
 * Converts a tax-inclusive amount typed with a trailing ".." marker into pre-tax cents, dividing
 * by one plus the combined GST and QST rates given in basis points.
 */
package com.just.print.simclient;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class TaxIncludedPrice {
  private TaxIncludedPrice() {}

  /**
   * A comma counts as the decimal point. Example: "11.50.." with 500 and 1000 points gives 1150 /
   * 1.15 = 1000; division rounds HALF_UP, and a result beyond int range is rejected.
   */
  public static int cents(String raw, int gstBasisPoints, int qstBasisPoints) {
    String text = raw.trim();
    if (!text.endsWith("..")) throw new IllegalArgumentException("Enter a tax-inclusive amount ending in ..");
    text = text.substring(0, text.length() - 2).trim().replace(',', '.');
    if (!text.matches("[0-9]+(?:\\.[0-9]+)?"))
      throw new IllegalArgumentException("Enter a valid tax-inclusive amount");
    try {
      BigDecimal multiplier = BigDecimal.ONE.add(
          BigDecimal.valueOf((long) gstBasisPoints + qstBasisPoints).movePointLeft(4));
      return new BigDecimal(text).movePointRight(2)
          .divide(multiplier, 0, RoundingMode.HALF_UP).intValueExact();
    } catch (ArithmeticException tooLarge) {
      throw new IllegalArgumentException("Amount is out of range");
    }
  }
}
