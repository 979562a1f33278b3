/*
 * Contract for resolving a URL to a registered FileServer and for adding or removing servers. It
 * also acts as a runtime provider and as a URL preprocessor.
 */
package com.pb.spectrum.platform.server.runtime.core.fileserver;

import com.pb.spectrum.api.fileserver.FileServer;
import com.pb.spectrum.api.fileserver.URLPreprocessor;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.fileserver.FileServerRuntimeProvider;

import java.net.URL;

public interface FileServerRuntimeManager extends FileServerRuntimeProvider, URLPreprocessor {

    FileServer getFileServer(URL url) throws FileServerRuntimeException;

    void registerFileServer(FileServer fileServer);

    void unregisterFileServer(FileServer fileServer);
}
