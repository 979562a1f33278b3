package com.pb.spectrum.platform.server.common.protocols.esfile.local;

import java.net.URL;

public final class ESFile
{
	private ESFile()
	{
	}

	/**
	 * @return whether the URL names a file of this server: a file URL, or an esfile URL with no host or
	 *         "localhost"
	 */
	public static boolean isLocal(URL url)
	{
		if (url == null)
		{
			return false;
		}
		String protocol = url.getProtocol();
		if ("file".equalsIgnoreCase(protocol))
		{
			return true;
		}
		if (!"esfile".equalsIgnoreCase(protocol))
		{
			return false;
		}
		String host = url.getHost();
		return host == null || host.isEmpty() || "localhost".equalsIgnoreCase(host);
	}
}
