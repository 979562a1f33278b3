/*
 * Starts one server for the whole class and deploys the example module on it; before any test
 * runs, it waits until the module's REST input adapter ExampleInput is registered. The start
 * settings put one logger at WARN, switch the StageUsage monitor on for flow MonitoredFlow only,
 * and take a free gateway port. Each test then reads beans from that shared context: expression
 * evaluation, log levels and bean names over JMX, the performance logger's flow filter, node
 * identity and typed event dispatch, the expiration report's window, and product data installed
 * from a dropped zip that feeds a resource configuration with a parsed and backed-up file
 * override. State changed by one test, such as log levels or files under home, stays changed for
 * the tests after it.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.component.ExpirationInfo;
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeManager;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.runtime.core.dataflow.webservice.rest.impl.RESTAdapterRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.api.stage.monitor.StageUsageEvent;
import com.pb.spectrum.platform.server.runtime.core.datamanager.ProductDataRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.evaluator.Evaluator;
import com.pb.spectrum.platform.server.runtime.core.evaluator.EvaluatorException;
import com.pb.spectrum.platform.server.runtime.core.evaluator.EvaluatorFactory;
import com.pb.spectrum.platform.server.runtime.core.expiration.impl.ExpirationRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.monitors.PerformanceLogger;
import com.pb.spectrum.platform.server.runtime.core.platform.impl.PlatformRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.product.event.ProductEventRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.ProductResourceRuntimeManager;
import com.pb.spectrum.platform.server.runtime.core.resource.impl.ProductResourceFileOverrideManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * The evaluator, expiration report, log levels, monitors, JMX, product data and resources, platform information,
 * product events and REST adapters, on one server with the example module deployed.
 */
class MiscManagersTest
{
	@TempDir
	static Path home;

	static ConfigurableApplicationContext context;

	@BeforeAll
	static void start() throws Exception
	{
		// The settings are read back later: misc.test.start at WARN in
		// setsLogLevelsAndShowsManagersInJmx, and StageUsage for MonitoredFlow only in
		// monitorSwitchedOnRecordsItsFlowOnly; the free port keeps this server from clashing with
		// another on the same machine.
		context = TestServer.start(home, "logging.levels=misc.test.start=WARN", "monitors.enabled=StageUsage",
				"monitors.flows=MonitoredFlow", "gateway.socket.port=" + TestServer.freePort());
		TestServer.deployExampleModule(context, home);
		RESTAdapterRuntimeManagerImpl adapters = context.getBean("restAdapterRuntimeManager", RESTAdapterRuntimeManagerImpl.class);
		// The module's adapters show up some time after deployExampleModule returns; waiting for
		// ExampleInput, for up to 30 s, gives every test the same starting point.
		TestServer.waitFor(() -> adapters.getInputAdapterFactory("ExampleInput") != null, 30000, "timed out");
	}

	@AfterAll
	static void stop()
	{
		// The context is still null if start failed before assigning it.
		if (context != null)
		{
			context.close();
		}
	}

	@Test
	void evaluatesAnExpressionOverARowAndReportsASyntaxError() throws Exception
	{
		// The expression is true only when both parts hold; Records 11 > 10 gives true, and 10 >
		// 10 gives false, which checks the boundary.
		Evaluator evaluator = EvaluatorFactory.getEvaluator("Status == 'F' && Records > 10");
		try
		{
			Map<String, Object> row = new HashMap<>();
			row.put("Status", "F");
			row.put("Records", 11);
			assertEquals(Boolean.TRUE, evaluator.evaluate(row));
			row.put("Records", 10);
			assertEquals(Boolean.FALSE, evaluator.evaluate(row));
		}
		finally
		{
			// The evaluator is closed in finally, so it is released even when an assertion fails.
			evaluator.close();
		}
		// An unbalanced parenthesis is rejected when the evaluator is created, before any row is
		// evaluated.
		assertThrows(EvaluatorException.class, () -> EvaluatorFactory.getEvaluator("Status == ("));
	}

