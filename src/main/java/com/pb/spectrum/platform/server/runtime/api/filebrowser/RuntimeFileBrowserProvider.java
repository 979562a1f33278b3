package com.pb.spectrum.platform.server.runtime.api.filebrowser;

import com.pb.spectrum.platform.server.common.filebrowser.FileBrowserManager;

/**
 * Browses the folders of the runtime's file servers.
 */
public interface RuntimeFileBrowserProvider extends FileBrowserManager
{
}
