/*
 * Builds small dataflow XML strings in code, parses them with the file configuration provider and
 * runs them in-process over DataMap rows, checking output values in order. UPPER, the innermost
 * subflow body, is reused through text replacement to make an outer caller flow. flowThrough wraps
 * any stage and its child definition in a one-stage service flow, run turns "group:name" strings
 * into rows and runs the flow, and field picks one column. A third test runs a single stage from
 * an iterator that blocks after one row, to see its runner marked blocked and its stack dump
 * written under logs. The server and its beans are static and started once for all tests.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.file.FileDataflowConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.DataflowImpl;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.StageRunner;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.DataflowRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Nested (iterated) and embedded flows, on the example module's stages nesteddataflowiterator and embeddedflow; and
 * the woven HangingDataflowAspect the hang check relies on (the check itself runs every 30 s and watches for 25 s) and
 * its dump in the logs folder.
 */
class NestedFlowTest
{
	/** upper-cases the field name: the innermost flow */
	private static final String UPPER = " <inputs><input stageId=\"cin\" label=\"input\"><outputPort portName=\"output\"><channel id=\"c1\"/></outputPort></input></inputs>\n"
			+ " <stages><stage stageId=\"cupper\" stageName=\"ExampleUpperCase\" label=\"ChildUpper\"><settings>name</settings>\n"
			+ "  <inputPorts><inputPort portName=\"input\"><channel id=\"c1\"/></inputPort></inputPorts>\n"
			+ "  <outputPorts><outputPort portName=\"output\"><channel id=\"c2\"/></outputPort></outputPorts></stage></stages>\n"
			+ " <outputs><output stageId=\"cout\" label=\"output\"><inputPort portName=\"input\"><channel id=\"c2\"/></inputPort></output></outputs>\n";

	/**
	 * All tests share this home, so the final count of dump files in logs assumes that only the
	 * blocking test dumps.
	 */
	@TempDir
	static Path home;

	private static ConfigurableApplicationContext context;
	private static DataflowRuntimeManagerImpl dataflows;
	private static DataMapFactory maps;

