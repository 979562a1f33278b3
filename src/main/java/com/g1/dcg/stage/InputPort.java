/*
 * Hands out data maps through read, which takes no arguments.
 */
package com.g1.dcg.stage;

public interface InputPort
{
	DataMap read();
}
