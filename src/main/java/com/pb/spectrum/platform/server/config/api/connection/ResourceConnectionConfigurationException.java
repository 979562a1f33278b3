/*
 * Checked exception for resource connection configuration, with no constructors of its own.
 */
package com.pb.spectrum.platform.server.config.api.connection;

public class ResourceConnectionConfigurationException extends Exception
{
}
