package com.pb.spectrum.platform.server.common.file;

import java.io.File;
import java.io.IOException;

/**
 * Creates temporary files in a folder, or in the system's temporary folder when it has none.
 */
public class DefaultTempFileSource implements TempFileSource
{
	private final File directory;

	public DefaultTempFileSource(File directory)
	{
		this.directory = directory;
	}

	@Override
	public File createTempFile(String prefix, String suffix) throws IOException
	{
		if (directory != null && !directory.exists() && !directory.mkdirs())
		{
			throw new IOException("Unable to create folder " + directory.getAbsolutePath());
		}
		String safePrefix = prefix == null ? "tmp" : (prefix.length() < 3 ? prefix + "___".substring(prefix.length()) : prefix);
		return File.createTempFile(safePrefix, suffix, directory);
	}
}
