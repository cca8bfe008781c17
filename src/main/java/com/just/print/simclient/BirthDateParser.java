/*
 * Reads the recognized text of an ID card into candidate birth dates. extract() strips accents,
 * uppercases the text and runs the five forms over it. It keeps one match per start and drops any
 * match nested in an earlier one. date() and month() turn each match into a date, and only dates
 * from 120 years back up to today are kept. labelBefore() then tells whether a birth label leads
 * to each date. age() stands apart and takes any two dates.
 */
package com.just.print.simclient;

import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the dates that an ID card prints and tells which of them stand by a birth label. */
final class BirthDateParser {
    /**
     * A date read from the text; birthLabel is set when labelBefore() found a label leading to any
     * of its occurrences.
     */
    static final class Candidate {
        final LocalDate date;
        final boolean birthLabel;

        Candidate(LocalDate date, boolean birthLabel) {
            this.date = date;
            this.birthLabel = birthLabel;
        }
    }

    /**
     * English and French names and short forms, each with an optional trailing period; the name is
     * a group that month() maps by its prefix.
     */
    private static final String MONTH = "(JANV?(?:IER)?|JANUARY|FEB(?:RUARY)?|FEVR?(?:IER)?|MARS?|MARCH|APR(?:IL)?|AVR(?:IL)?"
            + "|MAY|MAI|JUNE?|JUIN|JULY?|JUIL(?:LET)?|AUG(?:UST)?|AOUT?|SEPT?(?:EMBER|EMBRE)?|OCT(?:OBER|OBRE)?"
            + "|NOV(?:EMBER|EMBRE)?|DEC(?:EMBER|EMBRE)?)\\.?";
    /**
     * One dash, slash, dot or space is required between the digit groups, with spaces allowed
     * around it.
     */
    private static final String SEPARATOR = "\\s*[-/. ]\\s*";
    /** Year-month-day, day-month-year, then the forms with a month name. */
    private static final Pattern[] FORMS = {
            Pattern.compile("(?<!\\d)(\\d{4})" + SEPARATOR + "(\\d{1,2})" + SEPARATOR + "(\\d{1,2})(?!\\d)"),
            Pattern.compile("(?<!\\d)(\\d{1,2})" + SEPARATOR + "(\\d{1,2})" + SEPARATOR + "(\\d{4})(?!\\d)"),
            Pattern.compile("(?<!\\d)(\\d{1,2})(?:ER)?\\s*[-/. ]?\\s*" + MONTH + "\\s*[-/., ]?\\s*(\\d{4})(?!\\d)"),
            Pattern.compile("\\b" + MONTH + "\\s*(\\d{1,2})(?!\\d)\\s*,?\\s*(\\d{4})(?!\\d)"),
            Pattern.compile("(?<!\\d)(\\d{4})\\s*[-/. ]?\\s*" + MONTH + "\\s*[-/. ]?\\s*(\\d{1,2})(?!\\d)"),
    };
    /**
     * Runs on the accent-free uppercased text, so NÉE matches as NEE; NE and NEE count only as
     * whole words.
     */
    private static final Pattern LABEL = Pattern.compile(
            "DATE\\s+OF\\s+BIRTH|DATE\\s+DE\\s+NAISSANCE|\\bD\\.?O\\.?B\\b|NAISSANCE|\\bNE\\s*\\(E\\)|\\bNEE?\\b");

    private BirthDateParser() {}

