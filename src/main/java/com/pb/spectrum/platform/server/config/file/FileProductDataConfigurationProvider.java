package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataMetadata;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataZip;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataDownload;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where product data is extracted (setting productdata.extraction.dir, the "platform" location every product
 * falls back to) and where product data zips are found when a resource refers to one that is not installed
 * (setting productdata.source.dir: the *.zip and *.spd files there, known by the id in their spd.properties).
 */
public class FileProductDataConfigurationProvider implements ProductDataConfigurationProvider
{
	private static final Logger logger = LoggerFactory.getLogger(FileProductDataConfigurationProvider.class);

	private String extractionDir;
	private String sourceDir;

	public void setExtractionDir(String extractionDir)
	{
		this.extractionDir = extractionDir;
	}

	public void setSourceDir(String sourceDir)
	{
		this.sourceDir = sourceDir;
	}

	@Override
	public Map<String, String> getExtractionLocations()
	{
		Map<String, String> locations = new HashMap<>();
		locations.put("platform", new File(extractionDir).getAbsolutePath());
		return locations;
	}

	@Override
	public ProductDataDownload getDownload(String id)
	{
		File[] files = sourceDir == null ? null
				: new File(sourceDir).listFiles((dir, name) -> name.endsWith(".zip") || name.endsWith(".spd"));
		if (files == null)
		{
			return null;
		}
		Arrays.sort(files);
		for (File file : files)
		{
			try
			{
				ProductDataMetadata metadata = new ProductDataZip(file).getMetadata();
				if (metadata.getId().equals(id))
				{
					return new ProductDataDownload(metadata, Collections.singletonList(
							new ProductDataDownload.FileDownload(file.getAbsolutePath(), file.toURI().toString(), file.getName())));
				}
			}
			catch (ProductDataException e)
			{
				logger.warn("Skipping product data file {}: {}", file, e.getMessage());
			}
		}
		return null;
	}
}
