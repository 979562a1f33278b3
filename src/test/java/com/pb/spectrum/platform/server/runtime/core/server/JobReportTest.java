/*
 * Runs a job that produces a PDF report, then checks the report and the cleanup that follows it.
 * The example job definition is copied and edited as text into ExampleReportJob. A Reporting data
 * source on Derby is defined, and the server starts with report.datasource naming it. After Derby
 * and the example module are deployed, the job runs over a two-row CSV. The test then checks that
 * the history holds one report whose PDF names the job and both upper-cased names, and that the
 * reporting table is empty.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.pb.spectrum.platform.server.runtime.core.datasource.jdbc.driver.JdbcDriverRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.report.ReportRuntimeManager;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;
import com.pb.spectrum.platform.server.transaction.api.job.JobReport;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.report.ReportRegistration;
import com.pb.spectrum.platform.server.transaction.memory.InMemoryJobTransactionProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A job with a report: ExampleReportJob (ExampleJob whose ExampleUpperCase stage fills the tablespace "names")
 * names the example module's report ExampleNamesReport; the stage stores the upper-cased names in the module's
 * reporting table (Derby, the connection Reporting), the PDF generated from them is in the job's history, and the
 * job's rows are removed from the table afterwards.
 */
class JobReportTest
{
	/**
	 * Version in the Derby jar names that deployDerby looks for on the class path.
	 */
	private static final String DERBY_VERSION = "10.16.1.1";

	@TempDir
	Path home;

