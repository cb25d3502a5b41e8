/*
 * Declares an empty final class with no members in this package.
 */
package com.galtebex.victronconnect;

public final class FullListScreen$$ExternalSyntheticBackport0 {
}
