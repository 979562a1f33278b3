/*
 * Supplies the conversion configuration to the code that asks for it.
 */
package com.pb.spectrum.platform.server.config.api.convert;

import com.g1.dcg.stage.type.ConversionConfiguration;

public interface ConversionConfigurationProvider
{
	ConversionConfiguration getConversionConfiguration();
}
