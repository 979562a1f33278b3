package com.pb.spectrum.platform.server.common.filebrowser;

import com.pb.spectrum.api.fileserver.FileBrowser;

/**
 * A file browser that a module declares as a bean (see {@link FileBrowserPostProcessor}).
 */
public interface FileBrowserWrapper extends FileBrowser
{
}
