/*
 * Interface that declares no methods of its own.
 */
package com.g1.dcg.component.remote;

public interface PropertyStore
{
}
