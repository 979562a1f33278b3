/*
 * Builds JobTask objects from job XML for ExampleJob with three location overrides, for stages
 * Read, Write and Mystery, and runs one validation rule on each. Every check counts the errors and
 * looks for the offending stage's name in quotes.
 */
package com.pb.spectrum.platform.server.runtime.core.task.job.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.runtime.api.job.JobTask;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.runtime.core.job.JobRuntimeManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The checks a scheduled job task passes before it runs: its location overrides must name stages of the job and
 * must be file URLs (file, esfile or webhdfs).
 */
class JobTaskRulesTest
{
	@Test
	void locationsMustBeFileUrls() throws Exception
	{
		NotFileProtocolRule rule = new NotFileProtocolRule();
		// The protocol check ignores case ("FILE:") and accepts esfile and webhdfs URLs as well.
		assertTrue(rule.validate(task("FILE:/in.csv", "esfile://server/out.csv", "webhdfs://host/x")).isSuccess());

		// Only the http location fails, so there is one error and it names its stage 'Write'.
		ValidationResults results = rule.validate(task("file:/in.csv", "http://host/out.csv", "file:/x"));
		assertEquals(1, results.getErrors().size());
		assertTrue(results.getErrors().get(0).contains("'Write'"), results.toString());
	}

	@Test
	void locationsMustNameStagesOfTheJob() throws Exception
	{
		NonExistentStageRule rule = new NonExistentStageRule();
		// The job manager proxy answers getJobStreams for ExampleJob alone, with streams Read and
		// Write; any other call or job gets null.
		rule.setJobRuntimeManager((JobRuntimeManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { JobRuntimeManager.class }, (proxy, method, args) -> "getJobStreams".equals(method.getName())
						&& "ExampleJob".equals(args[0]) ? Arrays.asList(new StageStreamLocation("Read", "file:/a"),
								new StageStreamLocation("Write", "file:/b")) : null));

		// Every URL here is a file URL, so the only error is the stage Mystery, which ExampleJob
		// does not have.
		ValidationResults results = rule.validate(task("file:/in.csv", "file:/out.csv", "file:/x"));
		assertEquals(1, results.getErrors().size());
		assertTrue(results.getErrors().get(0).contains("'Mystery'"), results.toString());
	}

	private static JobTask task(String read, String write, String mystery) throws Exception
	{
		// JobTask is built from a GeneralTask whose runnable XML carries the job name and the
		// per-stage location overrides.
		GeneralTask task = new GeneralTask();
		task.setRunnableXml("<job><name>ExampleJob</name><locations><location stage=\"Read\">" + read
				+ "</location><location stage=\"Write\">" + write + "</location><location stage=\"Mystery\">" + mystery
				+ "</location></locations></job>");
		return new JobTask(task);
	}
}
