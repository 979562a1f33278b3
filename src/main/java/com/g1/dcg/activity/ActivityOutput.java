/*
 * Interface that declares no methods of its own.
 */
package com.g1.dcg.activity;

public interface ActivityOutput
{
}
