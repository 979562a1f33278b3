/*
 * Both tests share one server. startServer starts it once, after the dataflow files and a log
 * appender are in place, and stopServer closes it and undoes the logger changes. call() speaks the
 * socket gateway's wire format directly: a handshake, then one message serialized with
 * UTF8Serializer. request() builds those messages and names() reads them. The product API checks
 * instead build rows with the context's DataMapFactory. Because the server is shared, the second
 * test measures call counts against a baseline it reads first, and the first test logs out in
 * finally.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.gateway.protocol.serializer.UTF8Serializer;
import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.Message;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.product.service.ProductServiceResponse;
import com.pb.spectrum.api.security.ProductAuthenticationException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.runtime.core.monitors.LogEventHandler;
import com.pb.spectrum.platform.server.runtime.core.service.impl.ServiceRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.service.impl.ServiceStatistics;
import com.pb.spectrum.platform.server.runtime.core.service.impl.pool.ServiceDataflowPoolManager;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.pb.spectrum.stubs.SettingsAccountsStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Call a service: a Service dataflow (input, ExampleUpperCase, output) in the definitions folder is exposed at
 * start; a socket client gets its rows back upper-cased, PingService answers, a wrong password and an unknown
 * service give error replies (a failed login is counted); with the service-request monitor on, the call is logged;
 * ProductServiceManager.invokeService gives the same rows without the socket; ProductSecurityManager signs in.
 * The service's statistics count its calls and its pool takes the sizes set for it. One server for both tests.
 */
class ServiceGatewayTest
{
	/**
	 * An input feeds ExampleUpperCase, configured with the field name, which feeds the output; the
	 * channel ids are what link one port to the next. CALLER embeds this dataflow's text from
	 * <inputs> up to </dataflow> as its child dataflow, so those two markers must stay in this
	 * string.
	 */
	static final String SERVICE = "<dataflow name=\"UpperCaseService\" type=\"Service\">\n"
			+ " <inputs><input stageId=\"in\" label=\"input\"><outputPort portName=\"output\"><channel id=\"in-upper\"/></outputPort></input></inputs>\n"
			+ " <stages><stage stageId=\"upper\" stageName=\"ExampleUpperCase\" label=\"UpperCase\"><settings>name</settings>\n"
			+ "  <inputPorts><inputPort portName=\"input\"><channel id=\"in-upper\"/></inputPort></inputPorts>\n"
			+ "  <outputPorts><outputPort portName=\"output\"><channel id=\"upper-out\"/></outputPort></outputPorts></stage></stages>\n"
			+ " <outputs><output stageId=\"out\" label=\"output\"><inputPort portName=\"input\"><channel id=\"upper-out\"/></inputPort></output></outputs>\n"
			+ "</dataflow>\n";

	/** ExampleChildCaller over a child dataflow (UpperCaseService's body) adds the field call, which its output declares */
	private static final String CALLER = "<dataflow name=\"CallerService\" type=\"Service\">\n"
			+ " <inputs><input stageId=\"in\" label=\"input\"><outputPort portName=\"output\"><channel id=\"in-call\"/></outputPort></input></inputs>\n"
			+ " <stages><stage stageId=\"call\" stageName=\"ExampleChildCaller\" label=\"Caller\"><settings></settings>\n"
			+ "  <inputPorts><inputPort portName=\"input\"><channel id=\"in-call\"/></inputPort></inputPorts>\n"
			+ "  <outputPorts><outputPort portName=\"output\"><channel id=\"call-out\"/></outputPort></outputPorts>\n"
			+ "  <childDataflow name=\"Upper\" type=\"Subflow\">" + SERVICE.substring(SERVICE.indexOf("<inputs>"), SERVICE.indexOf("</dataflow>")) + "</childDataflow></stage></stages>\n"
			+ " <outputs><output stageId=\"out\" label=\"output\"><schema><field name=\"call\"/></schema>\n"
			+ "  <inputPort portName=\"input\"><channel id=\"call-out\"/></inputPort></output></outputs>\n"
			+ "</dataflow>\n";

	/**
	 * Static because startServer and stopServer are static; both tests and the server share this
	 * one directory.
	 */
	@TempDir
	static Path home;

	/**
	 * Chosen before the server starts so it can be passed as gateway.socket.port and reused by
	 * every call().
	 */
	private static int port;

	/**
	 * Collects every event logged through LogEventHandler's logger; the first test reads the first
	 * collected event.
	 */
	private static ListAppender<ILoggingEvent> logged;

	private static ConfigurableApplicationContext context;

