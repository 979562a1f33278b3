/*
 * The class starts one server with the example module and keeps the text of ExampleJob.xml for the
 * job tests to rewrite. Two tests drive the context's rowSorterFactory directly with small
 * in-memory limits, so adding the rows must leave tmpsorter files under home/tmp before sort is
 * called. The other two run XML jobs through runJob, which maps "Read" and "Write" to files and
 * returns the lines written. The micro-flow test swaps strategy and serializer beans with use, and
 * restores the defaults and logging in finally because later tests share the server.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.sort.NullPrecedenceType;
import com.g1.dcg.stage.sort.RowSorter;
import com.g1.dcg.stage.sort.RowSorterFactory;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.TrimType;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.SettingsMicroFlowConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.MicroFlowDistributor;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowProcessBuilderImpl;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.executor.impl.MicroFlowRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.InputStreamDataMapInputFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.OutputStreamDataMapOutputFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.SerializerFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.strategy.MicroflowStrategy;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.sort.ObjectDataMapSerializer;
import com.pb.spectrum.platform.server.runtime.core.sort.SortIndex;
import com.pb.spectrum.platform.server.runtime.core.sort.SortIndexRowSorter;
import com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl.DistributedSortHttpEndpoints;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Sorting and micro-batches: an external sort through temp files, a job whose stage is distributed over Hazelcast
 * and the micro-batch runners, and a job with the distributed sort stage (its sorter calls the loopback endpoints).
 */
class SortAndMicroFlowTest
{
	@TempDir
	static Path home;

	private static ConfigurableApplicationContext context;
	private static ProductJobExecutor executor;
	private static JobRuntimeManager jobs;
	/**
	 * The text of ExampleJob.xml, read once; tests rewrite copies of it with replace.
	 */
	private static String exampleJob;

