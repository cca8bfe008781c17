/*
 * Declares an empty final class with no fields or methods.
 */
package org.fentaro.shared.inventory;

public final class MovingPlanBackport {
}
