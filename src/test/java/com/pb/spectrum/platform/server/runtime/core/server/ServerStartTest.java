package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

public class ServerStartTest
{
	@TempDir
	Path home;

	/**
	 * Writes the settings of a server at the given folder and returns the file's URL for SpectrumServer.start.
	 */
	static String settings(Path home) throws IOException
	{
		File file = home.resolve("test.properties").toFile();
		try (FileWriter writer = new FileWriter(file))
		{
			writer.write("server.home=" + home.toAbsolutePath().toString().replace('\\', '/') + "\n");
			writer.write("gateway.socket.port=0\n");
		}
		return file.toURI().toString();
	}

	@Test
	public void startsAndStops() throws Exception
	{
		ConfigurableApplicationContext context = SpectrumServer.start(settings(home));
		assertTrue(context.isActive());
		context.close();
		assertTrue(!context.isActive());
	}
}
