package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Deploy and undeploy: the example module copied into the deploy folder registers its stages with their ports;
 * removing it unregisters them.
 */
class ExampleModuleDeployTest
{
	private static final String[] STAGES = { "ExampleFileReader", "ExampleUpperCase", "ExampleFileWriter", "ExampleLicensedStage" };

	@TempDir
	Path home;

	@Test
	void deploysAndUndeploysTheExampleModule() throws Exception
	{
		Path settings = home.resolve("test.properties");
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		Files.write(settings, ("server.home=" + home.toString().replace('\\', '/') + "\ngateway.socket.port=" + port + "\n").getBytes("UTF-8"));
		ConfigurableApplicationContext context = SpectrumServer.start("file:" + settings);
		try
		{
			StageRuntimeManager stages = context.getBean("stageRuntimeManager", StageRuntimeManager.class);
			File car = copyExampleModule(home.resolve("deploy").toFile());

			waitFor(() -> stages.getRegisteredStage(STAGES[3]) != null);
			for (String name : STAGES)
			{
				assertTrue(stages.getRegisteredStage(name) != null, name + " registered");
			}
			assertEquals(List.of("output"), portNames(stages.getRegisteredStage("ExampleFileReader").getMetadata().getStageInterface().getOutputPorts()));
			StageInterface upperCase = stages.getRegisteredStage("ExampleUpperCase").getMetadata().getStageInterface();
			assertEquals(List.of("input"), portNames(upperCase.getInputPorts()));
			assertEquals(List.of("output"), portNames(upperCase.getOutputPorts()));
			StageRegistration writer = stages.getRegisteredStage("ExampleFileWriter");
			assertEquals(List.of("input"), portNames(writer.getMetadata().getStageInterface().getInputPorts()));
			assertEquals("ExampleLicensedModule", stages.getRegisteredStage("ExampleLicensedStage").getMetadata().getLicenseModule());

			FileUtils.deleteDirectory(car);
			waitFor(() -> {
				for (String name : STAGES)
				{
					if (stages.getRegisteredStage(name) != null)
					{
						return false;
					}
				}
				return true;
			});
		}
		finally
		{
			context.close();
		}
	}

	/**
	 * Copies the example CAR into the deploy folder, with the stage classes and interfaces in CAR-INF/classes
	 * (as README's example does).
	 */
	static File copyExampleModule(File deployDir) throws Exception
	{
		File testClasses = new File(ExampleModuleDeployTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File staging = new File(deployDir.getParentFile(), "staging/example.car");
		FileUtils.copyDirectory(new File(testClasses, "example-module/example.car"), staging);
		FileUtils.copyDirectory(new File(testClasses, "com/pb/spectrum/example"), new File(staging, "CAR-INF/classes/com/pb/spectrum/example"));
		File car = new File(deployDir, "example.car");
		FileUtils.moveDirectory(staging, car);
		return car;
	}

	private static List<String> portNames(List<Port> ports)
	{
		List<String> names = new ArrayList<>();
		for (Port port : ports)
		{
			names.add(port.getName());
		}
		return names;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(200);
		}
	}
}
