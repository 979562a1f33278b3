package com.g1.cdq.util;

public final class FileUtil
{
	private static final String INVALID_CHARACTERS = "\\/:*?\"<>|";

	private FileUtil()
	{
	}

	/**
	 * Replaces the characters that cannot appear in a file name on common file systems with '_'.
	 */
	public static String convertToValidFilename(String filename)
	{
		if (filename == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(filename.length());
		for (int i = 0; i < filename.length(); i++)
		{
			char c = filename.charAt(i);
			sb.append(c < 32 || INVALID_CHARACTERS.indexOf(c) >= 0 ? '_' : c);
		}
		return sb.toString();
	}
}
