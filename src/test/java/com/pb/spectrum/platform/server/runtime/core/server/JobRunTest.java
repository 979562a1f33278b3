/*
 * Every test shares one server, started once for the class with the example module, a definitions
 * folder from the test classpath, and mail settings aimed at an in-process GreenMail SMTP server.
 * Tests either submit ExampleJob through JobRuntimeManager with JobOptions, or start a rewritten
 * copy of ExampleJob.xml through ProductJobExecutor with stage URLs keyed "Read" and "Write". Each
 * then waits for the job and checks its state in the job history and the CSV it wrote, parsed by
 * read. Because home and the server are shared, each test uses its own file names, and a test that
 * changes a server setting restores it in finally.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.platform.server.config.file.FileJobConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.job.impl.JobRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobSubmitInfo;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Run a job: the job ExampleJob of the definitions folder (ExampleFileReader -> ExampleUpperCase ->
 * ExampleFileWriter of the example module) runs over files, with its state and record counts in the job history.
 */
class JobRunTest
{
	/**
	 * Static, so one directory serves as the server's home and holds every test's input and output
	 * files.
	 */
	@TempDir
	static Path home;

	private static GreenMail smtp;
	private static ConfigurableApplicationContext context;
	private static JobRuntimeManager jobs;
	private static JobTransactionProvider history;

