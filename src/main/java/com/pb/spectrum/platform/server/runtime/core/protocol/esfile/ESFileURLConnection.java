package com.pb.spectrum.platform.server.runtime.core.protocol.esfile;

import com.pb.spectrum.api.fileserver.StreamConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * UrlConnection which acts as a wrapper for StreamConnection class. Allows to expose StreamConnection over url interface.
 *
 */
public class ESFileURLConnection extends URLConnection {

	private StreamConnection streamConnection;
	private boolean append;

	/**
	 * Constructor of ESFileUrlConnection.
	 * @param streamConnection
	 */
	protected ESFileURLConnection(StreamConnection streamConnection, boolean append) throws IOException {
		super(streamConnection.getUrl());
		this.streamConnection = streamConnection;
		this.append = append;
	}

	@Override
	public void connect() throws IOException {
		// NOP
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return streamConnection.getInputStream();
	}

	

	@Override
	public OutputStream getOutputStream() throws IOException {
		return streamConnection.getOutputStream(append);
	}
}
