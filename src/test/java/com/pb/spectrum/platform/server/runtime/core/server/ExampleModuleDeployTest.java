package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
		ConfigurableApplicationContext context = TestServer.start(home, "gateway.socket.port=" + TestServer.freePort());
		try
		{
			StageRuntimeManager stages = context.getBean("stageRuntimeManager", StageRuntimeManager.class);
			File car = TestServer.deployExampleModule(context, home);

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
			TestServer.waitFor(() -> {
				for (String name : STAGES)
				{
					if (stages.getRegisteredStage(name) != null)
					{
						return false;
					}
				}
				return true;
			}, 30000, "timed out");
		}
		finally
		{
			context.close();
		}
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
}
