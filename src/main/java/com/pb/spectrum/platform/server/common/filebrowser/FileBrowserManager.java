/*
 * Contract for listing the items under a path of a root URL whose names match a pattern, with a
 * restricted flag passed along.
 */
package com.pb.spectrum.platform.server.common.filebrowser;

import com.pb.spectrum.api.fileserver.DirectoryItem;

import java.net.URL;
import java.util.List;

public interface FileBrowserManager
{
	List<DirectoryItem> findDirectoryItems(URL rootUrl, String filePath, String filenamePattern, boolean restricted)
			throws FileBrowserException;
}
