/*
 * Declares an empty internal class that holds no state or behavior.
 */
package nl.torvelix

internal class ExternalSyntheticBackport0
