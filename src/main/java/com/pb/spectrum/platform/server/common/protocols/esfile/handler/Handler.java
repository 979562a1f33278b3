/*
 * A URL stream handler for the esfile protocol that opens nothing itself and passes each
 * connection to a callback set after construction.
 */
package com.pb.spectrum.platform.server.common.protocols.esfile.handler;

import com.pb.spectrum.api.protocolhandler.StreamProtocolHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The esfile URL handler: esfile://&lt;file server&gt;/&lt;path&gt;. Connections are opened by its callback.
 */
@StreamProtocolHandler(protocol = Handler.PROTOCOL)
public class Handler extends URLStreamHandler
{
	public static final String PROTOCOL = "esfile";

	private HandlerCallback callback;

	public void setCallback(HandlerCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException
	{
		// Until setCallback is called, every connection fails with an IOException naming the URL.
		if (callback == null)
		{
			throw new IOException("The esfile handler is not configured: " + url);
		}
		return callback.openConnection(url);
	}
}
