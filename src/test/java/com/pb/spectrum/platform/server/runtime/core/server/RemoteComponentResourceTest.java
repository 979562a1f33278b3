/*
 * Each test starts its own server on a fresh temporary home, deploys the example module and closes
 * the context in a finally block, so no server outlives its test. The job tests feed a CSV through
 * JOB by passing startJob the file URIs keyed by the Read and Write stage labels, wait for the
 * job, then read the written file back. The resource tests sign in as admin and drive
 * ProductResourceRuntimeManager. They check each outcome in two places: the file configuration
 * provider's stored status and the module's ResourceManager bean. resource() builds the
 * configurations they pass.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.component.resource.ResourceManager;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.platform.server.config.file.FileProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimeException;
import com.pb.spectrum.example.component.ExampleRemoteComponent;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.core.invoker.BeanRegistry;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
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
 * Remote components and named resources of the example module: a job through ExampleRemoteStage gets results
 * computed in the child JVM of ExampleRemoteComponent, which ends when the module is undeployed or the server stops;
 * a named resource is created, read, updated and removed.
 */
class RemoteComponentResourceTest
{
	/**
	 * Three stages joined by channels a and b: the reader, ExampleRemoteStage with the settings
	 * name, and the writer. The URLs inside the settings are not the files used, because each
	 * start passes the real URIs under the labels Read and Write. The third test rewrites this
	 * text with replace, so the substrings RemoteJob, ExampleRemoteStage and
	 * <settings>name</settings> must stay exactly as written.
	 */
	private static final String JOB = "<dataflow name=\"RemoteJob\" type=\"Job\"><stages>"
			+ "<stage stageId=\"read\" stageName=\"ExampleFileReader\" label=\"Read\"><settings><![CDATA[<settings><url>file:/tmp/in.csv</url></settings>]]></settings>"
			+ "<outputPorts><outputPort portName=\"output\"><channel id=\"a\"/></outputPort></outputPorts></stage>"
			+ "<stage stageId=\"remote\" stageName=\"ExampleRemoteStage\" label=\"Remote\"><settings>name</settings>"
			+ "<inputPorts><inputPort portName=\"input\"><channel id=\"a\"/></inputPort></inputPorts>"
			+ "<outputPorts><outputPort portName=\"output\"><channel id=\"b\"/></outputPort></outputPorts></stage>"
			+ "<stage stageId=\"write\" stageName=\"ExampleFileWriter\" label=\"Write\"><settings><![CDATA[<settings><url>file:/tmp/out.csv</url></settings>]]></settings>"
			+ "<inputPorts><inputPort portName=\"input\"><channel id=\"b\"/></inputPort></inputPorts></stage>"
			+ "</stages></dataflow>";

	/**
	 * PRODUCT, MODULE and a resource name together identify a resource. MODULE is also the name
	 * under which the module's ResourceManager is found in the BeanRegistry.
	 */
	private static final String PRODUCT = "ExampleModule";
	private static final String MODULE = "ExampleResources";

	/**
	 * This is an instance field, so every test gets a fresh directory and its server starts with
	 * nothing left by another test.
	 */
	@TempDir
	Path home;

