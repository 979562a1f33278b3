package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.deploy.DeploymentException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Checks that a CAR can be deployed: a readable folder, or a jar whose entries all read (and, when signed, verify).
 */
public final class CARVerifier
{
	private CARVerifier()
	{
	}

	public static void verify(URL url) throws DeploymentException
	{
		if (url == null)
		{
			throw new DeploymentException("No CAR location");
		}
		File file = toFile(url);
		if (!file.exists() || !file.canRead())
		{
			throw new DeploymentException("CAR not found or not readable: " + file.getAbsolutePath());
		}
		if (file.isDirectory())
		{
			return;
		}
		try (JarFile jar = new JarFile(file, true))
		{
			byte[] buffer = new byte[8192];
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory())
				{
					continue;
				}
				try (InputStream in = jar.getInputStream(entry))
				{
					while (in.read(buffer) >= 0)
					{
						// reading the entry checks its signature, if the jar is signed
					}
				}
			}
		}
		catch (IOException | SecurityException e)
		{
			throw new DeploymentException("Invalid CAR: " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * The local file or folder a file: URL names, percent-encoded (File.toURI().toURL()) or not.
	 */
	public static File toFile(URL url) throws DeploymentException
	{
		if (!"file".equals(url.getProtocol()))
		{
			throw new DeploymentException("A CAR must be a local file or folder: " + url);
		}
		try
		{
			return new File(url.toURI());
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			return new File(url.getPath());
		}
	}
}
