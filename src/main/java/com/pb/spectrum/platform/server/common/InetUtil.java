package com.pb.spectrum.platform.server.common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public final class InetUtil
{
	private InetUtil()
	{
	}

	/**
	 * Resolves a host name to its address. With no host, gives this machine's address: the local host's, or
	 * when that is a loopback address, the first IPv4 address of an active non-loopback interface.
	 */
	public static String resolveAddress(String host) throws UnknownHostException
	{
		if (host != null && !host.isEmpty())
		{
			return InetAddress.getByName(host).getHostAddress();
		}
		InetAddress local = InetAddress.getLocalHost();
		if (!local.isLoopbackAddress())
		{
			return local.getHostAddress();
		}
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (!ni.isUp() || ni.isLoopback())
				{
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses()))
				{
					if (address instanceof Inet4Address && !address.isLoopbackAddress())
					{
						return address.getHostAddress();
					}
				}
			}
		}
		catch (SocketException e)
		{
			// fall back to the local host
		}
		return local.getHostAddress();
	}
}
