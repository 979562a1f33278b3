/*
 * Each test starts a server through TestServer in its own temporary home and places a module in
 * the deploy folder. It checks what the module registered through beans taken from the Spring
 * context, then deletes the module's folder and polls until those registrations are gone. The
 * first test deploys into a running server and also drives a service through one of the module's
 * stages before and after removal. The second writes its module and a file server definition
 * before start. Each context is closed in a finally block, so a failed assertion still stops the
 * server.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.fileserver.FileServerMetadataProvider;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.metadata.connection.config.ResourceConnectionConfigurator;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.runtime.core.component.resource.ResourceCacheAspect;
import com.pb.spectrum.platform.server.runtime.core.connection.impl.ResourceConnectionRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServiceDataflowPoolManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Deploy and undeploy: the example module copied into the deploy folder registers its stages with their ports;
 * removing it unregisters them, and a service pool that used one of them empties: the service no longer runs. A
 * module of one's own (classes outside com.pb.spectrum), already in the deploy folder at start, has its component
 * stage, connection type, platform beans, woven remote component and a bean that uses a type while it initialises;
 * removing it unregisters its stage and connection type.
 */
class ExampleModuleDeployTest
{
	/** the module of one's own: a component stage, a connection type, a remote component and platform beans */
	private static final Map<String, String> OWN_MODULE = Map.of(
			"own/OwnStage.java", "package own; public class OwnStage implements com.g1.dcg.stage.Stage {"
					+ " public void execute(com.g1.dcg.stage.StageContext context) { } }",
			"own/OwnConnections.java", "package own; import com.pb.spectrum.api.metadata.connection.*;"
					+ " public class OwnConnections implements ResourceConnectionFactory { public ResourceConnection"
					+ " createConnection(String name, java.util.Map<String, java.io.Serializable> options) { return () -> \"yes\".equals(options.get(\"ok\")); } }",
			"own/OwnRemote.java", "package own; @com.g1.dcg.component.remote.RemoteComponent(name = \"OwnRemote\", module = \"OwnRemote\")"
					+ " public class OwnRemote { public long pid() { return ProcessHandle.current().pid(); } }",
			"CAR-INF/components/own.xml", "<components><stage name=\"OwnStage\" class=\"own.OwnStage\"/></components>",
			"CAR-INF/connections/rcm.xml", "<resource-connection-metadata><resource-connection-definition><connection-name>OwnType"
					+ "</connection-name><connection-factory-class>own.OwnConnections</connection-factory-class></resource-connection-definition>"
					+ "</resource-connection-metadata>",
			"CAR-INF/spring/own.xml", TestServer.beans("<bean id=\"OwnStringType\" factory-bean=\"Platform.TypeManager\" factory-method=\"getTypeClass\">"
					+ "<constructor-arg value=\"string\"/></bean><bean id=\"OwnRemote\" class=\"own.OwnRemote\"/>"
					+ "<bean id=\"OwnPlatform\" class=\"java.util.HashMap\"><constructor-arg><map>"
					+ "<entry key=\"files\" value-ref=\"Platform.FileServerMetadataProvider\"/>"
					+ "<entry key=\"connections\" value-ref=\"Platform.ResourceConnectionConfigurator\"/></map></constructor-arg></bean>"));

	/**
	 * The four stages the example module registers; the list drives both the registration check
	 * and the poll that waits until all of them are unregistered.
	 */
	private static final String[] STAGES = { "ExampleFileReader", "ExampleUpperCase", "ExampleFileWriter", "ExampleLicensedStage" };

	/**
	 * An instance field, so JUnit gives each test method its own fresh home directory.
	 */
	@TempDir
	Path home;