	@Test
	void aJobWithAReportProducesTheReport() throws Exception
	{
		System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
		// The definitions are copied into the home, so the edits below change only this test's
		// copy, and they are made before the server reads it.
		File definitions = TestServer.copyDefinitions(home);
		// Each replace needs the exact text in ExampleJob.xml; if the text is not found, replace
		// leaves the string unchanged and the job has no report. The tablespace id names ties the
		// UpperCase stage to the report.
		String job = FileUtils.readFileToString(new File(definitions, "dataflows/ExampleJob.xml"), StandardCharsets.UTF_8)
				.replace("name=\"ExampleJob\"", "name=\"ExampleReportJob\"")
				.replace("label=\"UpperCase\"", "label=\"UpperCase\" tablespaceId=\"names\"")
				.replace("</dataflow>", "<reports><report reportId=\"names\" reportTemplateName=\"ExampleNamesReport\""
						+ " label=\"Names\" outputFormat=\"pdf\" tablespaceId=\"names\"/></reports></dataflow>");
		FileUtils.writeStringToFile(new File(definitions, "dataflows/ExampleReportJob.xml"), job, StandardCharsets.UTF_8);
		// Reporting runs on Derby with create=true, so the reports database is made on its first
		// connection.
		FileUtils.writeStringToFile(new File(definitions, "datasources/Reporting.xml"),
				"<dataSourceConnection><name>Reporting</name><driverName>Derby</driverName><options><entry>"
						+ "<key>database</key><value>" + TestServer.slashes(home.resolve("reports")) + ";create=true</value></entry>"
						+ "</options></dataSourceConnection>", StandardCharsets.UTF_8);
		// server.definitions.dir points the server at the edited copy, and report.datasource makes
		// Reporting the reporting database.
		ConfigurableApplicationContext context = TestServer.start(home,
				"server.definitions.dir=" + TestServer.slashes(definitions.toPath()), "report.datasource=Reporting");
		try
		{
			deployDerby(home.resolve("deploy").toFile());
			TestServer.deployExampleModule(context, home);
			JdbcDriverRuntimeManager drivers = context.getBean("jdbcDriverRuntimeManager", JdbcDriverRuntimeManager.class);
			// Only Derby's presence is polled here; deployExampleModule has already returned.
			TestServer.waitFor(() -> drivers.isExisting("Derby"), 30000, "example module and Derby driver deployed");

			File input = home.resolve("names.csv").toFile();
			// Two data rows, so the report should read Names: 2.
			FileUtils.writeStringToFile(input, "name,city\nada,london\ngrace,new york\n", StandardCharsets.UTF_8);
			JobOptions options = new JobOptions();
			// Read and Write are the keys the job's stages look up for their files; both are given
			// as file URIs.
			options.addLocation("Read", location(input));
			options.addLocation("Write", location(home.resolve("names-upper.csv").toFile()));
			JobRuntimeManager jobs = context.getBean("jobRuntimeManager", JobRuntimeManager.class);
			String jobId = jobs.submitJob("ExampleReportJob", options).getJobId();
			// On failure the assertion message reports that the job did not finish within the
			// wait.
			assertTrue(jobs.waitForJob(jobId, 200, 60000), "job finished in time");

			InMemoryJobTransactionProvider history = context.getBean("jobTransactionProvider", InMemoryJobTransactionProvider.class);
			JobStatus done = history.getJob(jobId);
			// The job's comments appear in the failure message, so a failed run shows its cause.
			assertEquals("succeeded", done.getStatus(), String.valueOf(done.getComments()));
			List<JobReport> reports = history.getJobReports(jobId);
			assertEquals(1, reports.size());
			ReportRegistration report = reports.get(0).getReportRegistration();
			assertEquals("Names", report.getName());
			assertEquals("pdf", report.getOutputFormat());
			assertEquals("UpperCase", report.getSourceStage());
			// The report stores the job number as text, so it is compared with the number from the
			// history turned into a string.
			assertEquals(String.valueOf(done.getNum()), report.getJobNumber());
			byte[] pdf = report.getReportBytes();
			// Every PDF file starts with the ASCII bytes %PDF.
			assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
			String text = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
			// With input ada and grace, page 1 must hold the title with the job id, ADA, GRACE and
			// the count Names: 2.
			assertTrue(text.contains("Names of job " + jobId) && text.contains("ADA") && text.contains("GRACE")
					&& text.contains("Names: 2"), text);

			// the job's rows are gone from the reporting table once its reports have run
			DataSource reporting = context.getBean("reportRuntimeManager", ReportRuntimeManager.class).getReportingDatasource();
			try (Connection connection = reporting.getConnection(); Statement statement = connection.createStatement();
					ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM EXAMPLE_NAMES"))
			{
				assertTrue(rows.next());
				// Zero rows means the job's rows were deleted after the report was made.
				assertEquals(0, rows.getInt(1));
			}
		}
		finally
		{
			context.close();
		}
	}

	/**
	 * Wraps a file as a StreamLocation with its file: URI.
	 */
	private static StreamLocation location(File file)
	{
		StreamLocation location = new StreamLocation();
		location.setUrl(file.toURI().toString());
		return location;
	}

	/**
	 * Drops derby.jdbc (the Derby jars of the test class path and the driver's metadata) into the deploy folder and
	 * waits until the driver is deployed.
	 */
	private static void deployDerby(File deployDir) throws Exception
	{
		// Only the class path is searched. A jar missing from it is skipped without an error, and
		// the driver then never appears in the wait.
		File staging = new File(deployDir.getParentFile(), "staging/derby.jdbc");
		for (String artifact : new String[] { "derby", "derbyshared" })
		{
			// The leading separator keeps a name that merely ends the same way from matching.
			String jarName = File.separator + artifact + "-" + DERBY_VERSION + ".jar";
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			{
				if (entry.endsWith(jarName))
				{
					FileUtils.copyFileToDirectory(new File(entry), staging);
				}
			}
		}
		// DriverName Derby matches the driverName of Reporting, and ${database} takes its database
		// option.
		Files.write(new File(staging, "driver-metadata.properties").toPath(),
				"DriverName=Derby\nID=derby\nConnectionTemplate=jdbc:derby:${database}\n".getBytes(StandardCharsets.UTF_8));
		FileUtils.moveDirectory(staging, new File(deployDir, "derby.jdbc"));
	}
}
