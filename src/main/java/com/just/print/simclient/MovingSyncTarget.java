/*
 * Classifies a base address as a website or a POS endpoint, and picks the sync path from that
 * result.
 */
package com.just.print.simclient;

import java.net.URI;
import java.util.Locale;

/** Distinguishes a website base address from a POS address. */
public final class MovingSyncTarget {
  private MovingSyncTarget() {}

  public static boolean website(String rawBase) {
    if (rawBase == null || rawBase.trim().isEmpty()) return false;
    try {
      final String base = rawBase.trim();
      // A scheme is added when missing so that URI can parse the host and port. Malformed input
      // throws IllegalArgumentException, which yields false.
      final URI uri = URI.create(base.contains("://") ? base : "https://" + base);
      final String host = uri.getHost();
      if (host == null) return false;
      // Port decides first: 8880 or 8881 means POS, 80 or 443 means website. Otherwise the host
      // must be dotted and not an IPv4 literal, localhost, an IPv6 address or a .local name.
      if (uri.getPort() == 8880 || uri.getPort() == 8881) return false;
      if (uri.getPort() == 80 || uri.getPort() == 443) return true;
      return host.contains(".") && !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")
          && !"localhost".equalsIgnoreCase(host) && !host.contains(":")
          && !host.toLowerCase(Locale.ROOT).endsWith(".local")
          && uri.getPort() != 8880 && uri.getPort() != 8881;
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }

  public static String path(String rawBase) {
    return website(rawBase) ? "/products/mobileSync/movingDraft" : "/AikaPos/movingDraft";
  }
}