	@BeforeAll
	static void startServerWithTheExampleModule() throws Exception
	{
		context = TestServer.start(home);
		TestServer.deployExampleModule(context, home);
		dataflows = context.getBean("dataflowRuntimeManager", DataflowRuntimeManagerImpl.class);
		maps = context.getBean("dataMapFactory", DataMapFactory.class);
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
	void aNestedIterationRunsOncePerGroup() throws Exception
	{
		// the iterated flow calls its own child once per row: its count of calls starts again at each run
		String iterated = "<childDataflow name=\"PerGroup\" type=\"Subflow\">\n" + UPPER
				.replace("stageName=\"ExampleUpperCase\" label=\"ChildUpper\"><settings>name</settings>",
						"stageName=\"ExampleChildCaller\" label=\"Caller\"><settings></settings>")
				.replace("</stage></stages>", "<childDataflow name=\"Upper\" type=\"Subflow\">" + UPPER + "</childDataflow></stage></stages>")
				+ "</childDataflow>";
		// The flow iterates on port input, grouping by field group with case ignored.
		String iterator = "<nestedDataflowIteratorSettings><iterationPortId>input</iterationPortId>"
				+ "<iterationFields><field name=\"group\"/></iterationFields><casingIgnored>true</casingIgnored></nestedDataflowIteratorSettings>";
		DataflowVersionDefinition flow = parse(flowThrough("nesteddataflowiterator", iterator, iterated));
		List<DataMap> output = run(flow, "a:ada", "A:alan", "b:grace", "c:mary", "c:dorothy");
		assertEquals(List.of("ADA", "ALAN", "GRACE", "MARY", "DOROTHY"), field(output, "name"));
		// The call counter restarts for each group: a and A give 1, 2; b gives 1; c gives 1, 2.
		assertEquals(List.of("1", "2", "1", "1", "2"), field(output, "call"), "a and A are one group");
	}

	@Test
	void anEmbeddedFlowGivesItsRows() throws Exception
	{
		// The embedded flow takes no settings, so an empty string fills the CDATA.
		DataflowVersionDefinition flow = parse(flowThrough("embeddedflow", "",
				"<childDataflow name=\"Embedded\" type=\"Subflow\">\n" + UPPER + "</childDataflow>"));
		assertEquals(List.of("KATHERINE", "DOROTHY"), field(run(flow, "x:katherine", "x:dorothy"), "name"));
	}

	@Test
	void aStageWaitingOnItsChannelIsMarkedBlocked() throws Exception
	{
		CountDownLatch release = new CountDownLatch(1);
		DataMap first = maps.create();
		first.put("name", "ada");
		// one row, then the source waits: the stage waits on its channel
		Iterable<DataMap> input = () -> new Iterator<DataMap>()
		{
			private boolean given;

			@Override
			public boolean hasNext()
			{
				if (given)
				{
					try
					{
						release.await();
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
					}
					return false;
				}
				return true;
			}

			@Override
			public DataMap next()
			{
				given = true;
				return first;
			}
		};
		List<DataMap> output = new ArrayList<>();
		// the stage alone, as previews and service pools build it
		DataflowProcess process = dataflows.createDataflowProcess("ExampleUpperCase", List.of(input), List.of(output), "name", null);
		// postBuild comes before run, the same order that run(...) below uses.
		process.postBuild();
		// The run goes on its own thread because it cannot end until the latch is released.
		Thread running = new Thread(() -> process.run(RunMode.REALTIME, null));
		running.start();
		StageRunner stage = process.getDataflow().getStages().iterator().next();
		long end = System.currentTimeMillis() + 5000;
		// Polls every 50 ms for up to 5 s until the stage is running and blocked.
		while (!(stage.isRunning() && stage.isBlocked()) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		// The flag is read before the release, because once released the stage no longer waits.
		boolean blocked = stage.isBlocked();
		// the stacks the hang check dumps go to the logs folder
		((DataflowImpl) process.getDataflow()).dumpStageStacks();
		// Releasing makes hasNext answer false, which ends the flow; join waits up to 10 s for it.
		release.countDown();
		running.join(10000);
		assertTrue(blocked, "stage marked blocked while it waits on its channel");
		assertEquals(List.of("ADA"), field(output, "name"));
		// Exactly one file whose name starts with df_ExampleUpperCase is expected in logs.
		assertEquals(1, home.resolve("logs").toFile().list((folder, name) -> name.startsWith("df_ExampleUpperCase")).length);
	}

	private static String flowThrough(String stageName, String settings, String child)
	{
		// The channels in-stage and stage-out link the input, the stage and the output. The
		// settings sit in CDATA so that XML inside them is not read as flow XML, and the child
		// goes inside the stage after its ports.
		return "<dataflow name=\"Uses" + stageName + "\" type=\"Service\">\n"
				+ " <inputs><input stageId=\"in\" label=\"input\"><outputPort portName=\"output\"><channel id=\"in-stage\"/></outputPort></input></inputs>\n"
				+ " <stages><stage stageId=\"stage\" stageName=\"" + stageName + "\" label=\"Stage\"><settings><![CDATA[" + settings + "]]></settings>\n"
				+ "  <inputPorts><inputPort portName=\"input\"><channel id=\"in-stage\"/></inputPort></inputPorts>\n"
				+ "  <outputPorts><outputPort portName=\"output\"><channel id=\"stage-out\"/></outputPort></outputPorts>" + child + "</stage></stages>\n"
				+ " <outputs><output stageId=\"out\" label=\"output\"><inputPort portName=\"input\"><channel id=\"stage-out\"/></inputPort></output></outputs>\n"
				+ "</dataflow>\n";
	}

	private static DataflowVersionDefinition parse(String xml) throws Exception
	{
		return context.getBean("dataflowConfigurationProvider", FileDataflowConfigurationProvider.class)
				.parseDataflowXML(xml.getBytes(StandardCharsets.UTF_8));
	}

	/** runs the flow over rows given as "group:name" */
	private static List<DataMap> run(DataflowVersionDefinition flow, String... rows) throws Exception
	{
		List<DataMap> input = new ArrayList<>();
		for (String row : rows)
		{
			DataMap map = maps.create();
			// Splits at the first colon, so "a:b:c" gives group a and name b:c; a row without a
			// colon makes substring(0, -1) throw.
			map.put("group", row.substring(0, row.indexOf(':')));
			map.put("name", row.substring(row.indexOf(':') + 1));
			input.add(map);
		}
		List<DataMap> output = new ArrayList<>();
		DataflowProcess process = dataflows.createDataflowProcess(flow, input, output);
		process.postBuild();
		// The output list is returned right after run, and the tests assert on it, so run must
		// finish the flow before it returns.
		process.run(RunMode.REALTIME, null);
		return output;
	}

	private static List<Object> field(List<DataMap> rows, String name)
	{
		List<Object> values = new ArrayList<>();
		for (DataMap row : rows)
		{
			values.add(row.get(name));
		}
		return values;
	}
}