	@Test
	void deploysAndUndeploysTheExampleModule() throws Exception
	{
		Files.createDirectories(home.resolve("definitions/dataflows"));
		// The service definition goes into the definitions folder before start; after undeploy its
		// failure names ExampleUpperCase, the stage it runs through.
		Files.write(home.resolve("definitions/dataflows/UpperCaseService.xml"), ServiceGatewayTest.SERVICE.getBytes(StandardCharsets.UTF_8));
		// A free port for the gateway socket keeps this server from clashing with a port already
		// in use.
		ConfigurableApplicationContext context = TestServer.start(home, "gateway.socket.port=" + TestServer.freePort());
		try
		{
			StageRuntimeManager stages = context.getBean("stageRuntimeManager", StageRuntimeManager.class);
			// The returned folder is the one deleted further down to trigger undeploy.
			File car = TestServer.deployExampleModule(context, home);

			for (String name : STAGES)
			{
				assertTrue(stages.getRegisteredStage(name) != null, name + " registered");
			}
			// Comparing lists checks port order as well as names: output comes before malformed.
			assertEquals(List.of("output", "malformed"), portNames(stages.getRegisteredStage("ExampleFileReader").getMetadata().getStageInterface().getOutputPorts()));
			StageInterface upperCase = stages.getRegisteredStage("ExampleUpperCase").getMetadata().getStageInterface();
			assertEquals(List.of("input"), portNames(upperCase.getInputPorts()));
			assertEquals(List.of("output"), portNames(upperCase.getOutputPorts()));
			StageRegistration writer = stages.getRegisteredStage("ExampleFileWriter");
			assertEquals(List.of("input"), portNames(writer.getMetadata().getStageInterface().getInputPorts()));
			ProductServiceManager services = context.getBean("productServiceManager", ProductServiceManager.class);
			DataMap row = context.getBean("dataMapFactory", DataMapFactory.class).create();
			row.put("name", "ada");
			// One row goes in, and the service's output row has its name upper-cased: "ada"
			// becomes "ADA".
			assertEquals("ADA", services.invokeService("UpperCaseService", List.of(row)).getDataMaps().get(0).get("name"));
			assertEquals("ExampleLicensedModule", stages.getRegisteredStage("ExampleLicensedStage").getMetadata().getLicenseModule());

			FileUtils.deleteDirectory(car);
			// Polls until none of the four stages is registered, failing with "timed out" once the
			// 30000 limit passes.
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
			// The pool status text must show the service's pool with no active and no idle
			// instances once its stage is gone.
			assertTrue(pool.contains("UpperCaseService[numActive=0, numIdle=0"), pool);
			Exception failed = assertThrows(Exception.class, () -> services.invokeService("UpperCaseService", List.of(row)));
			// The same row that worked before now fails, and the message names the stage that is
			// gone.
			assertTrue(failed.getMessage().contains("Stage ExampleUpperCase is not available"), failed.getMessage());
		}
		finally
		{
			context.close();
		}
	}

	@Test
	void deploysAndUndeploysAModuleOfOnesOwnThatIsThereAtStart() throws Exception
	{
		Files.createDirectories(home.resolve("definitions/fileservers"));
		// The file server "data" is what the OwnPlatform bean's provider must resolve to
		// "file:/data/" further down.
		Files.write(home.resolve("definitions/fileservers/data.xml"),
				"<fileServerConnection><name>data</name><url>file:/data/</url></fileServerConnection>".getBytes(StandardCharsets.UTF_8));
		// Written before start, so the module is picked up as the server comes up rather than
		// while it runs.
		File car = TestServer.deployModule(home, "own", OWN_MODULE);
		ConfigurableApplicationContext context = TestServer.start(home);
		try
		{
			BeanRegistry registry = context.getBean("beanRegistry", BeanRegistry.class);
			StageRuntimeManager stages = context.getBean("stageRuntimeManager", StageRuntimeManager.class);
			ResourceConnectionRuntimeManagerImpl connections = context.getBean("resourceConnectionRuntimeManager", ResourceConnectionRuntimeManagerImpl.class);
			// The type pairs the factory class and the connection name declared in the module's
			// rcm.xml.
			ResourceConnectionType type = new ResourceConnectionType("own.OwnConnections", "OwnType");
			// Waits up to the 60000 limit for the module's OwnPlatform bean before checking the
			// module's other beans and its stage.
			TestServer.waitFor(() -> registry.getBean("OwnPlatform") != null, 60000, "own module deployed");
			// OwnStringType is built by calling the platform type manager's getTypeClass with
			// "string"; it must resolve to String.class.
			assertEquals(String.class, registry.getBean("OwnStringType"));
			assertNotNull(stages.getRegisteredStage("OwnStage"));

			Map<?, ?> platform = (Map<?, ?>) registry.getBean("OwnPlatform");
			assertEquals("file:/data/", ((FileServerMetadataProvider) platform.get("files")).getFileServerMetadata("data").getUrl());
			ResourceConnectionConfigurator configurator = (ResourceConnectionConfigurator) platform.get("connections");
			// OwnConnections builds a connection whose test returns
			// "yes".equals(options.get("ok")), so the option ok=yes makes testConnection below
			// return true.
			configurator.createConnection(type, "Mine", false, Map.of("ok", "yes"));
			// Copying into an ArrayList lets equals compare with List.of, whatever collection the
			// configurator returns.
			assertEquals(List.of("Mine"), new ArrayList<>(configurator.listConnectionNamesByType("OwnType")));
			assertTrue(connections.testConnection(type, "Mine"));

			Object remote = registry.getBean("OwnRemote");
			// The bean handed back is the aspect's wrapper, not a plain own.OwnRemote instance.
			assertTrue(remote instanceof ResourceCacheAspect.ReferencedBean, "woven by ResourceCacheAspect");
			// pid is called reflectively because own.OwnRemote is compiled into the module, not
			// into the test; a pid different from this JVM's shows that the call ran in another
			// process.
			assertNotEquals(ProcessHandle.current().pid(), remote.getClass().getMethod("pid").invoke(remote));

			FileUtils.deleteDirectory(car);
			TestServer.waitFor(() -> stages.getRegisteredStage("OwnStage") == null, 30000, "timed out");
			// Once the stage is gone, the connection type's registration must be gone too.
			assertNull(connections.getResourceConnectionRegistration(type));
		}
		finally
		{
			context.close();
		}
	}

	/**
	 * Keeps the ports' order, so callers can compare against an ordered list.
	 */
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
