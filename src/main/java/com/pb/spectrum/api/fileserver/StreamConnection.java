/*
 * Streams of one URL: one to read it, and one to write, appending or not.
 */
package com.pb.spectrum.api.fileserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public interface StreamConnection
{
	URL getUrl() throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream(boolean append) throws IOException;
}
