/*
 * Declares an empty abstract class with no fields or methods at all.
 */
package com.microsoft.clarity.A;

public abstract class o {
}
