package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The whole-server tests' setup: settings in a temporary server folder, start, the example module deployed, the
 * test definitions copied, and polling until a condition holds.
 */
final class TestServer
{
	/** the stages the example module registers */
	static final String[] STAGES = { "ExampleFileReader", "ExampleUpperCase", "ExampleFileWriter", "ExampleLicensedStage",
			"ExampleChildCaller", "nesteddataflowiterator", "embeddedflow", "ExampleRemoteStage" };

	/** the example module's beans that are not stages */
	static final String[] BEANS = { "ExampleExpiringComponent", "ExampleInputAdapterFactory", "ExampleRemoteComponent", "ExampleResources" };

	private TestServer()
	{
	}

	/**
	 * Writes home/test.properties: server.home, gateway.socket.port=0 and distributedsort.http.port=0, then the
	 * given "key=value" lines (a line naming one of those keys replaces it); returns the URL SpectrumServer.start takes.
	 */
	static String settings(Path home, String... lines) throws IOException
	{
		// A LinkedHashMap keeps the three defaults first. A later line with the same key replaces
		// the earlier one in its original position. Every line must contain '=', or substring(0,
		// -1) throws.
		Map<String, String> settings = new LinkedHashMap<>();
		for (String line : new String[] { "server.home=" + slashes(home), "gateway.socket.port=0", "distributedsort.http.port=0" })
		{
			settings.put(line.substring(0, line.indexOf('=')), line);
		}
		for (String line : lines)
		{
			settings.put(line.substring(0, line.indexOf('=')), line);
		}
		Path file = home.resolve("test.properties");
		// One setting per line, ending with a newline.
		Files.write(file, (String.join("\n", settings.values()) + "\n").getBytes(StandardCharsets.UTF_8));
		return "file:" + file;
	}

	/** Starts a server at home with the settings of {@link #settings}. */
	static ConfigurableApplicationContext start(Path home, String... lines) throws Exception
	{
		return SpectrumServer.start(settings(home, lines));
	}

	/**
	 * Copies the example CAR into home/deploy (built beside it, with the stage classes and interfaces in
	 * CAR-INF/classes as README's example does, then moved in) and waits until its stages and beans are registered.
	 */
	static File deployExampleModule(ConfigurableApplicationContext context, Path home) throws Exception
	{
		// This is the folder (or jar) the test classes were loaded from. The example CAR and the
		// example stage classes are copied out of it.
		File testClasses = new File(TestServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File staging = home.resolve("staging/example.car").toFile();
		FileUtils.copyDirectory(new File(testClasses, "example-module/example.car"), staging);
		FileUtils.copyDirectory(new File(testClasses, "com/pb/spectrum/example"), new File(staging, "CAR-INF/classes/com/pb/spectrum/example"));
		File car = home.resolve("deploy/example.car").toFile();
		// The CAR is assembled under staging and moved into deploy whole, so deploy never holds a
		// partly copied module.
		FileUtils.moveDirectory(staging, car);

		StageRuntimeManager stages = context.getBean("stageRuntimeManager", StageRuntimeManager.class);
		BeanRegistry registry = context.getBean("beanRegistry", BeanRegistry.class);
		// Waits up to 60 s, polling every 200 ms. It fails unless every name in STAGES and BEANS
		// is registered.
		waitFor(() -> {
			for (String stage : STAGES)
			{
				if (stages.getRegisteredStage(stage) == null)
				{
					return false;
				}
			}
			for (String bean : BEANS)
			{
				if (registry.getBean(bean) == null)
				{
					return false;
				}
			}
			return true;
		}, 60000, "example module deployed");
		return car;
	}

	/**
	 * Writes a module of one's own, home/staging/name.car, and moves it into home/deploy: files maps a path in the CAR
	 * to its text; a ".java" file is compiled (against the server's classes) into CAR-INF/classes instead, so that
	 * its classes are the module's only.
	 */
	static File deployModule(Path home, String name, Map<String, String> files) throws Exception
	{
		File staging = home.resolve("staging/" + name + ".car").toFile();
		// The first four arguments are -d, the classes folder, -cp and the server's code location.
		// The size() > 4 check below relies on that count.
		List<String> javac = new ArrayList<>(List.of("-d", new File(staging, "CAR-INF/classes").getPath(), "-cp",
				new File(SpectrumServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()));
		for (Map.Entry<String, String> file : files.entrySet())
		{
			boolean source = file.getKey().endsWith(".java");
			// Sources are written under staging/src, outside the CAR, so only their compiled
			// classes are moved into deploy.
			File target = new File(source ? home.resolve("staging/src").toFile() : staging, file.getKey());
			FileUtils.writeStringToFile(target, file.getValue(), StandardCharsets.UTF_8);
			if (source)
			{
				javac.add(target.getPath());
			}
		}
		if (javac.size() > 4)
		{
			// The compiler returns 0 on success, and its messages go to the standard streams.
			// getSystemJavaCompiler gives null on a runtime without a compiler.
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));
		}
		File car = home.resolve("deploy/" + name + ".car").toFile();
		FileUtils.moveDirectory(staging, car);
		return car;
	}

	/** a module's Spring XML holding the given beans */
	static String beans(String beans)
	{
		return "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
				+ beans + "</beans>";
	}

	/** Copies the test definitions (src/test/resources/definitions) to home/definitions and returns that folder. */
	static File copyDefinitions(Path home) throws Exception
	{
		File definitions = home.resolve("definitions").toFile();
		FileUtils.copyDirectory(new File(TestServer.class.getResource("/definitions").toURI()), definitions);
		return definitions;
	}

	/** Polls the condition every 200 ms until it holds; fails with the message after timeoutMillis. */
	static void waitFor(Callable<Boolean> condition, long timeoutMillis, String message) throws Exception
	{
		waitFor(condition, timeoutMillis, 200, message);
	}

	static void waitFor(Callable<Boolean> condition, long timeoutMillis, long pollMillis, String message) throws Exception
	{
		// The condition is checked before the first sleep, so a condition that already holds
		// returns at once. The deadline is only checked after a false result, so the last call may
		// come up to one poll after the timeout. An exception from the condition ends the wait.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.call())
		{
			assertTrue(System.currentTimeMillis() < end, message);
			Thread.sleep(pollMillis);
		}
	}

	static int freePort() throws IOException
	{
		// Port 0 asks the system for any free port. The socket is closed on return, so the caller
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/** the path with forward slashes, as the settings take it */
	static String slashes(Path path)
	{
		// Only backslashes are changed, so C:\srv\home becomes C:/srv/home.
		return path.toString().replace('\\', '/');
	}
}
