/*
 * Lists a folder's items for the file browser by handing the root URL to whichever file server
 * FileServerRuntimeManager returns for it. The manager must be set before the first call.
 */
package com.pb.spectrum.platform.server.runtime.core.filebrowser;

import com.pb.spectrum.api.fileserver.DirectoryItem;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserException;
import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserManager;
import com.pb.spectrum.platform.server.runtime.core.fileserver.FileServerRuntimeManager;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Browses a folder through the file server that accepts its URL.
 */
public class FileServerBrowserManager implements FileBrowserManager
{
	private FileServerRuntimeManager fileServerRuntimeManager;

	public void setFileServerRuntimeManager(FileServerRuntimeManager fileServerRuntimeManager)
	{
		this.fileServerRuntimeManager = fileServerRuntimeManager;
	}

	@Override
	public List<DirectoryItem> findDirectoryItems(URL rootUrl, String filePath, String filenamePattern, boolean restricted)
			throws FileBrowserException
	{
		try
		{
			// The same rootUrl both selects the server and is passed to it, and filePath and the
			// pattern are resolved by that server.
			return fileServerRuntimeManager.getFileServer(rootUrl).findDirectoryItems(rootUrl, filePath, filenamePattern);
		}
		catch (IOException | RuntimeException e)
		{
			// Checked I/O failures and runtime exceptions are both wrapped, so callers handle only
			// FileBrowserException.
			throw new FileBrowserException(e);
		}
	}
}
