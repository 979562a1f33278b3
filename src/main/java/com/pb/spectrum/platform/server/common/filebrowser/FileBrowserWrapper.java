package com.pb.spectrum.platform.server.common.filebrowser;

import com.pb.spectrum.api.fileserver.FileBrowser;

import java.net.URL;

/**
 * A file browser that says which URLs it can browse.
 */
public interface FileBrowserWrapper extends FileBrowser
{
	boolean accepts(URL url);
}
