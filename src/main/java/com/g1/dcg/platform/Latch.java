/*
 * Marker interface with no methods.
 */
package com.g1.dcg.platform;

public interface Latch
{
}
