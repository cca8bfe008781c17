/*
 * Computes the range of ages possible for a birth date known only to the year, or to the year and
 * month. It returns {youngest, oldest} as of today, using BirthDateParser.age.
 */
package com.just.print.simclient;

import java.time.LocalDate;
import java.time.YearMonth;

public final class PartialBirthDate {
  private PartialBirthDate() {
  }

  public static int[] ages(int year, Integer month, Integer day, LocalDate today) {
    if (day != null && month == null) {
      throw new IllegalArgumentException("Enter month first");
    }
    LocalDate low;
    LocalDate high;
    if (month == null) {
      low = LocalDate.of(year, 1, 1);
      high = LocalDate.of(year, 12, 31);
    } else {
      YearMonth yearMonth = YearMonth.of(year, month);
      low = yearMonth.atDay(day == null ? 1 : day);
      // With only a month the range spans that whole month; with a day both ends are the same
      // date.
      high = day == null ? yearMonth.atEndOfMonth() : low;
    }
    // The date is rejected only when the whole range is over 120 years back or after today. A
    // range that only partly overlaps is clipped below.
    if (high.isBefore(today.minusYears(120)) || low.isAfter(today)) {
      throw new IllegalArgumentException("Birth date out of range");
    }
    if (low.isBefore(today.minusYears(120))) low = today.minusYears(120);
    if (high.isAfter(today)) high = today;

    // The latest possible date gives the youngest age, so it comes first.
    return new int[] { BirthDateParser.age(high, today), BirthDateParser.age(low, today) };
  }
}
