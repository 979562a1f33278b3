/*
 * Before the server starts, copies the definitions into the temporary home and writes two task
 * definitions there: a scheduled task that runs ExampleJob, and a hot-folder task that runs it
 * when a CSV arrives. The server is then started with its definitions folder pointed at that copy,
 * and the example module is deployed. The process-flow tests submit ExampleProcessFlow with
 * per-activity location overrides, each under its own subfolder, wait, and check the stored state,
 * the activity states and which output files exist. The context, home and tasks are shared, so the
 * scheduled and hot-folder tasks keep running while the other tests run.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.messages.JobCompleted;
import com.pb.spectrum.platform.server.runtime.core.processflow.ProcessFlowRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.processflow.impl.ProcessFlowRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.processflow.status.ProcessFlowStatusRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessFlowSubmitInfo;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.ProcessflowSettings;
import com.pb.spectrum.platform.server.runtime.executors.api.pflow.StreamLocation;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowStatus;
import com.pb.spectrum.platform.server.transaction.api.processflow.ProcessFlowTransactionProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Process flows, scheduled tasks and hot folders: ExampleProcessFlow of the definitions folder (ExampleJob twice,
 * or ExampleJob then the Recovery branch when the first run fails, then the success activity), a scheduled task
 * that runs ExampleJob, and a hot folder whose dropped files start ExampleJob and are then renamed.
 */
class ProcessFlowRunTest
{
	/**
	 * Two data rows with a header; UPPER is the expected output, with names upper-cased, cities
	 * unchanged and the header kept.
	 */
	private static final String NAMES = "name,city\nada,london\ngrace,paris\n";
	private static final List<String> UPPER = Arrays.asList("name,city", "ADA,london", "GRACE,paris");

	@TempDir
	static Path home;

	private static ConfigurableApplicationContext context;
	private static ProcessFlowRuntimeManager flows;
	private static ProcessFlowTransactionProvider history;

	@BeforeAll
	static void startServerWithTheExampleModuleAndTasks() throws Exception
	{
		// The tasks are written before start so that the server finds them in the definitions
		// folder it is started with.
		File definitions = TestServer.copyDefinitions(home);
		FileUtils.writeStringToFile(home.resolve("scheduled/names.csv").toFile(), NAMES, StandardCharsets.UTF_8);
		// The scheduled task reads scheduled/names.csv, written just above, and writes
		// scheduled/out.csv, which aScheduledTaskRunsAJob waits for.
		task(definitions, "ScheduledJob", "JOB", "<job><name>ExampleJob</name><locations>"
				+ "<location stage=\"Read\">" + url("scheduled/names.csv") + "</location>"
				+ "<location stage=\"Write\">" + url("scheduled/out.csv") + "</location></locations></job>");
		// The hot folder watches hot for one *.csv file; the job reads work/names.csv from the
		// working path, and RENAME is the post-action checked in the hot-folder test.
		task(definitions, "HotFolder", "HOTFILE", "<hotfile><configName>HotFolder</configName>"
				+ "<job><name>ExampleJob</name><locations>"
				+ "<location stage=\"Read\">" + url("work/names.csv") + "</location>"
				+ "<location stage=\"Write\">" + url("hot-out.csv") + "</location></locations></job>"
				+ "<workingPath>" + path("work") + "</workingPath><postAction>RENAME</postAction>"
				+ "<logicOperator>AND</logicOperator><files><file><monitorPath>" + path("hot")
				+ "</monitorPath><wildcard>*.csv</wildcard><count>1</count></file></files></hotfile>");
		Files.createDirectories(home.resolve("hot"));

		// The definitions folder is set to the copy that holds the two tasks.
		context = TestServer.start(home, "server.definitions.dir=" + path("definitions"), "gateway.socket.port=" + TestServer.freePort());
		TestServer.deployExampleModule(context, home);
		flows = context.getBean("processFlowRuntimeManager", ProcessFlowRuntimeManager.class);
		history = context.getBean("processFlowTransactionProvider", ProcessFlowTransactionProvider.class);
	}

	@AfterAll
	static void stopServer()
	{
		if (context != null)
		{
			context.close();
		}
	}