	/** One server for the class: the service is exposed and the example module deployed before the tests. */
	@BeforeAll
	static void startServer() throws Exception
	{
		// Picks the port first, so the server property and the client use the same value.
		port = TestServer.freePort();
		// The dataflow files are written before start so the server finds both services when it
		// starts.
		Files.createDirectories(home.resolve("definitions/dataflows"));
		Files.write(home.resolve("definitions/dataflows/UpperCaseService.xml"), SERVICE.getBytes(StandardCharsets.UTF_8));
		Files.write(home.resolve("definitions/dataflows/CallerService.xml"), CALLER.getBytes(StandardCharsets.UTF_8));
		// The appender is attached and the level set to DEBUG before start, so the request log of
		// the first call is captured. The cast to Logger holds only when logback backs SLF4J.
		Logger requestLog = (Logger) LoggerFactory.getLogger(LogEventHandler.class);
		logged = new ListAppender<>();
		logged.start();
		requestLog.addAppender(logged);
		requestLog.setLevel(Level.DEBUG);
		// Opens the gateway socket on the chosen port, defines two accounts as comma-separated
		// user=password pairs, and turns on the ServiceRequest monitor.
		context = TestServer.start(home, "gateway.socket.port=" + port, "accounts=user=password,user2=pw2",
				"monitors.enabled=ServiceRequest");
		TestServer.deployExampleModule(context, home);
		// A registered stage named after the service shows that the service was exposed.
		assertNotNull(context.getBean("stageRuntimeManager", StageRuntimeManager.class).getRegisteredStage("UpperCaseService"),
				"service exposed");
	}

	@AfterAll
	static void stopServer()
	{
		Logger requestLog = (Logger) LoggerFactory.getLogger(LogEventHandler.class);
		requestLog.detachAppender(logged);
		// A null level makes the logback logger inherit its parent's level again, which reverses
		// the DEBUG set at start.
		requestLog.setLevel(null);
		// context stays null if start failed, and then there is nothing to close.
		if (context != null)
		{
			context.close();
		}
	}

	@Test
	void callsServicesThroughTheSocketGatewayAndTheProductApi() throws Exception
	{
		try
		{
			// A reply with no error also echoes the requested service in its service.name context.
			Message reply = call(port, "user", "password", request("UpperCaseService", "alice", "bob"));
			assertNull(reply.getError());
			assertEquals("UpperCaseService", reply.getContext("service.name"));
			assertEquals(List.of("ALICE", "BOB"), names(reply));
			// The first captured request event must name both the service and the calling user.
			assertTrue(logged.list.get(0).getFormattedMessage().contains("service=UpperCaseService, user=user"));
			// For the second of the two rows the reply's call field reads 2.
			assertEquals("2", call(port, "user", "password", request("CallerService", "alice", "bob")).getDataTable().getRows().get(1).get("call"));

			// A request with no rows gets an empty table and no error; it uses the second account.
			Message ping = call(port, "user2", "pw2", request("PingService"));
			assertNull(ping.getError());
			assertEquals(0, ping.getDataTable().getRows().size());

			// The handshake still answers OK with a wrong password, because call() asserts that;
			// the refusal arrives as an error in the reply and raises user's failed-login count to
			// 1.
			assertNotNull(call(port, "user", "wrong", request("UpperCaseService", "carol")).getError());
			SettingsAccountsStandIn accounts = context.getBean("accountConfigurationProvider", SettingsAccountsStandIn.class);
			assertEquals(1, accounts.getFailedLoginCount("user"));
			// Valid credentials but an unknown service also give an error reply.
			assertNotNull(call(port, "user", "password", request("NoSuchService", "carol")).getError());

			// Builds the same two rows as DataMaps to call the service in-process through
			// ProductServiceManager, without the socket.
			DataMapFactory maps = context.getBean("dataMapFactory", DataMapFactory.class);
			List<DataMap> rows = new ArrayList<>();
			for (String name : new String[] { "alice", "bob" })
			{
				DataMap row = maps.create();
				row.put("name", name);
				rows.add(row);
			}
			ProductServiceResponse response = context.getBean("productServiceManager", ProductServiceManager.class)
					.invokeService("UpperCaseService", rows);
			assertNull(response.getError());
			assertEquals(List.of("ALICE", "BOB"), List.of(response.getDataMaps().get(0).get("name"), response.getDataMaps().get(1).get("name")));
			assertEquals("2", context.getBean("productServiceManager", ProductServiceManager.class).invokeService("CallerService", rows).getDataMaps().get(1).get("call"));

			ProductSecurityManager security = context.getBean("productSecurityManager", ProductSecurityManager.class);
			assertThrows(ProductAuthenticationException.class, () -> security.login("user2", "wrong"));
			// Nobody is signed in yet, and in that state hasPermission grants user EXECUTE on
			// Platform.Service.
			assertTrue(security.hasPermission("user", "Platform.Service", ProductSecurityPermission.EXECUTE), "nobody signed in");
			security.login("user2", "pw2");
			// Once user2 is signed in, another name is refused the same permission.
			assertFalse(security.hasPermission("someone-else", "Platform.Service", ProductSecurityPermission.EXECUTE));
			assertEquals("user2", security.getCurrentLoggedInUsername());
			// After the rejected attempt above and the successful login, user2's failed-login
			// count reads 0.
			assertEquals(0, accounts.getFailedLoginCount("user2"));
		}
		finally
		{
			// Logs out so that user2's login from security.login does not carry over into the
			// other test on the shared server.
			context.getBean("securityHelper", com.g1.dcg.server.security.SecurityHelper.class).logout();
		}
	}

