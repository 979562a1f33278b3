/*
 * Empty interface type with no methods of its own.
 */
package com.g1.dcg.platform.context;

public interface ContextResourceManagerFactory
{
}