	@Test
	void setsLogLevelsAndShowsManagersInJmx() throws Exception
	{
		// At WARN, INFO is off, which proves the level given at start was applied.
		assertFalse(LoggerFactory.getLogger("misc.test.start").isInfoEnabled(), "level of the settings applied at start");

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName logging = new ObjectName("com.pb.spectrum.platform.runtime:manager=LoggingRuntimeManager");
		// A JMX invoke needs the parameter type names as well as the values to pick the operation,
		// hence the parallel String arrays.
		server.invoke(logging, "setLogLevel", new Object[] { "misc.test.runtime", "DEBUG" },
				new String[] { String.class.getName(), String.class.getName() });
		assertTrue(LoggerFactory.getLogger("misc.test.runtime").isDebugEnabled());
		assertEquals("DEBUG", server.invoke(logging, "getLogLevel", new Object[] { "misc.test.runtime" },
				new String[] { String.class.getName() }));

		// The attribute may come back as an array or as a collection; toList flattens both, so the
		// name check works on the joined text.
		Object beanNames = server.getAttribute(new ObjectName("com.pb.spectrum.platform.runtime:manager=BeanRegistry"), "BeanNames");
		assertTrue(String.valueOf(toList(beanNames)).contains("ExampleExpiringComponent"), String.valueOf(toList(beanNames)));
	}

	@Test
	void monitorSwitchedOnRecordsItsFlowOnly()
	{
		// The cast to logback's Logger allows an in-memory ListAppender to capture what the
		// performance logger writes.
		Logger performance = (Logger) LoggerFactory.getLogger("performance");
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		performance.addAppender(appender);
		try
		{
			PerformanceLogger logger = context.getBean("performanceLogger", PerformanceLogger.class);
			logger.logEvent(new StageUsageEvent("admin", "MonitoredFlow", "job", false, 5, new ArrayList<>()));
			logger.logEvent(new StageUsageEvent("admin", "OtherFlow", "job", false, 5, new ArrayList<>()));
			// Two events are logged but only MonitoredFlow matches monitors.flows, so exactly one
			// line is expected.
			assertEquals(1, appender.list.size());
			assertTrue(appender.list.get(0).getFormattedMessage().contains("\"dataflowId\":\"MonitoredFlow\""),
					appender.list.get(0).getFormattedMessage());
		}
		finally
		{
			// Detaching in finally keeps the shared logger from collecting into this list during
			// later tests.
			performance.detachAppender(appender);
		}
	}

	@Test
	void platformNamesThisNodeAndProductEventsReachListeners() throws Exception
	{
		PlatformRuntimeManagerImpl platform = context.getBean("platformRuntimeManager", PlatformRuntimeManagerImpl.class);
		// The instance identifier is the cluster node's id and must not be empty.
		assertEquals(context.getBean(ClusterNodeManager.class).getClusterNode().getId(), platform.getInstanceIdentifier());
		assertFalse(platform.getInstanceIdentifier().isEmpty());

		ProductEventRuntimeManager events = context.getBean("productEventManager", ProductEventRuntimeManager.class);
		List<Serializable> received = Collections.synchronizedList(new ArrayList<>());
		ProductEventListener listener = received::add;
		events.registerListener(TestEvent.class, listener);
		events.dispatch(new TestEvent());
		// A String is not a TestEvent, so the listener registered for TestEvent never sees it; the
		// count is read straight after dispatch, so delivery must happen before dispatch returns.
		events.dispatch("not a test event");
		assertEquals(1, received.size());
		assertTrue(received.get(0) instanceof TestEvent);
	}

	@Test
	void expirationReportListsTheDeployedExpirableBean()
	{
		ExpirationRuntimeManagerImpl expiration = context.getBean("expirationRuntimeManager", ExpirationRuntimeManagerImpl.class);
		// The component expires ten days from now, so a 30-day window lists it as EXPIRING.
		ExpirationInfo info = find(expiration.getRuntimeExpirationInfo(30), "ExampleExpiringComponent");
		assertNotNull(info, "listed within 30 days");
		assertEquals(ExpirationInfo.State.EXPIRING, info.getState());
		// Adding one minute before truncating to days makes an expiry ten days ahead, already a
		// few seconds less by now, still count as 10: for example 10 days minus 3 s plus 60 s
		// truncates to 10, but without the minute it truncates to 9.
		long daysLeft = TimeUnit.MILLISECONDS.toDays(info.getExpirationDate().getTime() - System.currentTimeMillis() + 60000);
		assertEquals(10, daysLeft);
		// A 5-day window leaves out a component that is 10 days away.
		assertEquals(null, find(expiration.getRuntimeExpirationInfo(5), "ExampleExpiringComponent"), "okay within 5 days");
	}

