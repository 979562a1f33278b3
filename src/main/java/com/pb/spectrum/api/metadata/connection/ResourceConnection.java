/*
 * A connection whose test reports a boolean result or fails with ResourceConnectionException.
 */
package com.pb.spectrum.api.metadata.connection;

public interface ResourceConnection
{
	boolean test() throws ResourceConnectionException;
}