	@BeforeAll
	static void startServerWithTheExampleModule() throws Exception
	{
		context = TestServer.start(home);
		TestServer.deployExampleModule(context, home);
		executor = context.getBean("productJobExecutor", ProductJobExecutor.class);
		jobs = context.getBean("jobRuntimeManager", JobRuntimeManager.class);
		exampleJob = new String(Files.readAllBytes(new File(SortAndMicroFlowTest.class.getResource("/definitions/dataflows/ExampleJob.xml").toURI()).toPath()),
				StandardCharsets.UTF_8);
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
	void anExternalSortSpillsToTempFilesAndPlacesNullsAsItsColumnSays() throws Exception
	{
		RowSorterFactory factory = context.getBean("rowSorterFactory", RowSorterFactory.class);
		DataMapFactory dataMaps = context.getBean("dataMapFactory", DataMapFactory.class);
		SortColumn number = new SortColumn("n", 1, 1, TrimType.NONE);
		// Nulls in n sort as largest, so rows with no number come last.
		number.setNullPrecedence(NullPrecedenceType.LARGEST);
		SortColumn name = new SortColumn("name", -1, 0, TrimType.NONE);
		name.setNullPrecedence(NullPrecedenceType.SMALLEST);
		// 10 rows in memory, 2 temp files a side: 57 rows make several runs a file, merged at the end
		RowSorter sorter = factory.create(new ArrayList<>(Arrays.asList(number, name)), 10, 4, false);
		List<Integer> numbers = new ArrayList<>();
		for (int i = 0; i < 50; i++)
		{
			// 37 and 50 share no factor, so i*37 % 50 runs through 0..49 once each, and the values
			// are -10..39 with no repeats; i = 7 and i = 32 become null instead. For example, i =
			// 0 gives -10, i = 1 gives 27, and only i = 49 gives 3, which is named "row3".
			numbers.add(i % 25 == 7 ? null : (i * 37) % 50 - 10);
		}
		// A fixed seed keeps the input order, and so the spill runs, the same on every run.
		Collections.shuffle(numbers, new java.util.Random(13));
		for (Integer n : numbers)
		{
			Map<String, Object> row = new HashMap<>();
			row.put("n", n);
			row.put("name", "row" + n);
			sorter.add(dataMaps.create(row));
		}
		// Seven more rows share n = 3, three of them with a null name, making 57 rows in all.
		for (String nameValue : new String[] { null, "b", "a", null, "c", null, "z" })
		{
			Map<String, Object> row = new HashMap<>();
			row.put("n", 3);
			row.put("name", nameValue);
			sorter.add(dataMaps.create(row));
		}
		// Checked before sort, so the spill must happen while rows are being added.
		File[] spilled = home.resolve("tmp").toFile().listFiles((dir, file) -> file.startsWith("tmpsorter"));
		assertTrue(spilled != null && spilled.length > 0, "rows spilled to temp files");
		sorter.sort();

		List<Object> sortedNumbers = new ArrayList<>();
		List<Object> namesOfThree = new ArrayList<>();
		for (Iterator<?> rows = sorter.getRowIterator(); rows.hasNext();)
		{
			DataMap row = (DataMap) rows.next();
			sortedNumbers.add(row.get("n"));
			// Skips the first loop's "row3", so only the seven added rows are collected, in output
			// order.
			if (Integer.valueOf(3).equals(row.get("n")) && !"row3".equals(row.get("name")))
			{
				namesOfThree.add(row.get("name"));
			}
		}
		assertEquals(57, sortedNumbers.size());
		List<Object> expected = new ArrayList<>();
		numbers.stream().filter(n -> n != null).sorted().forEach(expected::add);
		for (int i = 0; i < 7; i++)
		{
			// Inserts seven more 3s beside the existing one, giving eight 3s in a row; the two
			// nulls then go last, for 48 + 7 + 2 = 57.
			expected.add(expected.indexOf(3) + 1, 3);
		}
		expected.add(null);
		expected.add(null);
		assertEquals(expected, sortedNumbers);
		// descending names, nulls smallest: last
		assertEquals(Arrays.asList("z", "c", "b", "a", null, null, null), namesOfThree);
	}

	@Test
	void aSorterFedKeysAndBytesAsTheDistributedSorterDoesSpillsToTempFilesToo() throws Exception
	{
		RowSorterFactory factory = context.getBean("rowSorterFactory", RowSorterFactory.class);
		DataMapFactory dataMaps = context.getBean("dataMapFactory", DataMapFactory.class);
		// Serializes rows to bytes and back, as the payload of the keys-and-bytes sorter.
		ObjectDataMapSerializer serializer = new ObjectDataMapSerializer(dataMaps);
		SortColumn[] byNumber = { new SortColumn("n", 1, 1, TrimType.NONE) };
		File tmp = home.resolve("tmp").toFile();
		// The listing is taken first, so only tmpsorter files this sorter creates count as spills
		// and, later, as leftovers.
		List<String> before = Arrays.asList(tmp.list());
		// The cast gives access to the add that takes keys and bytes separately.
		SortIndexRowSorter sorter = (SortIndexRowSorter) factory.create(Arrays.asList(byNumber), 10, 4, false);
		List<Integer> numbers = new ArrayList<>();
		for (int i = 0; i < 57; i++)
		{
			numbers.add(i);
		}
		Collections.shuffle(numbers, new java.util.Random(5));
		for (Integer n : numbers)
		{
			DataMap row = dataMaps.create(Map.of("n", n));
			// Keys come from the n column alone; the row itself travels only as serialized bytes,
			// read back below to check the order.
			sorter.add(SortIndex.getKeys(row, byNumber), serializer.serialize(row));
		}
		assertTrue(Arrays.stream(tmp.list()).anyMatch(file -> file.startsWith("tmpsorter") && !before.contains(file)), "rows spilled to temp files");
		sorter.sort();

		List<Object> sorted = new ArrayList<>();
		for (Iterator<SortIndex> rows = sorter.getSortIndexIterator(); rows.hasNext();)
		{
			sorted.add(serializer.deserialize(rows.next().getData()).get("n"));
		}
		Collections.sort(numbers);
		assertEquals(numbers, sorted);
		// Once the iterator is exhausted, every file the sorter created must have been deleted.
		assertTrue(Arrays.stream(tmp.list()).allMatch(before::contains), "temp files removed once every row is read");
	}

	@Test
	void aDistributedStageGivesTheRowsOfTheSameJobWithoutDistribution() throws Exception
	{
		File input = home.resolve("names.csv").toFile();
		StringBuilder text = new StringBuilder("name,city\n");
		for (int i = 0; i < 23; i++)
		{
			text.append("name").append(i).append(",city").append(i).append('\n');
		}
		FileUtils.writeStringToFile(input, text.toString(), StandardCharsets.UTF_8);
		// 23 rows run without distribution give the reference output: a header plus 23 lines.
		List<String> plain = runJob(exampleJob, input, "plain.csv");
		assertEquals(24, plain.size());
		// The first data row, with the name upper-cased and the city unchanged.
		assertEquals("NAME0,city0", plain.get(1));

		// The UpperCase stage is marked distributed, with batches of 4 over 2 instances; 23 rows
		// make five full batches and one of 3.
		String distributed = exampleJob.replace("label=\"UpperCase\"", "label=\"UpperCase\" distributed=\"true\" batchSize=\"4\" numInstances=\"2\"");
		// Each pair names a strategy bean and a serializer bean to run the distributed job with.
		String[][] runs = { { "microflowFileStrategy", "kryoSerializerFactory" }, { "microflowFileStrategy", "javaSerializerFactory" },
				{ "microflowMemoryStrategy", "kryoSerializerFactory" }, { "microflowFileStrategy", "fstSerializerFactory" } };
		SettingsMicroFlowConfigurationProvider configuration = context.getBean("microFlowConfigurationProvider", SettingsMicroFlowConfigurationProvider.class);
		configuration.setDetailLoggingEnabled(true);
		try
		{
			for (String[] run : runs)
			{
				if (run[1].startsWith("fst"))
				{
					// FST reflects into the JDK's classes: on JDK 17 only with the add-opens README gives the JVM
					assumeTrue(Object.class.getModule().isOpen("java.io", SortAndMicroFlowTest.class.getModule()),
							"FST needs the JVM's --add-opens (README)");
				}
				use(run[0], run[1]);
				List<String> rows = runJob(distributed, input, run[0] + "-" + run[1] + ".csv");
				// The header must match; the rows are compared sorted because distribution can
				// change their order.
				assertEquals(plain.get(0), rows.get(0), Arrays.toString(run));
				assertEquals(sorted(plain), sorted(rows), Arrays.toString(run));
				// The batch folder under home/tmp must be empty or absent after each run.
				String[] left = home.resolve("tmp/microflow").toFile().list();
				assertEquals(0, left == null ? 0 : left.length, "batch files cleaned up");

				// the detail log: each batch of 4 under the index its rows were written with
				List<String> batches = FileUtils.readLines(home.resolve("logs/microflow_Job-" + run[0] + "-" + run[1] + ".csv_UpperCase-distributor.csv").toFile(),
						StandardCharsets.UTF_8);
				// A header line plus one line for each of the six batches.
				assertEquals(7, batches.size(), Arrays.toString(run));
				for (String batch : batches.subList(1, batches.size()))
				{
					String[] columns = batch.split(",");
					// The third column equals four times the first: batch 2, for example, gives 8.
					assertEquals(Long.parseLong(columns[0]) * 4, Long.parseLong(columns[2]), batch);
				}
			}
		}
		finally
		{
			// Logging is switched off and the default strategy and serializer beans are restored,
			// so later tests on the shared server run as configured.
			configuration.setDetailLoggingEnabled(false);
			use("microflowStrategy", "microflowSerializerFactory");
		}
	}

	@Test
	void theDistributedSortStageSortsItsInput() throws Exception
	{
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 60; i++)
		{
			// Two-digit numbers make text order match numeric order: name05 sorts before name10.
			expected.add(String.format("name%02d,city%d", i, i));
		}
		List<String> unsorted = new ArrayList<>(expected);
		Collections.shuffle(unsorted, new java.util.Random(7));
		// The header goes first in both lists, outside the shuffle.
		unsorted.add(0, "name,city");
		expected.add(0, "name,city");
		File input = home.resolve("unsorted.csv").toFile();
		FileUtils.writeLines(input, "UTF-8", unsorted);
		// runJob supplies the files for the stages labelled Read and Write; the sort stage takes
		// its column, name, from its options.
		String sortJob = "<dataflow name=\"SortJob\" type=\"Job\"><stages>"
				+ "<stage stageId=\"read\" stageName=\"ExampleFileReader\" label=\"Read\"><settings><![CDATA[<settings><url>file:/none</url></settings>]]></settings>"
				+ "<outputPorts><outputPort portName=\"output\"><channel id=\"read-sort\"/></outputPort></outputPorts></stage>"
				+ "<stage stageId=\"sort\" stageName=\"distributedSortStage\" label=\"Sort\">"
				+ "<options><entry><key>SortColumnName</key><value>name</value></entry></options>"
				+ "<inputPorts><inputPort portName=\"input\"><channel id=\"read-sort\"/></inputPort></inputPorts>"
				+ "<outputPorts><outputPort portName=\"output\"><channel id=\"sort-write\"/></outputPort></outputPorts></stage>"
				+ "<stage stageId=\"write\" stageName=\"ExampleFileWriter\" label=\"Write\"><settings><![CDATA[<settings><url>file:/none</url></settings>]]></settings>"
				+ "<inputPorts><inputPort portName=\"input\"><channel id=\"sort-write\"/></inputPort></inputPorts></stage>"
				+ "</stages></dataflow>";

		List<String> rows = runJob(sortJob, input, "sorted.csv");
		// The sorted output must equal the header plus all 60 lines in order.
		assertEquals(expected, rows);

		// the sorter's input endpoint, with a valid token, on a sort that does not exist
		int port = context.getBean("distributedSortEndpoints", DistributedSortHttpEndpoints.class).getPort();
		HttpURLConnection unknown = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/managers/PlatformRuntime/distributedsort/input/no-such-sort").openConnection();
		// A valid system token gets past authorization, so the 500 comes from the unknown sort id.
		unknown.setRequestProperty("Authorization", "Bearer " + context.getBean("securityHelper", SecurityHelper.class).getSystemToken());
		assertEquals(500, unknown.getResponseCode());
	}