	@Test
	void productDataInstallsAndAProductResourceResolvesWithItsFileOverride() throws Exception
	{
		File zip = home.resolve("staging-usdata.zip").toFile();
		// The zip is built under a staging name and then moved, so the productdata folder only
		// ever holds the finished archive.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("spd.properties"));
			// The id usdata in spd.properties becomes the location key spd:usdata that the wait
			// below looks for.
			out.write("id=usdata\nproduct=Example\nversion=1\n".getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("tables/us.txt"));
			out.write("US".getBytes("UTF-8"));
		}
		Files.createDirectories(home.resolve("productdata"));
		Files.move(zip.toPath(), home.resolve("productdata/usdata.zip"));
		ProductDataRuntimeManager data = context.getBean("productDataRuntimeManager", ProductDataRuntimeManager.class);
		// Installation happens in the background, so the test polls for up to 30 s before reading
		// the location.
		TestServer.waitFor(() -> data.getProductDataLocationPaths().containsKey("spd:usdata"), 30000, "timed out");
		String location = data.getProductDataLocationPaths().get("spd:usdata");
		assertEquals("US", new String(Files.readAllBytes(new File(location, "tables/us.txt").toPath()), "UTF-8"));

		Path resources = home.resolve("definitions/resources/Example/ExampleModule");
		Files.createDirectories(resources);
		// The ${spd:usdata} placeholder in the tables property is expected to resolve to the
		// installed location.
		Files.write(resources.resolve("default.xml"), ("<productResourceConfiguration><product>Example</product>"
				+ "<module>ExampleModule</module><name>default</name><maxActive>2</maxActive>"
				+ "<properties><entry><key>tables</key><value>${spd:usdata}/tables</value></entry></properties>"
				+ "</productResourceConfiguration>").getBytes("UTF-8"));
		Path moduleDir = home.resolve("modules/ExampleModule");
		Files.createDirectories(moduleDir);
		// Per the assertions below, -Xmx512m becomes maximum memory 512 and the rest, -Dexample=1,
		// becomes the vmargs.
		Files.write(moduleDir.resolve("java.vmargs"), "-Xmx512m -Dexample=1\n".getBytes("UTF-8"));

		ProductResourceConfigurationProvider provider = context.getBean("productResourceConfigurationProvider", ProductResourceConfigurationProvider.class);
		ProductResourceFileOverrideManager overrides = context.getBean("productResourceFileOverrideManager", ProductResourceFileOverrideManager.class);
		// The parsed overrides are handed to the provider before the configurations are read, so
		// the configuration comes back marked as an override.
		provider.setOverrides("Example", "ExampleModule", overrides.getFileOverrides(moduleDir.toFile(), "Example", "ExampleModule"));
		Collection<ProductResourceConfiguration> configs = context.getBean("productResourceRuntimeManager",
				ProductResourceRuntimeManager.class).getProductResourceConfigurations("Example", "ExampleModule");
		assertEquals(1, configs.size());
		ProductResourceConfiguration config = configs.iterator().next();
		// For example, with the data installed at L, the value ${spd:usdata}/tables reads back as
		// L/tables.
		assertEquals(location + "/tables", config.getProperties().get("tables"));
		assertEquals(2, config.getMaxActive());
		assertTrue(config.isOverride());
		assertEquals(512, config.getMaximumMemory());
		assertEquals("-Dexample=1", config.getVmargs());
		// After parsing, the override file is kept under the .bak name.
		assertTrue(Files.exists(moduleDir.resolve("java.vmargs.bak")), "override file parsed once");
		// Rewriting the file and parsing again gives 256, but the provider still answers 512
		// because setOverrides is not called again.
		Files.write(moduleDir.resolve("java.vmargs"), "-Xmx256m\n".getBytes("UTF-8"));
		assertEquals(256, overrides.getFileOverrides(moduleDir.toFile(), "Example", "ExampleModule").getMaximumMemory(),
				"an override file given again is parsed again, over the backup of the first");
		assertEquals(512, provider.get(new ProductResourceIdentifier("Example", "ExampleModule", "default")).getMaximumMemory());
	}

	/**
	 * A marker type to register the listener for; it is Serializable because dispatch and the
	 * listener take Serializable events.
	 */
	static class TestEvent implements Serializable
	{
	}

	/**
	 * Returns the first entry with that name, or null when none matches, which is how the 5-day
	 * check tests for absence.
	 */
	private static ExpirationInfo find(Collection<ExpirationInfo> infos, String name)
	{
		for (ExpirationInfo info : infos)
		{
			if (name.equals(info.getName()))
			{
				return info;
			}
		}
		return null;
	}

	/**
	 * Returns the elements of an array or collection, or else the value itself as a one-element
	 * list; a null value becomes a list holding null.
	 */
	private static List<Object> toList(Object value)
	{
		List<Object> list = new ArrayList<>();
		if (value instanceof Object[])
		{
			Collections.addAll(list, (Object[]) value);
		}
		else if (value instanceof Collection)
		{
			list.addAll((Collection<?>) value);
		}
		else
		{
			list.add(value);
		}
		return list;
	}
}
