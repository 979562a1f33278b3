package com.pb.spectrum.platform.server.common.protocols.esfile.local;

import java.io.File;
import java.io.IOException;

public final class ESFileUtil
{
	private ESFileUtil()
	{
	}

	/**
	 * @return whether the file is the directory or lies below it (canonical paths are compared)
	 */
	public static boolean isSameOrParentDir(File file, File directory) throws IOException
	{
		File dir = directory.getCanonicalFile();
		for (File current = file.getCanonicalFile(); current != null; current = current.getParentFile())
		{
			if (current.equals(dir))
			{
				return true;
			}
		}
		return false;
	}
}
