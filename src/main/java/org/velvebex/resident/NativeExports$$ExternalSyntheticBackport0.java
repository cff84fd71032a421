package org.velvebex.resident;

/**
 * Declares an empty final class with no members.
 */
public final class NativeExports$$ExternalSyntheticBackport0 {
}
