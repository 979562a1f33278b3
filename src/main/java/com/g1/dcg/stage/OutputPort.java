/*
 * Takes data maps through write and tells whether the port is connected.
 */
package com.g1.dcg.stage;

public interface OutputPort
{
	void write(DataMap data);

	boolean isConnected();
}
