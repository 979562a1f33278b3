package com.pb.spectrum.platform.server.common.datamanager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Finds the product data sets already extracted in a folder: its subfolders that hold an spd.properties.
 */
public class ProductDataLocator
{
	public Collection<ProductDataDir> findProductDataDirs(File extractionDir)
	{
		List<ProductDataDir> dirs = new ArrayList<>();
		File[] children = extractionDir.listFiles(File::isDirectory);
		if (children != null)
		{
			Arrays.sort(children);
			for (File child : children)
			{
				if (new File(child, ProductDataMetadata.METADATA_FILE).isFile())
				{
					dirs.add(new ProductDataDir(child));
				}
			}
		}
		return dirs;
	}
}