	@BeforeAll
	static void startServerWithTheExampleModule() throws Exception
	{
		File definitions = new File(JobRunTest.class.getResource("/definitions").toURI());
		// GreenMail is given port 0, and the port it ends up using is read back after start for
		// the server's mail.smtp.port.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		context = TestServer.start(home, "server.definitions.dir=" + TestServer.slashes(definitions.toPath()),
				"mail.smtp.host=127.0.0.1", "mail.smtp.port=" + smtp.getSmtp().getPort());
		TestServer.deployExampleModule(context, home);
		jobs = context.getBean("jobRuntimeManager", JobRuntimeManager.class);
		history = context.getBean("jobTransactionProvider", JobTransactionProvider.class);
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		smtp.stop();
		// The context is still null if startup threw before it was assigned.
		if (context != null)
		{
			context.close();
		}
	}

	@Test
	void runsAJobOverFiles() throws Exception
	{
		File input = home.resolve("names.csv").toFile();
		// A header and three rows, so the history must count three succeeded records.
		FileUtils.writeStringToFile(input, "name,city\nada,london\ngrace,new york\nalan,wilmslow\n", StandardCharsets.UTF_8);
		File output = home.resolve("names-upper.csv").toFile();

		JobSubmitInfo info = jobs.submitJob("ExampleJob", options(input, output));
		assertNotNull(info.getJobId());
		assertTrue(info.getJobNum() > 0);
		JobStatus submitted = history.getJob(info.getJobId());
		assertEquals(info.getJobNum(), submitted.getNum());
		// The job runs asynchronously, so right after submission it may be in any of these three
		// states.
		assertTrue(List.of("ready", "running", "succeeded").contains(submitted.getStatus()), submitted.getStatus());

		assertTrue(jobs.waitForJob(info.getJobId(), 200, 30000), "job finished in time");
		JobStatus done = history.getJob(info.getJobId());
		// The job's comments serve as the failure message, so a failed run shows its reason.
		assertEquals("succeeded", done.getStatus(), String.valueOf(done.getComments()));
		assertEquals("ExampleJob", done.getName());
		assertEquals(3, done.getRecordsSucceeded());
		assertEquals(0, done.getRecordsFailed());
		assertNotNull(done.getStarted());
		assertNotNull(done.getFinished());

		List<Map<String, String>> rows = read(output);
		assertEquals(3, rows.size());
		assertEquals("ADA", rows.get(0).get("name"));
		// Only name is upper-cased; city passes through unchanged.
		assertEquals("london", rows.get(0).get("city"));
		assertEquals("GRACE", rows.get(1).get("name"));
		assertEquals("ALAN", rows.get(2).get("name"));
	}

	@Test
	void aJobWhoseInputIsMissingFails() throws Exception
	{
		File input = home.resolve("missing.csv").toFile();
		// The input file is never created, so the job must end failed with the file's name in its
		// comments.
		JobSubmitInfo info = jobs.submitJob("ExampleJob", options(input, home.resolve("never.csv").toFile()));

		assertTrue(jobs.waitForJob(info.getJobId(), 200, 30000), "job finished in time");
		JobStatus done = history.getJob(info.getJobId());
		assertEquals("failed", done.getStatus());
		assertTrue(String.valueOf(done.getComments()).contains("missing.csv"), String.valueOf(done.getComments()));
		assertNotNull(done.getFinished());
	}

	@Test
	void aRunningJobIsPausedResumedAndCancelled() throws Exception
	{
		// 300000 rows keep the job running long enough to pause it and cancel it while it runs.
		File input = bigInput();
		// Pause and resume are called on the implementation class rather than on the
		// JobRuntimeManager interface.
		JobRuntimeManagerImpl manager = (JobRuntimeManagerImpl) jobs;

		String paused = jobs.submitJob("ExampleJob", options(input, home.resolve("paused.csv").toFile())).getJobId();
		waitForStatus(paused, "running");
		manager.pauseJob(paused, "ExampleJob");
		assertEquals("paused", history.getJob(paused).getStatus());
		// Half a second later the state must still be paused, showing that the job does not resume
		// on its own.
		Thread.sleep(500);
		assertEquals("paused", history.getJob(paused).getStatus());
		manager.resumeJob(paused, "ExampleJob");
		assertTrue(jobs.waitForJob(paused, 200, 60000), "resumed job finished in time");
		assertEquals("succeeded", history.getJob(paused).getStatus());
		// After resuming, every input row is counted as succeeded, so none were lost while the job
		// was paused.
		assertEquals(BIG_ROWS, history.getJob(paused).getRecordsSucceeded());

		String cancelled = jobs.submitJob("ExampleJob", options(input, home.resolve("cancelled.csv").toFile())).getJobId();
		waitForStatus(cancelled, "running");
		jobs.cancelJob(cancelled, "ExampleJob", "Stopped by the test");
		assertTrue(jobs.waitForJob(cancelled, 200, 30000), "cancelled job finished in time");
		JobStatus done = history.getJob(cancelled);
		assertEquals("cancelled", done.getStatus());
		// The reason passed to cancelJob is kept in the job's comments.
		assertTrue(done.getComments().contains("Stopped by the test"), String.valueOf(done.getComments()));
	}

	@Test
	void aJobGivenAsXmlRunsAndMailsItsCompletion() throws Exception
	{
		File input = home.resolve("xml-names.csv").toFile();
		FileUtils.writeStringToFile(input, "name,born,due\nkatherine,14/07/2023,07-15-2023\ndorothy,01/02/2024,12-31-2024\n", StandardCharsets.UTF_8);
		File output = home.resolve("xml-names-upper.csv").toFile();
		// channel field transformers: a date to a string before a string to a date keeps each one's pattern; a rename
		String xml = new String(Files.readAllBytes(new File(JobRunTest.class.getResource("/definitions/dataflows/ExampleJob.xml").toURI()).toPath()), StandardCharsets.UTF_8)
				.replace("<channel id=\"read-upper\"/></outputPort>", "<channel id=\"read-upper\">" + converter("born", "string", "date", "dd/MM/yyyy")
						+ converter("born", "date", "string", "yyyy.MM.dd") + converter("due", "string", "date", "MM-dd-yyyy") + "</channel></outputPort>")
				.replace("<channel id=\"upper-write\"/></outputPort>", "<channel id=\"upper-write\"><fieldTransformer name=\"columnMapping\"><settings><![CDATA[<settings>"
						+ "<columnMappings><columnMapping><originalName>name</originalName><newName>fullName</newName></columnMapping></columnMappings>"
						+ "</settings>]]></settings></fieldTransformer></channel></outputPort>")
				.replace("</dataflow>", "<notifications><notification>"
						+ "<eventType name=\"JobCompleted\"><filter>status == 'succeeded'</filter></eventType>"
						+ "<destination>ops@localhost</destination>"
						+ "<subject>Job $jobName $status</subject><message>Records succeeded: $recordsSucceeded</message>"
						+ "</notification></notifications></dataflow>");
		ProductJobExecutor executor = context.getBean("productJobExecutor", ProductJobExecutor.class);

		// The job is started from XML text, with each stage label mapped to its file URL. Traced
		// through the transformers, "14/07/2023" parses with dd/MM/yyyy and formats with
		// yyyy.MM.dd to "2023.07.14"; "07-15-2023" parses with MM-dd-yyyy and is written as
		// "2023-07-15"; name is upper-cased, then renamed to fullName on the way to the writer.
		String jobId = executor.startJob("XmlJob", xml, null,
				Map.of("Read", input.toURI().toString(), "Write", output.toURI().toString()), null);
		assertTrue(jobs.waitForJob(jobId, 200, 30000), "job finished in time");
		assertEquals("succeeded", executor.getExecutionState(jobId).getStatus());
		assertEquals(List.of(Map.of("fullName", "KATHERINE", "born", "2023.07.14", "due", "2023-07-15"),
				Map.of("fullName", "DOROTHY", "born", "2024.02.01", "due", "2024-12-31")), read(output));

		// The notification filter matches status 'succeeded', so one mail is awaited, with
		// $jobName, $status and $recordsSucceeded filled in as XmlJob, succeeded and 2.
		assertTrue(smtp.waitForIncomingEmail(10000, 1), "notification mail received");
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("ops@localhost", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Job XmlJob succeeded", mail.getSubject());
		assertTrue(GreenMailUtil.getBody(mail).contains("Records succeeded: 2"), GreenMailUtil.getBody(mail));
	}

	@Test
	void aJobFailsOnlyOnceItsMalformedRecordsExceedTheMaximum() throws Exception
	{
		// the reader's malformed port takes a line with a value too many
		String xml = new String(Files.readAllBytes(new File(JobRunTest.class.getResource("/definitions/dataflows/ExampleJob.xml").toURI()).toPath()), StandardCharsets.UTF_8)
				.replace("<channel id=\"read-upper\"/></outputPort>", "<channel id=\"read-upper\"/></outputPort><outputPort portName=\"malformed\"/>");
		ProductJobExecutor executor = context.getBean("productJobExecutor", ProductJobExecutor.class);
		FileJobConfigurationProvider settings = context.getBean("jobConfigurationProvider", FileJobConfigurationProvider.class);
		// The server's job configuration allows at most one malformed record; it is set back to 0
		// in finally because the server is shared.
		settings.setMaximumMalformedRecords(1);
		try
		{
			// The first file has one line with a value too many and the second has two, so one
			// record equals the maximum and two exceed it: succeeded, then failed.
			String[] inputs = { "name,city\nada,london\ngrace,new york,usa\n", "name,city\nada,london,uk\ngrace,new york,usa\n" };
			List<String> states = new ArrayList<>();
			for (int i = 0; i < inputs.length; i++)
			{
				File input = home.resolve("malformed" + i + ".csv").toFile();
				FileUtils.writeStringToFile(input, inputs[i], StandardCharsets.UTF_8);
				String jobId = executor.startJob("MalformedJob", xml, null, Map.of("Read", input.toURI().toString(),
						"Write", home.resolve("malformed" + i + "-upper.csv").toUri().toString()), null);
				assertTrue(jobs.waitForJob(jobId, 200, 30000), "job finished in time");
				states.add(executor.getExecutionState(jobId).getStatus());
			}
			assertEquals(List.of("succeeded", "failed"), states);
		}
		finally
		{
			settings.setMaximumMalformedRecords(0);
		}
	}

	/**
	 * Builds, as channel XML, a converter field transformer that changes a field from one type to
	 * another using the pattern.
	 */
	private static String converter(String field, String from, String to, String pattern)
	{
		return "<fieldTransformer name=\"converter\"><settings><![CDATA[<settings><fieldName>" + field + "</fieldName><fromType>" + from
				+ "</fromType><toType>" + to + "</toType><pattern>" + pattern + "</pattern></settings>]]></settings></fieldTransformer>";
	}

	/**
	 * The number of rows in the big input, which is also the succeeded count expected of the
	 * resumed job.
	 */
	private static final int BIG_ROWS = 300000;

	private static File bigInput() throws Exception
	{
		File input = home.resolve("big.csv").toFile();
		StringBuilder text = new StringBuilder("name,city\n");
		for (int i = 0; i < BIG_ROWS; i++)
		{
			// Rows run from name0,city0 to name299999,city299999.
			text.append("name").append(i).append(",city").append(i).append('\n');
		}
		FileUtils.writeStringToFile(input, text.toString(), StandardCharsets.UTF_8);
		return input;
	}

	private static void waitForStatus(String jobId, String status) throws Exception
	{
		// Polls the job history until the job reaches the given state, failing with "job <state>"
		// otherwise.
		TestServer.waitFor(() -> status.equals(history.getJob(jobId).getStatus()), 30000, 5, "job " + status);
	}

	/**
	 * Locations are keyed "Read" and "Write", the same keys the XML-started jobs map to URLs.
	 */
	private static JobOptions options(File input, File output)
	{
		JobOptions options = new JobOptions();
		options.addLocation("Read", location(input));
		options.addLocation("Write", location(output));
		return options;
	}

	/**
	 * Only the URL is set, as the file's URI string.
	 */
	private static StreamLocation location(File file)
	{
		StreamLocation location = new StreamLocation();
		location.setUrl(file.toURI().toString());
		return location;
	}

	/**
	 * Parses a plain comma CSV: the first line's fields become the keys of each following line's
	 * map. Splitting with -1 keeps empty trailing values, so each name gets a value unless a line
	 * is short, and a short line throws on the missing index.
	 */
	private static List<Map<String, String>> read(File file) throws Exception
	{
		List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
		String[] names = lines.get(0).split(",", -1);
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size()))
		{
			String[] values = line.split(",", -1);
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < names.length; i++)
			{
				row.put(names[i], values[i]);
			}
			rows.add(row);
		}
		return rows;
	}
}
