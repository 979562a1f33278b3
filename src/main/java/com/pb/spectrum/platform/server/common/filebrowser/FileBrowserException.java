/*
 * Checked exception wrapping the cause of a file browsing failure.
 */
package com.pb.spectrum.platform.server.common.filebrowser;

public class FileBrowserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FileBrowserException(Throwable cause)
	{
		super(cause);
	}
}
