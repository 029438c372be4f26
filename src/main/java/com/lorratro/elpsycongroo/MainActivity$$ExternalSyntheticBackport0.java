/*
 * Declares an empty final class with no fields or methods.
 */
package com.lorratro.elpsycongroo;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