    /** Never null; in the order the dates stand in the text, each date once. */
    static List<Candidate> extract(String text, LocalDate today) {
        // Accents go, so NÉ(E), FÉVRIER and AOÛT read as NE(E), FEVRIER and AOUT.
        String value = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
        // Each match by its start, the longest kept; a match inside an earlier one is part of it.
        TreeMap<Integer, MatchResult> found = new TreeMap<>();
        // The form index of each kept match, so date() knows which groups hold the year, month and
        // day.
        TreeMap<Integer, Integer> forms = new TreeMap<>();
        for (int form = 0; form < FORMS.length; form++) {
            Matcher matcher = FORMS[form].matcher(value);
            while (matcher.find()) {
                MatchResult kept = found.get(matcher.start());
                // At the same start a later form replaces the kept match only if it reaches
                // further; on a tie the earlier form stays.
                if (kept != null && kept.end() >= matcher.end()) continue;
                found.put(matcher.start(), matcher.toMatchResult());
                forms.put(matcher.start(), form);
            }
        }
        List<Candidate> candidates = new ArrayList<>();
        // End of the last match taken. It moves even when that match gives no valid date, so a
        // shorter match inside an invalid one is never tried.
        int covered = 0;
        for (Integer start : found.keySet()) {
            if (start < covered) continue;
            MatchResult matcher = found.get(start);
            covered = matcher.end();
            LocalDate date = date(forms.get(start), matcher);
            // Both checks are strict, so today and a date exactly 120 years back still pass; a day
            // older, or any future date, is dropped.
            if (date == null || date.isAfter(today) || date.isBefore(today.minusYears(120))) continue;
            boolean label = labelBefore(value, start, found);
            // A repeated date keeps its first position, and a later labelled occurrence only sets
            // the flag.
            int same = -1;
            for (int i = 0; i < candidates.size(); i++) if (candidates.get(i).date.equals(date)) same = i;
            if (same < 0) candidates.add(new Candidate(date, label));
            else if (label) candidates.set(same, new Candidate(date, true));
        }
        return candidates;
    }

    /** Whole years from birth to today. */
    static int age(LocalDate birth, LocalDate today) {
        // Negative when birth is after today, though extract() never returns such dates.
        return Period.between(birth, today).getYears();
    }

    private static LocalDate date(int form, MatchResult matcher) {
        try {
            switch (form) {
                case 0: return LocalDate.of(number(matcher, 1), number(matcher, 2), number(matcher, 3));
                // Form 1 is always read day first, so 03/04/2000 gives the third of April; a day
                // or month out of range makes LocalDate.of throw, and the match yields null.
                case 1: return LocalDate.of(number(matcher, 3), number(matcher, 2), number(matcher, 1));
                case 2: return LocalDate.of(number(matcher, 3), month(matcher.group(2)), number(matcher, 1));
                case 3: return LocalDate.of(number(matcher, 3), month(matcher.group(1)), number(matcher, 2));
                default: return LocalDate.of(number(matcher, 1), month(matcher.group(2)), number(matcher, 3));
            }
        } catch (DateTimeException invalid) {
            return null;
        }
    }

    private static int number(MatchResult matcher, int group) {
        return Integer.parseInt(matcher.group(group));
    }

    private static int month(String name) {
        // The French names are checked first because JUIN, JUILLET, AVRIL and AOUT start with none
        // of the prefixes below.
        if (name.startsWith("AV")) return 4;
        if (name.startsWith("JUI")) return name.startsWith("JUIN") ? 6 : 7;
        if (name.startsWith("AO")) return 8;
        // Order matters: MAR stands before MA, so MARCH and MARS give 3 while MAY and MAI fall to
        // MA and give 5.
        String[] starts = {"JAN", "FE", "MAR", "AP", "MA", "JUN", "JUL", "AU", "SEP", "OCT", "NOV", "DEC"};
        for (int i = 0; i < starts.length; i++) if (name.startsWith(starts[i])) return i + 1;
        // Thrown as a DateTimeException so that date() turns it into null.
        throw new DateTimeException(name);
    }

    /** A label on the same line before the date, or on the line above it, with no other date between. */
    private static boolean labelBefore(String value, int start, TreeMap<Integer, MatchResult> found) {
        int lineStart = value.lastIndexOf('\n', start - 1) + 1;
        // Start of the line above, or 0 on the first line; lineStart - 2 steps past the newline
        // that ends that line.
        int previousStart = lineStart == 0 ? 0 : value.lastIndexOf('\n', lineStart - 2) + 1;
        Matcher label = LABEL.matcher(value.substring(previousStart, start));
        int labelEnd = -1;
        while (label.find()) labelEnd = previousStart + label.end();
        // Any other matched date starting between that label and this date breaks the link, even
        // one that extract() skips or rejects.
        return labelEnd >= 0 && found.subMap(labelEnd, start).isEmpty();
    }
}