	@Test
	void runsBothJobsThenSucceeds() throws Exception
	{
		FileUtils.writeStringToFile(home.resolve("flow/names.csv").toFile(), NAMES, StandardCharsets.UTF_8);
		// SecondRun reads FirstRun's output, so the two jobs chain; Recovery reads the same input
		// as FirstRun.
		ProcessflowSettings settings = settings("flow/names.csv", "flow/first.csv", "flow/first.csv", "flow/second.csv", "flow/recovered.csv");

		ProcessFlowSubmitInfo info = flows.submitProcessFlow("ExampleProcessFlow", settings);
		// The result of the wait is not checked; the states read below show whether the flow
		// finished.
		flows.waitForProcessFlow(info.getPflowId(), 200, 60000);

		// Both the status runtime manager and the stored history must report succeeded.
		assertEquals("succeeded", context.getBean("processFlowStatusRuntimeManager", ProcessFlowStatusRuntimeManager.class)
				.getState(info.getPflowId()));
		ProcessFlowStatus status = history.getProcessFlowStatus(info.getPflowId());
		assertEquals("succeeded", status.getState(), Arrays.toString(status.getComments()));
		assertEquals(info.getPflowNum(), status.getProcessNum());
		// the success activity's own completion is recorded just after the flow's
		assertEquals(Arrays.asList("FirstRun: completed", "SecondRun: completed", "Recovery: ready"),
				Arrays.asList(status.getActivitiesStatus()).subList(0, 3));
		assertEquals(UPPER, FileUtils.readLines(home.resolve("flow/second.csv").toFile(), StandardCharsets.UTF_8));
		// Recovery must not run on the success path, so its output file must not exist.
		assertFalse(home.resolve("flow/recovered.csv").toFile().exists());
	}

	@Test
	void takesTheOtherBranchWhenTheFirstJobFails() throws Exception
	{
		FileUtils.writeStringToFile(home.resolve("branch/names.csv").toFile(), NAMES, StandardCharsets.UTF_8);
		// FirstRun reads branch/missing.csv, which is never written, while Recovery's input
		// becomes branch/names.csv through the replace in settings.
		ProcessflowSettings settings = settings("branch/missing.csv", "branch/first.csv", "branch/first.csv", "branch/second.csv", "branch/recovered.csv");

		ProcessFlowSubmitInfo info = flows.submitProcessFlow("ExampleProcessFlow", settings);
		flows.waitForProcessFlow(info.getPflowId(), 200, 60000);

		ProcessFlowStatus status = history.getProcessFlowStatus(info.getPflowId());
		assertEquals("succeeded", status.getState(), Arrays.toString(status.getComments()));
		assertEquals(Arrays.asList("FirstRun: completed", "SecondRun: ready", "Recovery: completed"),
				Arrays.asList(status.getActivitiesStatus()).subList(0, 3));
		assertEquals(UPPER, FileUtils.readLines(home.resolve("branch/recovered.csv").toFile(), StandardCharsets.UTF_8));
		assertFalse(home.resolve("branch/second.csv").toFile().exists());
	}

	@Test
	void aRunningFlowIsStoppedWithItsJob() throws Exception
	{
		StringBuilder text = new StringBuilder("name,city\n");
		// A million rows keep the job running long enough for it to be stopped part-way through.
		for (int i = 0; i < 1000000; i++)
		{
			text.append("name").append(i).append(",city").append(i).append('\n');
		}
		FileUtils.writeStringToFile(home.resolve("stop/names.csv").toFile(), text.toString(), StandardCharsets.UTF_8);
		List<JobCompleted> cancelledJobs = new CopyOnWriteArrayList<>();
		// Only cancelled JobCompleted events are kept; the cast is safe because the listener is
		// registered for JobCompleted only.
		ProductEventListener listener = event -> {
			if ("cancelled".equals(((JobCompleted) event).getStatus()))
			{
				cancelledJobs.add((JobCompleted) event);
			}
		};
		ProductEventManager events = context.getBean("productEventManager", ProductEventManager.class);
		events.registerListener(JobCompleted.class, listener);
		try
		{
			ProcessFlowSubmitInfo info = flows.submitProcessFlow("ExampleProcessFlow",
					settings("stop/names.csv", "stop/first.csv", "stop/first.csv", "stop/second.csv", "stop/recovered.csv"));
			File first = home.resolve("stop/first.csv").toFile();
			// Waiting until the first output file has content ensures the job is mid-run when the
			// flow is stopped.
			TestServer.waitFor(() -> first.length() > 0, 60000, "timed out");
			((ProcessFlowRuntimeManagerImpl) flows).stopProcessFlow(info.getPflowId());
			flows.waitForProcessFlow(info.getPflowId(), 200, 60000);

			ProcessFlowStatus status = history.getProcessFlowStatus(info.getPflowId());
			assertEquals("cancelled", status.getState(), Arrays.toString(status.getComments()));
			assertTrue(Arrays.toString(status.getComments()).contains("Cancelled by"), Arrays.toString(status.getComments()));
			// Here the whole list is compared: the first activity is cancelled and the three
			// others never left ready.
			assertEquals(Arrays.asList("FirstRun: cancelled", "SecondRun: ready", "Recovery: ready", "Success: ready"),
					Arrays.asList(status.getActivitiesStatus()));
			// The job's cancellation event may arrive after the flow's status is stored, so the
			// test waits for it.
			TestServer.waitFor(() -> cancelledJobs.size() == 1, 60000, "timed out");
			assertEquals("cancelled", context.getBean("jobTransactionProvider", JobTransactionProvider.class)
					.getJob(cancelledJobs.get(0).getId()).getStatus());
			// Fewer than 1000001 lines, the header plus every row, shows the job stopped before
			// the end.
			assertTrue(FileUtils.readLines(first, StandardCharsets.UTF_8).size() < 1000001);
			assertFalse(home.resolve("stop/second.csv").toFile().exists());
			assertFalse(home.resolve("stop/recovered.csv").toFile().exists());
		}
		finally
		{
			// Unregistering in finally keeps the shared event manager from holding this listener
			// after the test.
			events.unregisterListener(JobCompleted.class, listener);
		}
	}

