package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServiceDataflowPoolManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Deploy and undeploy: the example module copied into the deploy folder registers its stages with their ports;
 * removing it unregisters them, and a service pool that used one of them empties: the service no longer runs.
 */
class ExampleModuleDeployTest
{
	private static final String[] STAGES = { "ExampleFileReader", "ExampleUpperCase", "ExampleFileWriter", "ExampleLicensedStage" };

	@TempDir
	Path home;

	@Test
	void deploysAndUndeploysTheExampleModule() throws Exception
	{
		Files.createDirectories(home.resolve("definitions/dataflows"));
		Files.write(home.resolve("definitions/dataflows/UpperCaseService.xml"), ServiceGatewayTest.SERVICE.getBytes(StandardCharsets.UTF_8));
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
			ProductServiceManager services = context.getBean("productServiceManager", ProductServiceManager.class);
			DataMap row = context.getBean("dataMapFactory", DataMapFactory.class).create();
			row.put("name", "ada");
			assertEquals("ADA", services.invokeService("UpperCaseService", List.of(row)).getDataMaps().get(0).get("name"));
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
			String pool = context.getBean("serviceDataflowPoolManager", ServiceDataflowPoolManager.class).getPoolStatus().toString();
			assertTrue(pool.contains("UpperCaseService[numActive=0, numIdle=0"), pool);
			Exception failed = assertThrows(Exception.class, () -> services.invokeService("UpperCaseService", List.of(row)));
			assertTrue(failed.getMessage().contains("Stage ExampleUpperCase is not available"), failed.getMessage());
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
