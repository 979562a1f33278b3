/*
 * Starts a server on a temporary home and checks that the returned Spring context is active, then
 * inactive once close() returns.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

public class ServerStartTest
{
	@TempDir
	Path home;

	@Test
	public void startsAndStops() throws Exception
	{
		ConfigurableApplicationContext context = TestServer.start(home);
		assertTrue(context.isActive());
		context.close();
		assertTrue(!context.isActive());
	}
}
