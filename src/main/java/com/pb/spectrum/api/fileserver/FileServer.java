package com.pb.spectrum.api.fileserver;

import java.io.IOException;
import java.net.URL;

/**
 * A server of streams for the URLs it accepts; implementations are annotated with {@link StreamServer}.
 */
public interface FileServer extends FileBrowser, URLPreprocessor
{
	boolean accepts(URL url);

	void testConnection(URL url) throws IOException;

	StreamConnection getStreamConnection(URL url) throws IOException;
}
