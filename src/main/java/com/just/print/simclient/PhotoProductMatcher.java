/*
 * Ranks catalog items against text read from a photo. Each item name is reduced to identity
 * tokens, with accents, sizes, counts, percentages and packaging words removed. A token counts as
 * exact when an observed word equals it, and as close when a word is one edit away. Items scoring
 * at least 0.45 that also match a non-generic word are kept. If any of them is preferred, only
 * preferred items are returned, sorted by descending score and then by name ignoring case.
 */
package com.just.print.simclient;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class PhotoProductMatcher {
  public static final class Item {
    public final int id;
    public final String name;
    public final String category;
    public final String code;
    public final boolean preferred;

    public Item(int id, String name, String category, String code, boolean preferred) {
      this.id = id;
      this.name = name;
      this.category = category;
      this.code = code;
      this.preferred = preferred;
    }
  }

  public static final class Match {
    public final Item item;
    public final boolean exact;
    /**
     * Used only for sorting inside match.
     */
    private final double score;

    private Match(Item item, boolean exact, double score) {
      this.item = item;
      this.exact = exact;
      this.score = score;
    }
  }

  private PhotoProductMatcher() {}

  private static final Set<String> PACKAGING = new HashSet<>(Arrays.asList(
      "BEER", "BIERE", "BIERES", "CAN", "CANS", "CANETTE", "CANETTES",
      "BTL", "BOTTLE", "BOTTLES", "BOUTEILLE", "BOUTEILLES",
      "PACK", "PK", "CASE", "CAISSE", "ML", "CL", "L", "OZ", "X"));

  private static final Set<String> GENERIC = new HashSet<>(Arrays.asList(
      "LIGHT", "LITE", "LAGER", "STRONG", "MALT", "LIQUOR", "ALCOHOL", "ALCOOL",
      "VOL", "THE", "DE", "LA"));

  private static String normalize(String s) {
    // A space is inserted at each letter-digit boundary, so "355ML" becomes "355 ML"; every other
    // non-alphanumeric becomes a space.
    return Normalizer.normalize(s, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT)
        .replaceAll("(?<=[A-Z])(?=[0-9])|(?<=[0-9])(?=[A-Z])", " ")
        .replaceAll("[^A-Z0-9]+", " ").trim();
  }

  private static Set<String> words(String text) {
    Set<String> out = new LinkedHashSet<>(Arrays.asList(normalize(text).split("\\s+")));
    // Splitting an empty normalized string yields one empty token, which is dropped here.
    out.remove("");
    return out;
  }

  private static Set<String> identity(String name) {
    // Size and count phrases such as "24 x 355 ml", "473ml", "6 pack" and "5%" are removed before
    // tokenizing.
    String packless = Normalizer.normalize(name, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT)
        .replaceAll("\\b\\d+\\s*[X×]\\s*\\d+(?:[.,]\\d+)?\\s*(?:ML|CL|L|OZ)\\b", " ")
        .replaceAll("\\b\\d+(?:[.,]\\d+)?\\s*(?:ML|CL|L|OZ|PK|PACK|CANS|CANETTES)\\b", " ")
        .replaceAll("\\b\\d+(?:[.,]\\d+)?\\s*%", " ");
    Set<String> out = words(packless);
    out.removeAll(PACKAGING);
    return out;
  }

  public static List<Match> match(String observedText, List<Item> catalog) {
    Set<String> observed = words(observedText);
    List<Match> matches = new ArrayList<>();
    List<Match> boostedMatches = new ArrayList<>();
    for (Item item : catalog) {
      Set<String> identity = identity(item.name);
      // Names made only of packaging words and sizes are skipped, which also avoids dividing by
      // zero below.
      if (identity.isEmpty()) continue;
      int exact = 0;
      int approximate = 0;
      boolean hasBrand = false;
      for (String token : identity) {
        boolean isExact = observed.contains(token);
        // Fuzzy matching applies only to all-letter tokens of four or more letters.
        boolean isClose = !isExact && token.matches("[A-Z]{4,}")
            && observed.stream().anyMatch(word -> oneEdit(token, word));
        if (isExact) exact++;
        else if (isClose) approximate++;
        // A number or a word like LAGER cannot qualify an item on its own; at least one matched
        // token must be two or more letters and not in GENERIC.
        if ((isExact || isClose) && token.matches("[A-Z]{2,}") && !GENERIC.contains(token)) {
          hasBrand = true;
        }
      }
      // Example: for identity {MOLSON, CANADIAN}, with MOLSON exact and "CANADAN" observed, the
      // score is (1 + 0.65) / 2 = 0.825. exact is true only when every token matched exactly.
      double score = (exact + approximate * 0.65) / identity.size();
      if (hasBrand && score >= 0.45) {
        Match candidate = new Match(item, exact == identity.size(), score);
        matches.add(candidate);
        if (item.preferred) boostedMatches.add(candidate);
      }
    }
    // When any preferred item qualifies, the full list is discarded.
    List<Match> chosen = boostedMatches.isEmpty() ? matches : boostedMatches;
    chosen.sort((a, b) -> {
      int byScore = Double.compare(b.score, a.score);
      return byScore != 0 ? byScore : a.item.name.compareToIgnoreCase(b.item.name);
    });
    return chosen;
  }

  private static boolean oneEdit(String a, String b) {
    // Observed words under three characters never match, nor do lengths differing by more than
    // one.
    if (b.length() < 3 || Math.abs(a.length() - b.length()) > 1) return false;
    int edits = 0;
    int i = 0;
    int j = 0;
    while (i < a.length() && j < b.length()) {
      if (a.charAt(i) == b.charAt(j)) { i++; j++; continue; }
      if (++edits > 1) return false;
      // On a mismatch the longer side advances, or both sides advance when the lengths are equal,
      // which counts as a substitution.
      if (a.length() >= b.length()) i++;
      if (b.length() >= a.length()) j++;
    }
    // Leftover trailing characters count as edits and the total must be exactly one, so identical
    // strings return false.
    return edits + (a.length() - i) + (b.length() - j) == 1;
  }
}
