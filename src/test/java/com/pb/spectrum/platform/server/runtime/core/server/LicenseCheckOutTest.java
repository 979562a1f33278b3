/*
 * Starts a test server in a temporary home and checks the licence layer from three sides: the
 * policy manager accepts a licence naming this host's OS and rejects one naming another; the
 * runtime manager and the licence factory both refuse ExampleFeature of ExampleLicensedModule; and
 * a job whose stage is swapped for one needing that module ends as failed. Everything runs in one
 * test method against one context, which is closed in the finally block.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.license.License;
import com.g1.dcg.license.LicenseFactory;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.platform.server.config.api.license.PlatformMappingConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.license.FeatureTokenKey;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseException;
import com.pb.spectrum.platform.server.runtime.core.license.LicenseRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.license.impl.policy.PolicyException;
import com.pb.spectrum.platform.server.runtime.core.license.impl.policy.PolicyManager;
import com.pb.spectrum.platform.server.transaction.api.job.JobStatus;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Licence: the start-up policies pass on this machine; with nothing granted by the licence source, a check-out of a
 * licensed module's feature is refused, and so is a job whose stage needs that module.
 */
class LicenseCheckOutTest
{
	/**
	 * JUnit gives each run a fresh directory, used as the server home, so definitions, data and
	 * the CSV files written here never carry over between runs.
	 */
	@TempDir
	Path home;

	@Test
	void startsAndRefusesWhatIsNotGranted() throws Exception
	{
		// start() of licenseRuntimeManager checked the licence against the CPU, host and OS policies
		ConfigurableApplicationContext context = TestServer.start(home);
		try
		{
			// a licence naming this machine's OS passes the platform policy, one naming another OS not
			PolicyManager policies = context.getBean("licensePolicyManager", PolicyManager.class);
			// The JVM's os.name goes through the server's own platform mapping, so the licence
			// below names the OS in the form the configuration uses rather than the raw JVM
			// string.
			String os = context.getBean(PlatformMappingConfigurationProvider.class).getPlatformMapping().getJavaMap()
					.get(SystemUtils.OS_NAME);
			// There is no assertion because none is needed: a PolicyException thrown here fails
			// the test.
			policies.complies(new com.pb.spectrum.platform.server.config.api.license.License(-1, os, null, null));
			// Picks an OS that surely differs from the host: AIX when the host maps to Linux,
			// Linux anywhere else.
			assertThrows(PolicyException.class, () -> policies.complies(new com.pb.spectrum.platform.server.config.api.license.License(
					-1, "Linux".equals(os) ? "AIX" : "Linux", null, null)));

			LicenseRuntimeManager manager = context.getBean("licenseRuntimeManager", LicenseRuntimeManager.class);
			// This is the runtime manager's LicenseException; the factory's licence below throws a
			// different class of the same simple name, hence the fully qualified name there.
			assertThrows(LicenseException.class,
					() -> manager.checkOut(new FeatureTokenKey("ExampleLicensedModule", "ExampleFeature", RunMode.BATCH)));
			License license = context.getBean("licenseFactory", LicenseFactory.class).newLicense("ExampleLicensedModule");
			assertThrows(com.g1.dcg.license.LicenseException.class, () -> license.check("ExampleFeature"));
			// The same refusal, seen through the boolean form that returns false where check
			// throws.
			assertFalse(license.isValid("ExampleFeature"));
			license.close();

			// a job whose stage needs the licence module ExampleLicensedModule fails at the stage's check-out
			TestServer.deployExampleModule(context, home);
			File input = home.resolve("names.csv").toFile();
			FileUtils.writeStringToFile(input, "name\nada\n", StandardCharsets.UTF_8);
			File output = home.resolve("out.csv").toFile();
			// Reuses ExampleJob.xml from the test resources, swapping its stage for
			// ExampleLicensedStage and deleting the settings block written for ExampleUpperCase.
			String xml = new String(Files.readAllBytes(new File(getClass().getResource("/definitions/dataflows/ExampleJob.xml").toURI())
					.toPath()), StandardCharsets.UTF_8).replace("stageName=\"ExampleUpperCase\"", "stageName=\"ExampleLicensedStage\"")
					.replace("<settings><![CDATA[<settings><field>name</field></settings>]]></settings>", "");
			ProductJobExecutor executor = context.getBean("productJobExecutor", ProductJobExecutor.class);
			// The map's keys are the job's Read and Write stage names, and its values are file
			// URIs for their locations.
			String jobId = executor.startJob("LicensedJob", xml, null,
					Map.of("Read", input.toURI().toString(), "Write", output.toURI().toString()), null);
			// The stored status is read only after this wait reports the job finished; otherwise
			// the assertion fails with "job finished".
			assertTrue(context.getBean("jobRuntimeManager", JobRuntimeManager.class).waitForJob(jobId, 200, 30000), "job finished");
			JobStatus done = context.getBean("jobTransactionProvider", JobTransactionProvider.class).getJob(jobId);
			assertEquals("failed", done.getStatus());
			// The failure must come from the licence check, not from some other error; the
			// comments are also passed as the message, so they show up when it fails.
			assertTrue(String.valueOf(done.getComments()).contains("Module ExampleLicensedModule does not exist in license"),
					String.valueOf(done.getComments()));
		}
		finally
		{
			// Closing the context in finally releases the server even when an assertion above
			// fails.
			context.close();
		}
	}
}