	@Test
	void aScheduledTaskRunsAJob() throws Exception
	{
		File output = home.resolve("scheduled/out.csv").toFile();
		// The task repeats on its schedule, so the test waits up to 60 s for the expected output
		// rather than timing one run.
		TestServer.waitFor(() -> readable(output), 60000, "timed out");
	}

	@Test
	void aFileDroppedInTheHotFolderStartsTheJobThenIsRenamed() throws Exception
	{
		// The file is written under a staging name and then moved, so the watched folder only ever
		// sees the complete file.
		Path staging = home.resolve("staging-names.csv");
		FileUtils.writeStringToFile(staging.toFile(), NAMES, StandardCharsets.UTF_8);
		Files.move(staging, home.resolve("hot/names.csv"));

		File output = home.resolve("hot-out.csv").toFile();
		TestServer.waitFor(() -> readable(output), 60000, "timed out");
		File work = home.resolve("work").toFile();
		// The work folder must end up with exactly one file, renamed from names.csv but still
		// starting with names.
		TestServer.waitFor(() -> {
			String[] names = work.list();
			return names != null && names.length == 1 && !names[0].equals("names.csv") && names[0].startsWith("names");
		}, 60000, "timed out");
		assertFalse(home.resolve("hot/names.csv").toFile().exists());
	}

	/**
	 * Location overrides of ExampleProcessFlow's activities, keyed "label|location".
	 */
	private static ProcessflowSettings settings(String firstIn, String firstOut, String secondIn, String secondOut, String recoveredOut)
	{
		ProcessflowSettings settings = new ProcessflowSettings();
		settings.addLocation("FirstRun|Read", location(firstIn));
		settings.addLocation("FirstRun|Write", location(firstOut));
		settings.addLocation("SecondRun|Read", location(secondIn));
		settings.addLocation("SecondRun|Write", location(secondOut));
		// In the failing branch this turns missing.csv into names.csv, giving Recovery an input
		// that exists; in the other tests it changes nothing.
		settings.addLocation("Recovery|Read", location(firstIn.replace("missing", "names")));
		settings.addLocation("Recovery|Write", location(recoveredOut));
		return settings;
	}

	private static StreamLocation location(String relative)
	{
		StreamLocation location = new StreamLocation();
		location.setUrl(url(relative));
		return location;
	}

	private static boolean readable(File output)
	{
		try
		{
			// A missing file, a partial file or a read error all give false, so waitFor keeps
			// polling.
			return output.isFile() && UPPER.equals(FileUtils.readLines(output, StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static void task(File definitions, String name, String type, String runnable) throws Exception
	{
		// Each task gets a schedule interval of 1000 and wraps the runnable XML it is given.
		FileUtils.writeStringToFile(new File(definitions, "tasks/" + name + ".xml"), "<task name=\"" + name + "\" type=\"" + type
				+ "\"><schedule interval=\"1000\"/>" + runnable + "</task>", StandardCharsets.UTF_8);
	}

	private static String url(String relative)
	{
		// Returns a file URI string, the form the job locations use.
		return home.resolve(relative).toUri().toString();
	}

	private static String path(String relative)
	{
		// The path fields of the task XML take the path in TestServer.slashes form rather than as
		// a URI.
		return TestServer.slashes(home.resolve(relative));
	}
}
