package com.pb.spectrum.platform.server.config.api.datamanager;

import java.util.Map;

public interface ProductDataConfigurationProvider
{
	/**
	 * Extraction directory by product name; the "platform" entry is the fallback.
	 */
	Map<String, String> getExtractionLocations();

	ProductDataDownload getDownload(String id);
}
