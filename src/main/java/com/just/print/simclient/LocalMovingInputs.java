/*
 * Turns a product catalog into inputs for stock moves. fromCatalog deep-copies each product and
 * attaches the facts built by facts. It marks the batch's sales as unavailable when an eligible
 * product has no movingSales object. facts picks a display name from mnemonic or subject, with
 * code as a fallback, and rewrites it through a chain of uppercase regex replacements. It then
 * strips a trailing pack count to get the sale bottle count and the group key, and derives case
 * units, priority and shortage count from these. All helpers are static and share no state.
 */
package com.just.print.simclient;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalMovingInputs {
  private LocalMovingInputs() {}

  public static JSONObject fromCatalog(JSONArray catalog) throws Exception {
    JSONArray products = new JSONArray();
    boolean salesAvailable = true;
    for (int i = 0; i < catalog.length(); i++) {
      // Copying through toString keeps the caller's catalog rows unchanged when "moving" and
      // "movingSales" are added.
      JSONObject product = new JSONObject(catalog.getJSONObject(i).toString());
      product.put("moving", facts(product));
      if (!product.has("movingSales")) {
        // Only an eligible product without movingSales turns salesAvailable false; an ineligible
        // one just receives an empty object.
        if (product.getJSONObject("moving").getBoolean("eligible")) salesAvailable = false;
        product.put("movingSales", new JSONObject());
      }
      products.put(product);
    }
    return new JSONObject().put("products", products).put("rulesVersion", 1)
        .put("salesAvailable", salesAvailable).put("capturedAt", "Local inventory");
  }

  public static JSONObject facts(JSONObject product) throws Exception {
    String mnemonic = language(product, "mnemonic", "subject");
    String subject = language(product, "subject", "mnemonic");
    // A purely numeric mnemonic is passed over for the subject, but it is kept if the subject is
    // empty as well.
    String displayName = !mnemonic.isEmpty() && !mnemonic.matches("\\d+") ? mnemonic
        : !subject.isEmpty() ? subject : mnemonic;
    // Example: "Molson 6 x 355 ml" becomes "MOLSON 6 X 355" once ML is removed, then "MOLSON
    // 355x6" after the pack rewrite at the end of the chain.
    String full = displayName.toUpperCase(Locale.ROOT).replace('×', 'X').replace('*', 'X').trim()
        .replaceAll("(?i)\\b(\\d+(?:\\.\\d+)?)\\s*(?:PERCENT\\b|%)", "$1c")
        .replaceAll("(?i)\\bM+L\\b", "").replaceAll("(?i)\\bCANS?\\b", "")
        .replaceAll("(?i)\\bAMERICAN\\s+LAGER\\s+BEER\\b", "")
        .replaceAll("(?i)\\bLAGER\\s+BEER\\b", "")
        .replaceAll("\\s+", " ").trim()
        .replaceAll("(?i)^HEINEKEN\\s+5\\.0B\\b", "HEINEKEN 5b")
        .replaceAll("(?i)^HEINEKEN\\s+5\\.0C\\b", "HEINEKEN 5c")
        .replaceAll("(?i)\\b0?(4|6|12|15|18|20|24)\\s*X\\s*(\\d{3,4})\\b", "$2x$1");
    // A Budweiser name that carries no strength token and is not Zero gets "5c" inserted after the
    // brand.
    if (full.matches("(?i)^BUDWEISER\\b.*")
        && !full.matches("(?i)^BUDWEISER\\s+ZERO\\b.*")
        && !full.matches("(?i).*\\b\\d+(?:\\.\\d+)?[BC]\\b.*")) full = full.replaceFirst("(?i)^BUDWEISER\\b", "BUDWEISER 5c");
    // Only the listed pack sizes at the very end of the string are recognised; with no match the
    // product counts as one bottle.
    Matcher pack = suffix(full, "4|6|12|15|18|20|24");
    int saleBottles;
    if (pack.find()) {
      saleBottles = suffixQuantity(pack);
      full = full.substring(0, pack.start()).trim();
    } else saleBottles = 1;
    String group = normalize(full.replaceAll("(?i)\\b(\\d{3,4})\\s*M+L\\b", "$1"));
    // Names containing 710 or 740 always get 12 units per case and 12 case bottles, and are sold
    // as single bottles.
    boolean large = normalize(displayName).contains("710") || normalize(displayName).contains("740");
    int unitsPerCase;
    // Packs of 12, 15, 18 or 20 already make one case, so one unit per case.
    if (large) unitsPerCase = 12;
    else if (saleBottles == 12 || saleBottles == 15 || saleBottles == 18 || saleBottles == 20) unitsPerCase = 1;
    else unitsPerCase = caseUnits(mnemonic, product.optInt("case_qty", 0));
    // Example: "MOLSON 355x6" gives saleBottles 6, and caseUnits finds marker 6, so 24/6 = 4 units
    // and 6 × 4 = 24 case bottles.
    int caseBottles = large ? 12
        : saleBottles == 20 ? 20
        : saleBottles == 12 || saleBottles == 15 || saleBottles == 18 ? saleBottles
        : Math.multiplyExact(saleBottles, unitsPerCase);
    // Lower values rank first; a name without a recognised pack (one bottle) gets
    // Integer.MAX_VALUE.
    int priority = large || saleBottles == 12 ? 0
        : saleBottles == 15 ? 1
        : saleBottles == 18 ? 2
        : saleBottles == 20 ? 3
        : saleBottles == 24 ? 4
        : saleBottles == 6 ? 5
        : saleBottles == 4 ? 6 : Integer.MAX_VALUE;
    // The shortage count reads the raw name without the rewrites above, and it does not accept 18
    // or 20 as pack sizes.
    String shortageSource = !mnemonic.matches("\\d+") ? mnemonic : subject;
    String shortageFull = shortageSource.toUpperCase(Locale.ROOT).replace('×', 'X').replace('*', 'X').trim();
    Matcher shortagePack = suffix(shortageFull, "4|6|12|15|24");
    int shortageBottles = shortageSource.contains("710") || shortageSource.contains("740")
        || !shortagePack.find() ? 1 : suffixQuantity(shortagePack);
    String category = normalize(text(product, "category"));
    boolean eligible = category.contains("BIERE") || category.contains("MOLSON") || category.contains("LABATT")
        || category.contains("SLEEMAN") || category.contains("POPPERS");
    // A deleted value of 1000 or more makes the product ineligible whatever its category.
    eligible &= product.optInt("deleted", 0) < 1000;
    return new JSONObject().put("eligible", eligible).put("group", group).put("name", displayName)
        .put("priority", priority).put("unitsPerCase", unitsPerCase).put("caseBottles", caseBottles)
        .put("saleBottles", large ? 1 : saleBottles).put("shortageBottles", shortageBottles);
  }

  private static Matcher suffix(String value, String sizes) {
    // There are three alternatives: "X6", "6X", or a bare trailing count not preceded by a digit,
    // each allowing a leading zero. X is case-sensitive here, so the lowercase x from the pack
    // rewrite only matches through the bare form; "MOLSON 355x6" leaves "MOLSON 355x".
    Pattern pattern = Pattern.compile("(?:X\\s*0?(" + sizes + ")|0?(" + sizes
        + ")\\s*X|(?<!\\d)0?(" + sizes + "))\\s*$");
    return pattern.matcher(value);
  }

  private static int suffixQuantity(Matcher pack) {
    // Only one alternative's group is set, so the first non-null group is the count.
    int group = pack.group(1) != null ? 1 : pack.group(2) != null ? 2 : 3;
    return Integer.parseInt(pack.group(group));
  }

  private static String normalize(String value) {
    // Every punctuation character except the hyphen becomes a space, after the ideographic space
    // is folded to a plain one.
    return value.toUpperCase(Locale.ROOT).replace('　', ' ')
        .replaceAll("[\\p{Punct}&&[^\\-]]+", " ").replaceAll("\\s+", " ").trim();
  }

  private static String text(JSONObject row, String field) {
    // A JSON null gives an empty string rather than the text "null".
    return row.isNull(field) ? "" : row.optString(field, "").trim();
  }
  private static String language(JSONObject row, String field, String fallbackField) {
    String value = text(row, field);
    // A literal "null" counts as missing. Then code is used, unless code is numeric, in which case
    // the fallback field is used.
    if (!value.isEmpty() && !value.equalsIgnoreCase("null")) return value;
    String code = text(row, "code");
    return code.matches("\\d+") ? text(row, fallbackField) : code;
  }

  private static int caseUnits(String name, int caseQty) {
    if (name.isEmpty()) return 24;
    int inferred = 24;
    // A volume after the x ("6X341") does not keep the count before it from being the marker.
    Matcher matcher = Pattern
        .compile("(?i)(?:\\b(\\d{1,3})\\s*[xX](?!\\d{1,2}\\b)|[xX]\\s*(\\d{1,3})\\b)").matcher(name);
    Integer marked = null;
    // The last pack marker in the name wins.
    while (matcher.find()) {
      marked = Integer.valueOf(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
    }
    if (name.contains("710") || name.contains("740")) inferred = 12;
    else if (marked != null && marked > 0) {
      // Sizes 12, 15 and 18 mean one unit; otherwise the count is ceil(24 / marker), e.g. marker 6
      // gives 4, marker 4 gives 6, and marker 30 gives 1.
      inferred = marked == 12 || marked == 15 || marked == 18
          ? 1 : Math.max(1, (int) Math.ceil(24d / marked));
    }
    else if (name.endsWith("x6") || name.endsWith("x06")) inferred = 4;
    else if (name.endsWith("x4") || name.endsWith("x04")) inferred = 6;
    else if (name.endsWith("x12")) inferred = 2;
    else if (name.endsWith("25")) inferred = 8;
    else if (name.endsWith("20")) inferred = 10;
    else if (name.startsWith("Vuse Pod") || name.startsWith("Veev One Pod")) inferred = 5;
    else if (name.startsWith("Logic Pod")) inferred = 6;
    else if (name.contains("4x") || name.contains("x4") || name.contains("x04")) inferred = 6;
    else if (name.contains("6x") || name.contains("x6") || name.contains("x06")) inferred = 4;
    // A positive caseQty wins unless it is 24 while the name implies something else. For example,
    // caseQty 24 with "Molson 6 x 355 ml" returns 4.
    return caseQty > 0 && (caseQty != 24 || inferred == 24) ? caseQty : inferred;
  }
}
