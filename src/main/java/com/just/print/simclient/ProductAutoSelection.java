/*
 * Auto-selects only when a search returns exactly one result and that result is not the product
 * already being edited.
 */
package com.just.print.simclient;

public final class ProductAutoSelection {
  private ProductAutoSelection() {}

  public static boolean shouldSelect(int resultCount, int candidateId, Integer editedProductId) {
    return resultCount == 1 && (editedProductId == null || editedProductId != candidateId);
  }
}