	@Test
	void aJobThroughTheRemoteStageIsComputedInAChildJvmThatEndsOnUndeploy() throws Exception
	{
		ConfigurableApplicationContext context = TestServer.start(home);
		try
		{
			// The returned file is the deployed module; deleting it below is what undeploys the
			// module.
			File car = TestServer.deployExampleModule(context, home);
			File input = home.resolve("names.csv").toFile();
			// The input is a header and two rows. The expected output reverses each name (alan to
			// nala, grace to ecarg) and adds a pid column.
			FileUtils.writeStringToFile(input, "name\nalan\ngrace\n", StandardCharsets.UTF_8);
			File output = home.resolve("out.csv").toFile();

			ProductJobExecutor executor = context.getBean("productJobExecutor", ProductJobExecutor.class);
			String jobId = executor.startJob("RemoteJob", JOB, null,
					Map.of("Read", input.toURI().toString(), "Write", output.toURI().toString()), null);
			// The job must finish within the two-minute limit and then report succeeded.
			assertTrue(context.getBean("jobRuntimeManager", JobRuntimeManager.class).waitForJob(jobId, 200, 120000), "job finished in time");
			assertEquals("succeeded", executor.getExecutionState(jobId).getStatus());

			List<String> lines = FileUtils.readLines(output, StandardCharsets.UTF_8);
			// Only the header line is compared whole. The pid column changes from run to run, so
			// each data row is split on the comma and its fields are checked one by one.
			assertEquals(List.of("name,pid"), lines.subList(0, 1));
			assertEquals("nala", lines.get(1).split(",")[0]);
			assertEquals("ecarg", lines.get(2).split(",")[0]);
			// The pid comes from the job's output. It must differ from this JVM's pid and belong
			// to a live process, which shows the rows were computed in a separate JVM.
			long pid = Long.parseLong(lines.get(1).split(",")[1]);
			assertNotEquals(ProcessHandle.current().pid(), pid);
			assertTrue(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), "child JVM running");

			// Deleting the module file undeploys it, and waitFor then polls for up to 30 seconds.
			// ProcessHandle.of is empty once the process is gone, and orElse(false) counts that
			// case as ended.
			FileUtils.deleteDirectory(car);
			TestServer.waitFor(() -> !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), 30000, "timed out");
		}
		finally
		{
			// Closing in finally stops the server even when an assertion above failed.
			context.close();
		}
	}

	@Test
	void aNamedResourceIsCreatedReadUpdatedAndRemovedAndTheChildJvmEndsWithTheServer() throws Exception
	{
		ConfigurableApplicationContext context = TestServer.start(home);
		// Declared outside the try so that the wait after close can use it. If the try throws
		// before pid is assigned, that wait is never reached.
		long pid;
		try
		{
			TestServer.deployExampleModule(context, home);
			// Signs in before the resource calls; the finally block logs out again even when an
			// assertion fails.
			SecurityHelper.getInstance().login("admin", "admin", false);
			BeanRegistry registry = context.getBean("beanRegistry", BeanRegistry.class);
			// The module's ResourceManager is a bean registered under the module's name, and it
			// gives a live view of the resources created below.
			ResourceManager resources = (ResourceManager) registry.getBean("ExampleResources");
			ProductResourceRuntimeManager manager = context.getBean("productResourceRuntimeManager", ProductResourceRuntimeManager.class);

			FileProductResourceConfigurationProvider configurations = context.getBean("productResourceConfigurationProvider", FileProductResourceConfigurationProvider.class);
			ProductResourceIdentifier english = new ProductResourceIdentifier(PRODUCT, MODULE, "english");

			// Creating english sets its stored status to created and makes it the only listed
			// name. Its context joins the greeting with the resource name, so hello reads back as
			// hello from english.
			manager.createProductResource(resource("english", "hello"));
			assertEquals("created", configurations.getStatus(english));
			assertEquals(List.of("english"), new ArrayList<>(resources.listNames()));
			assertEquals("hello from english", resources.get("english").get("greeting"));

			// a resource whose context cannot be built (no greeting for its placeholder) is refused
			ProductResourceIdentifier broken = new ProductResourceIdentifier(PRODUCT, MODULE, "broken");
			// resource("broken", null) sets no greeting property, so creation throws. The stored
			// status must then begin with failed; the full status serves as the assertion message.
			assertThrows(ProductResourceRuntimeException.class, () -> manager.createProductResource(resource("broken", null)));
			assertTrue(configurations.getStatus(broken).startsWith("failed"), configurations.getStatus(broken));

			// The update is read back through the same ResourceManager object fetched above, so
			// get shows the new context without a fresh lookup.
			manager.updateProductResource(resource("english", "good day"));
			assertEquals("good day from english", resources.get("english").get("greeting"));

			manager.deleteProductResource(english);
			// After the delete no status remains for english, so getStatus gives null.
			assertNull(configurations.getStatus(english));

			// The remote component reports its child's pid, which must not be this JVM's.
			pid = ((ExampleRemoteComponent) registry.getBean("ExampleRemoteComponent")).processId();
			assertNotEquals(ProcessHandle.current().pid(), pid);
		}
		finally
		{
			SecurityHelper.getInstance().logout();
			context.close();
		}
		// Runs only after context.close(): the child JVM must end along with the server within 30
		// seconds.
		TestServer.waitFor(() -> !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), 30000, "timed out");
	}

	@Test
	void aResourceContextInUseByARunningJobIsClosedOnlyAfterTheJobEnds() throws Exception
	{
		ConfigurableApplicationContext context = TestServer.start(home);
		try
		{
			TestServer.deployExampleModule(context, home);
			SecurityHelper.getInstance().login("admin", "admin", false);
			ProductResourceRuntimeManager manager = context.getBean("productResourceRuntimeManager", ProductResourceRuntimeManager.class);
			StageRuntimeManager stages = context.getBean("stageRuntimeManager", StageRuntimeManager.class);
			manager.createProductResource(resource("waiting", "hi"));
			// Creating a resource registers a stage named ExampleResourceStage. followed by the
			// resource name.
			assertTrue(stages.getRegisteredStage("ExampleResourceStage.waiting") != null, "the resource's stage registered");

			// The gate directory's path becomes the stage's settings. The test waits for the stage
			// to create started in it and later creates go, so the delete below happens while the
			// stage is still running.
			File gate = Files.createDirectory(home.resolve("gate")).toFile();
			File input = home.resolve("names.csv").toFile();
			FileUtils.writeStringToFile(input, "name\nalan\n", StandardCharsets.UTF_8);
			File output = home.resolve("out.csv").toFile();
			// Renames the job, swaps the remote stage for the resource's stage and puts the gate
			// path in as its settings. Each replace only works if its substring is present in JOB.
			String job = JOB.replace("RemoteJob", "ResourceJob").replace("ExampleRemoteStage", "ExampleResourceStage.waiting")
					.replace("<settings>name</settings>", "<settings>" + gate + "</settings>");
			ProductJobExecutor executor = context.getBean("productJobExecutor", ProductJobExecutor.class);
			String jobId = executor.startJob("ResourceJob", job, null,
					Map.of("Read", input.toURI().toString(), "Write", output.toURI().toString()), null);
			TestServer.waitFor(() -> new File(gate, "started").exists(), 30000, "timed out");

			// removed while the job's stage runs: the resource is gone, its context (and so its stage) stays open
			manager.deleteProductResource(new ProductResourceIdentifier(PRODUCT, MODULE, "waiting"));
			// The module's ResourceManager no longer lists any resource, yet the resource's stage
			// stays registered while the job runs.
			assertTrue(((ResourceManager) context.getBean("beanRegistry", BeanRegistry.class).getBean(MODULE)).listNames().isEmpty());
			assertTrue(stages.getRegisteredStage("ExampleResourceStage.waiting") != null, "context still open while the job runs");

			// Creating go lets the waiting stage continue; createNewFile returns false if the file
			// already existed.
			assertTrue(new File(gate, "go").createNewFile());
			assertTrue(context.getBean("jobRuntimeManager", JobRuntimeManager.class).waitForJob(jobId, 200, 60000), "job finished in time");
			assertEquals("succeeded", executor.getExecutionState(jobId).getStatus());
			// The row still gets hi from waiting, so the running stage kept using the deleted
			// resource's context until it finished.
			assertEquals(List.of("name,greeting", "alan,hi from waiting"), FileUtils.readLines(output, StandardCharsets.UTF_8));
			// The stage is unregistered only after the job ends, not at once, so the test polls
			// for up to 30 seconds.
			TestServer.waitFor(() -> stages.getRegisteredStage("ExampleResourceStage.waiting") == null, 30000, "timed out");
		}
		finally
		{
			SecurityHelper.getInstance().logout();
			context.close();
		}
	}

	/**
	 * Builds a configuration for PRODUCT and MODULE. A null greeting leaves the greeting property
	 * unset, which is how the broken case is made.
	 */
	private static ProductResourceConfiguration resource(String name, String greeting)
	{
		ProductResourceConfiguration config = new ProductResourceConfiguration(PRODUCT, MODULE, name);
		if (greeting != null)
		{
			config.getProperties().put("greeting", greeting);
		}
		return config;
	}

}
