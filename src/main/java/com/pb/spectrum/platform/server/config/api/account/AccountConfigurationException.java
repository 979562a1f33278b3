/*
 * Checked exception declared by each account provider operation. It defines no constructors of its
 * own.
 */
package com.pb.spectrum.platform.server.config.api.account;

public class AccountConfigurationException extends Exception
{
}