	/**
	 * The service's statistics and its pool count the calls; a size in ${server.conf.dir}/dataflow-pool-sizes.properties
	 * takes effect on refresh(), and updatePoolSize sets the live pool's size.
	 */
	@Test
	void countsServiceCallsAndSizesTheServicePool() throws Exception
	{
		// The implementation class is needed here, since the statistics and updatePoolSize are
		// read through it.
		ServiceRuntimeManagerImpl services = context.getBean("serviceRuntimeManager", ServiceRuntimeManagerImpl.class);
		ServiceDataflowPoolManager pools = context.getBean("serviceDataflowPoolManager", ServiceDataflowPoolManager.class);
		// A baseline, because the other test may already have run on the shared server and called
		// the service.
		long completed = completed(services);
		ProductServiceManager product = context.getBean("productServiceManager", ProductServiceManager.class);
		DataMap row = context.getBean("dataMapFactory", DataMapFactory.class).create();
		row.put("name", "dave");
		for (int i = 0; i < 3; i++)
		{
			assertEquals("DAVE", product.invokeService("UpperCaseService", List.of(row)).getDataMaps().get(0).get("name"));
		}
		// Three calls raise the completed count by exactly three. Nothing is left queued or
		// executing once they have returned.
		assertEquals(completed + 3, completed(services));
		assertTrue(services.getServiceStatistics().toString().contains("queued=0, executing=0"));

		// The sizes file is written under home/conf; refresh() rereads it, so the size 3 shows in
		// both getPoolSizes and the pool status.
		Files.createDirectories(home.resolve("conf"));
		Files.write(home.resolve("conf/dataflow-pool-sizes.properties"), "UpperCaseService=3\n".getBytes(StandardCharsets.UTF_8));
		pools.refresh();
		assertEquals(Integer.valueOf(3), pools.getPoolSizes().get("UpperCaseService"));
		assertTrue(pools.getPoolStatus().toString().contains("maxActive=3]"), pools.getPoolStatus().toString());
		// updatePoolSize changes the live pool's maximum from 3 to 5 without touching the file,
		// and the service keeps answering afterwards.
		services.updatePoolSize("UpperCaseService", 5);
		assertTrue(pools.getPoolStatus().toString().contains("maxActive=5]"), pools.getPoolStatus().toString());
		assertEquals("DAVE", product.invokeService("UpperCaseService", List.of(row)).getDataMaps().get(0).get("name"));
	}

	/** The completed count of UpperCaseService (ServiceStatistics shows its counts only in toString). */
	private static long completed(ServiceRuntimeManagerImpl services)
	{
		// Finds the entry whose text begins with UpperCaseService: and parses everything after
		// completed= as a long. For example, a text ending completed=4 gives 4, so completed= must
		// come last in that text.
		for (ServiceStatistics statistics : services.getServiceStatistics())
		{
			String text = statistics.toString();
			if (text.startsWith("UpperCaseService:"))
			{
				return Long.parseLong(text.substring(text.indexOf("completed=") + "completed=".length()));
			}
		}
		// If no entry matches, the test fails and the message lists all the statistics.
		throw new AssertionError("no statistics for UpperCaseService: " + services.getServiceStatistics());
	}

	private static Message request(String service, String... names)
	{
		// The service.name context selects the service, and each name becomes one row with a
		// single name field. With no names the table stays empty, as for PingService.
		Message message = new Message();
		message.putContext("service.name", service);
		for (String name : names)
		{
			DataRow row = message.getDataTable().newRow();
			row.set("name", name);
			message.getDataTable().addRow(row);
		}
		return message;
	}

	/** One connection: the handshake the socket gateway reads, then one message and its reply. */
	private static Message call(int port, String user, String password, Message request) throws Exception
	{
		// One connection per call; try-with-resources closes the socket after the reply is read or
		// when anything throws.
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			// A 60-second read timeout makes a silent server fail the test instead of hanging it.
			socket.setSoTimeout(60000);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// The handshake is label and value pairs written with writeUTF, each a two-byte length
			// followed by modified UTF-8, in the order encoder, version, user, password. The
			// server answers with one writeUTF string, OK.
			for (String field : new String[] { "ENCODER:", "UTF8", "VERSION:", "1", "USER:", user, "PASSWORD:", password })
			{
				out.writeUTF(field);
			}
			out.flush();
			assertEquals("OK", in.readUTF());
			// The serializer version 1 matches the VERSION value sent in the handshake.
			UTF8Serializer serializer = new UTF8Serializer("1");
			serializer.write(out, request);
			out.flush();
			// Blocks until one whole reply message has been read, or until the timeout.
			return serializer.read(in);
		}
	}

	private static List<String> names(Message message)
	{
		// Collects the name field of each row in table order.
		List<String> names = new ArrayList<>();
		for (DataRow row : message.getDataTable())
		{
			names.add(row.get("name"));
		}
		return names;
	}
}
