package com.pb.spectrum.platform.server.runtime.core.convert.impl;

import com.g1.dcg.stage.type.ConversionConfiguration;
import com.pb.spectrum.platform.server.config.api.convert.ConversionConfigurationProvider;

/**
 * The conversion configuration of this server: the defaults (the type_converter.* system options and the type
 * definitions carry the settings).
 */
public class ConversionConfigurationProviderImpl implements ConversionConfigurationProvider
{
	@Override
	public ConversionConfiguration getConversionConfiguration()
	{
		return new ConversionConfiguration();
	}
}
