/*
 * Lists directory entries under a URL and folder name, filtered by a file name pattern.
 */
package com.pb.spectrum.api.fileserver;

import java.io.IOException;
import java.net.URL;
import java.util.List;

public interface FileBrowser
{
	List<DirectoryItem> findDirectoryItems(URL url, String dirname, String filenamePattern) throws IOException;
}
