/*
 * Checked exception for local system configuration errors; it carries no message.
 */
package com.pb.spectrum.platform.server.config.api.system;

public class LocalSystemConfigurationException extends Exception
{
}
