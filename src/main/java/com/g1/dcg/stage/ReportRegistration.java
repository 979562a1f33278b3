/*
 * Registers a report by name, output format and URL location, and tells whether registering is
 * enabled.
 */
package com.g1.dcg.stage;

import java.net.URL;

public interface ReportRegistration
{
	boolean isEnabled();

	void register(String name, String outputFormat, URL location);
}
