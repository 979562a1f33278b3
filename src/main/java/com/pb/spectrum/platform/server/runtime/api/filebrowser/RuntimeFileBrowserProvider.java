package com.pb.spectrum.platform.server.runtime.api.filebrowser;

public interface RuntimeFileBrowserProvider
{
}