	/**
	 * Starts the XML as a job named "Job-" plus the output name, which also appears in the
	 * micro-flow detail log's file name. It waits for the job, requires success and returns the
	 * output's lines.
	 */
	private static List<String> runJob(String xml, File input, String outputName) throws Exception
	{
		File output = home.resolve(outputName).toFile();
		String jobId = executor.startJob("Job-" + outputName, xml, null,
				Map.of("Read", input.toURI().toString(), "Write", output.toURI().toString()), null);
		assertTrue(jobs.waitForJob(jobId, 100, 30000), "job finished in time");
		assertEquals("succeeded", executor.getExecutionState(jobId).getStatus(), outputName);
		return FileUtils.readLines(output, StandardCharsets.UTF_8);
	}

	/**
	 * Points the distributor, the runners and the payload streams at one of the context's strategies and
	 * serializers (the settings choose one of each at start).
	 */
	private static void use(String strategyBean, String serializerBean)
	{
		// The distributor, the runtime manager and the process builder all get the same strategy,
		// and the input and output factories share one serializer, so batches are read back in the
		// format they were written in.
		MicroflowStrategy strategy = context.getBean(strategyBean, MicroflowStrategy.class);
		context.getBean("Stage.microFlowDistributor", MicroFlowDistributor.class).setMicroflowStrategy(strategy);
		context.getBean("microFlowRuntimeManager", MicroFlowRuntimeManagerImpl.class).setMicroflowStrategy(strategy);
		context.getBean("microFlowProcessBuilder", MicroFlowProcessBuilderImpl.class).setMicroflowStrategy(strategy);
		SerializerFactory serializer = context.getBean(serializerBean, SerializerFactory.class);
		context.getBean("microflowInputFactory", InputStreamDataMapInputFactory.class).setSerializerFactory(serializer);
		context.getBean("microflowOutputFactory", OutputStreamDataMapOutputFactory.class).setSerializerFactory(serializer);
	}

	/**
	 * Sorts a copy, so the caller's list keeps its order.
	 */
	private static List<String> sorted(List<String> lines)
	{
		List<String> copy = new ArrayList<>(lines);
		Collections.sort(copy);
		return copy;
	}
}
