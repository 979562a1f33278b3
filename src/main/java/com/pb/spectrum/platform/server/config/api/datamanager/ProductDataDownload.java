/*
 * Immutable pairing of product data metadata with the files to fetch for it. The download list is
 * stored and returned as given, without copying, so changes made by the caller show through.
 */
package com.pb.spectrum.platform.server.config.api.datamanager;

import com.pb.spectrum.platform.server.common.datamanager.ProductDataMetadata;

import java.util.List;

public class ProductDataDownload
{
	private final ProductDataMetadata metadata;
	private final List<FileDownload> downloads;

	public ProductDataDownload(ProductDataMetadata metadata, List<FileDownload> downloads)
	{
		this.metadata = metadata;
		this.downloads = downloads;
	}

	public ProductDataMetadata getMetadata()
	{
		return metadata;
	}

	public List<FileDownload> getDownloads()
	{
		return downloads;
	}

	/**
	 * One file to fetch, given by a path, a URL and a filename, all fixed at construction.
	 */
	public static class FileDownload
	{
		private final String path;
		private final String url;
		private final String filename;

		public FileDownload(String path, String url, String filename)
		{
			this.path = path;
			this.url = url;
			this.filename = filename;
		}

		public String getPath()
		{
			return path;
		}

		public String getUrl()
		{
			return url;
		}

		public String getFilename()
		{
			return filename;
		}
	}
}
