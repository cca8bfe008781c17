/*
 * Decides from recognised text whether a photo shows identity evidence or beer evidence. The text
 * is stripped of accents, has its whitespace collapsed, and is uppercased before keyword matching,
 * so "Bière" matches BIERE.
 */
package com.just.print.simclient;

import java.text.Normalizer;
import java.util.Locale;

public final class PhotoKindClassifier {
  private PhotoKindClassifier() {}

  private static String normalize(String s) {
    return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "").replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
  }

  public static boolean hasIdentityEvidence(String text, boolean validDate) {
    String t = normalize(text);
    // A valid date alone counts as identity evidence, with no keyword needed.
    return validDate || t.matches("(?s).*(PERMIS|DRIVER.?S LICEN[CS]E|ASSURANCE MALADIE|HEALTH INSURANCE|RAMQ|"
        + "PERMANENT RESIDENT|RESIDENT PERMANENT|DATE DE NAISSANCE|DATE OF BIRTH|\\bDOB\\b).*");
  }

  public static boolean hasBeerEvidence(String text, boolean catalogLabel, boolean gs1Barcode) {
    // A catalog label or GS1 barcode settles it. Otherwise the text needs a beer keyword, an
    // alcohol figure such as "5% ALC", or a volume such as "355 ML".
    if (catalogLabel || gs1Barcode) return true;
    return normalize(text).matches("(?s).*(\\bBEER\\b|\\bBIERE(?:S)?\\b|\\bLAGER\\b|\\bALE\\b|\\bIPA\\b|"
        + "\\bSTOUT\\b|MALT LIQUOR|\\bBRASSERIE\\b|\\bBREWERY\\b|\\bBREWED\\b|"
        + "ALC(?:OOL)?[ .:/]*[0-9]|[0-9]+(?:[.,][0-9]+)?[ ]*%[ ]*(?:ALC|VOL)|"
        + "[0-9]+[ ]*(?:ML|CL)[ ]*(?:CAN|CANETTE|BOTTLE|BOUTEILLE)?).*");
  }
}
