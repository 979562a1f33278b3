/*
 * Checks dataflow inspection, stage preview, subflows, usage statistics and error logs against the
 * example module's stages on one server shared by the whole class. The @BeforeAll method writes
 * the UpperSubflow definition and starts the server with the StageUsage monitor on. It then
 * deploys the example module and keeps the context, the dataflow runtime manager and the DataMap
 * factory in static fields. The tests build single-stage flows with flowThrough, parse them with
 * the server's file configuration provider, and either inspect them, preview one stage or run them
 * as a process. Log output is captured with logback ListAppenders attached to named loggers and
 * detached again. The context is closed after all tests.
 */
package com.pb.spectrum.platform.server.runtime.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.file.FileDataflowConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.DataMapEntry;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.DataflowInspection;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInfo;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.InspectionInputData;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.DataflowProcess;
import com.pb.spectrum.platform.server.runtime.core.dataflow.impl.DataflowRuntimeManagerImpl;
import com.pb.spectrum.platform.server.runtime.core.license.RunMode;
import com.pb.spectrum.platform.server.runtime.core.stage.StageRuntimeManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Inspection, preview, subflows, statistics and the error logs of dataflows, on the example module's stages.
 */
class DataflowInspectionTest
{
	/** a Subflow of the definitions folder: exposed as the stage UpperSubflow (two stages inside) */
	private static final String SUBFLOW = "<dataflow name=\"UpperSubflow\" type=\"Subflow\">\n"
			+ " <inputs><input stageId=\"sin\" label=\"input\"><outputPort portName=\"output\"><channel id=\"s1\"/></outputPort></input></inputs>\n"
			+ " <stages><stage stageId=\"supper\" stageName=\"ExampleUpperCase\" label=\"SubUpper\"><settings>name</settings>\n"
			+ "  <inputPorts><inputPort portName=\"input\"><channel id=\"s1\"/></inputPort></inputPorts>\n"
			+ "  <outputPorts><outputPort portName=\"output\"><channel id=\"s2\"/></outputPort></outputPorts></stage>\n"
			+ " <stage stageId=\"supper2\" stageName=\"ExampleUpperCase\" label=\"SubUpper2\"><settings>name</settings>\n"
			+ "  <inputPorts><inputPort portName=\"input\"><channel id=\"s2\"/></inputPort></inputPorts>\n"
			+ "  <outputPorts><outputPort portName=\"output\"><channel id=\"s3\"/></outputPort></outputPorts></stage></stages>\n"
			+ " <outputs><output stageId=\"sout\" label=\"output\"><inputPort portName=\"input\"><channel id=\"s3\"/></inputPort></output></outputs>\n"
			+ "</dataflow>\n";

	@TempDir
	static Path home;

	/**
	 * Stays null if start-up failed, which is why stopServer checks it.
	 */
	private static ConfigurableApplicationContext context;
	private static DataflowRuntimeManagerImpl dataflows;
	private static DataMapFactory maps;

	@BeforeAll
	static void startServerWithTheExampleModule() throws Exception
	{
		// The subflow definition is written before start, and the subflow test expects
		// UpperSubflow to be registered as a stage already.
		Files.createDirectories(home.resolve("definitions/dataflows"));
		Files.write(home.resolve("definitions/dataflows/UpperSubflow.xml"), SUBFLOW.getBytes(StandardCharsets.UTF_8));
		// The StageUsage monitor produces the single performance event that the subflow test
		// reads.
		context = TestServer.start(home, "monitors.enabled=StageUsage", "logging.log.last.record.read.on.error=true");
		// The example module supplies ExampleUpperCase and ExampleChildCaller, which the flows
		// below use.
		TestServer.deployExampleModule(context, home);
		dataflows = context.getBean("dataflowRuntimeManager", DataflowRuntimeManagerImpl.class);
		// rows() needs this factory, so it only works after start-up.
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
	void inspectsEveryChannelAsJsonAndXml() throws Exception
	{
		// the channel upper-out renames name to fullName: its rows before and after the rename
		DataflowVersionDefinition flow = parse(flowThrough("ExampleUpperCase", "name").replace("<channel id=\"upper-out\"/></outputPort>",
				"<channel id=\"upper-out\"><fieldTransformer name=\"columnMapping\"><settings><![CDATA[<settings><columnMappings><columnMapping>"
						+ "<originalName>name</originalName><newName>fullName</newName></columnMapping></columnMappings></settings>]]></settings>"
						+ "</fieldTransformer></channel></outputPort>"));
		// Two input rows, each with only a name field, feed the input stage with id in.
		List<DataMapEntry> rows = List.of(new DataMapEntry(Map.of("name", "ada")), new DataMapEntry(Map.of("name", "alan")));
		DataflowInspection inspection = new DataflowInspection(flow, List.of(new InspectionInputData("in", rows)), false);

		// The inspection result is read back through the preview path that InspectionInfo returns,
		// here in JSON.
		JsonNode json = new ObjectMapper().readTree(read(dataflows.inspectDataflow(inspection, "json")));
		assertEquals("SUCCEEDED", json.get("state").asText(), json.toString());
		JsonNode toUpper = channel(json, "in-upper");
		JsonNode toOut = channel(json, "upper-out");
		// On in-upper the rows are unchanged before and after the channel. On upper-out they are
		// upper case, and after the channel's column mapping the field is called fullName instead
		// of name.
		assertEquals("ada", toUpper.get("preTransformDataMaps").get(0).get("fields").get("name").asText());
		assertEquals("alan", toUpper.get("postTransformDataMaps").get(1).get("fields").get("name").asText());
		assertEquals("ADA", toOut.get("preTransformDataMaps").get(0).get("fields").get("name").asText());
		assertEquals("ALAN", toOut.get("postTransformDataMaps").get(1).get("fields").get("fullName").asText());
		// The second row, at list position 1, carries the correlation 2 for each of the two
		// channels it passed through.
		JsonNode correlations = toOut.get("postTransformDataMaps").get(1).get("correlationInfo").get("correlations");
		assertEquals(2, correlations.get("in-upper").asInt(), json.toString());
		assertEquals(2, correlations.get("upper-out").asInt(), json.toString());

		// The same inspection as XML uses snake_case element names, such as
		// post_transform_data_maps and data_map.
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(read(dataflows.inspectDataflow(inspection, "xml"))));
		assertEquals("SUCCEEDED", xml.getElementsByTagName("state").item(0).getTextContent());
		Element out = null;
		NodeList channels = xml.getElementsByTagName("channel");
		// Scans every channel element and keeps the last one whose id is upper-out.
		for (int i = 0; i < channels.getLength(); i++)
		{
			if ("upper-out".equals(((Element) channels.item(i)).getAttribute("id")))
			{
				out = (Element) channels.item(i);
			}
		}
		assertNotNull(out, "channel upper-out");
		// Takes the second data_map of the post-transform maps, which should hold ALAN.
		Element post = (Element) ((Element) out.getElementsByTagName("post_transform_data_maps").item(0)).getElementsByTagName("data_map").item(1);
		assertTrue(post.getElementsByTagName("fields").item(0).getTextContent().contains("ALAN"));
		NodeList xmlCorrelations = ((Element) post.getElementsByTagName("correlations").item(0)).getElementsByTagName("correlation");
		// There is one correlation element per channel, and each has index 2, matching the JSON.
		assertEquals(2, xmlCorrelations.getLength());
		for (int i = 0; i < xmlCorrelations.getLength(); i++)
		{
			Element correlation = (Element) xmlCorrelations.item(i);
			assertTrue(List.of("in-upper", "upper-out").contains(correlation.getElementsByTagName("channel_id").item(0).getTextContent()));
			assertEquals("2", correlation.getElementsByTagName("index").item(0).getTextContent());
		}
	}

	@Test
	void previewsAStage() throws Exception
	{
		// ExampleUpperCase is previewed with the setting name and one list of input rows. The
		// result holds one collection, whose names come back in upper case in input order.
		List<Collection<DataMap>> outputs = dataflows.previewStage("ExampleUpperCase", "name", null, List.of(rows("grace", "alan")));
		assertEquals(1, outputs.size());
		assertEquals(List.of("GRACE", "ALAN"), names(outputs.get(0)));
	}

	@Test
	void runsASubflowAsAStageAndLogsItsStatistics() throws Exception
	{
		// Captures the performance logger, where the StageUsage monitor writes its event.
		Logger performance = (Logger) LoggerFactory.getLogger("performance");
		ListAppender<ILoggingEvent> usage = new ListAppender<>();
		usage.start();
		performance.addAppender(usage);
		// The subflow written before start must already be registered as a stage named
		// UpperSubflow.
		assertNotNull(context.getBean("stageRuntimeManager", StageRuntimeManager.class).getRegisteredStage("UpperSubflow"), "subflow exposed");

		// The subflow stage needs no settings, so they are left empty.
		DataflowVersionDefinition flow = parse(flowThrough("UpperSubflow", ""));
		List<DataMap> output = new ArrayList<>();
		DataflowProcess process = dataflows.createDataflowProcess(flow, rows("katherine", "dorothy", "mary"), output);
		// postBuild is called before run, and run executes the process in realtime mode.
		process.postBuild();
		process.run(RunMode.REALTIME, null);
		assertEquals(List.of("KATHERINE", "DOROTHY", "MARY"), names(output));

		// The appender is detached before asserting, so only the events of this run are counted.
		performance.detachAppender(usage);
		assertEquals(1, usage.list.size());
		JsonNode event = new ObjectMapper().readTree(usage.list.get(0).getFormattedMessage());
		// The flow name Uses plus the stage name becomes the dataflowId, here UsesUpperSubflow.
		assertEquals("UsesUpperSubflow", event.get("dataflowId").asText(), event.toString());
		// A stage inside the subflow is labelled with the outer stage's label, a dot, then its own
		// label. Both the inner and the outer stage must have read and written all 3 rows.
		for (String label : List.of("Upper.SubUpper", "Upper"))
		{
			JsonNode upper = null;
			for (JsonNode stage : event.get("stageUsage"))
			{
				if (label.equals(stage.get("stageLabel").asText()))
				{
					upper = stage;
				}
			}
			assertNotNull(upper, event.toString());
			assertEquals(3, upper.get("recordsRead").asLong(), label);
			assertEquals(3, upper.get("recordsWritten").asLong(), label);
		}
	}

	@Test
	void aChildDataflowReturnsItsRowsPerCall() throws Exception
	{
		// Turns the subflow into a childDataflow element named UpperChild.
		String child = SUBFLOW.replace("<dataflow name=\"UpperSubflow\" type=\"Subflow\">", "<childDataflow name=\"UpperChild\" type=\"Subflow\">")
				.replace("</dataflow>", "</childDataflow>");
		// The child element is inserted before the only </stage></stages> of the caller flow, so
		// it ends up inside the ExampleChildCaller stage element.
		DataflowVersionDefinition flow = parse(flowThrough("ExampleChildCaller", "").replace("</stage></stages>", child + "</stage></stages>"));
		List<DataMap> output = new ArrayList<>();
		DataflowProcess process = dataflows.createDataflowProcess(flow, rows("ada", "grace"), output);
		process.postBuild();
		process.run(RunMode.REALTIME, null);
		assertEquals(List.of("ADA", "GRACE"), names(output));
		// Each output row carries a call field numbered in row order: 1 for ada and 2 for grace.
		assertEquals(List.of("1", "2"), List.of(output.get(0).get("call"), output.get(1).get("call")));
	}

	@Test
	void aFailingStageWritesTheErrorLogs() throws Exception
	{
		// Captures the logger named after the error logger class.
		Logger errors = (Logger) LoggerFactory.getLogger("com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.error.DataflowErrorLogger");
		ListAppender<ILoggingEvent> logged = new ListAppender<>();
		logged.start();
		errors.addAppender(logged);
		// The exception is allowed but not required. The assertions below rely only on the logs,
		// and finally detaches the appender either way.
		try
		{
			// without settings ExampleUpperCase fails at its first row
			dataflows.previewStage("ExampleUpperCase", "", null, List.of(rows("ada")));
		}
		catch (RuntimeException expected)
		{
			// the failure is in the logs
		}
		finally
		{
			errors.detachAppender(logged);
		}
		// The first captured event is at ERROR level and holds the stage's message.
		assertEquals(Level.ERROR, logged.list.get(0).getLevel());
		assertTrue(logged.list.get(0).getFormattedMessage().contains("needs the name of a field"), logged.list.get(0).getFormattedMessage());
		// The per-record log is written under the server home at logs/dataflow-errors.log. It
		// names the stage and the run mode as well as the message.
		String recordLog = new String(Files.readAllBytes(home.resolve("logs/dataflow-errors.log")), StandardCharsets.UTF_8);
		assertTrue(recordLog.contains("ExampleUpperCase | RealTime mode"), recordLog);
		assertTrue(recordLog.contains("needs the name of a field"), recordLog);
	}

	private static String flowThrough(String stageName, String settings)
	{
		// The flow has input stage in, stage upper labelled Upper, and output out, linked by
		// channels in-upper and upper-out. The settings are wrapped in CDATA so that XML settings
		// need no escaping.
		return "<dataflow name=\"Uses" + stageName + "\" type=\"Service\">\n"
				+ " <inputs><input stageId=\"in\" label=\"input\"><outputPort portName=\"output\"><channel id=\"in-upper\"/></outputPort></input></inputs>\n"
				+ " <stages><stage stageId=\"upper\" stageName=\"" + stageName + "\" label=\"Upper\"><settings><![CDATA[" + settings + "]]></settings>\n"
				+ "  <inputPorts><inputPort portName=\"input\"><channel id=\"in-upper\"/></inputPort></inputPorts>\n"
				+ "  <outputPorts><outputPort portName=\"output\"><channel id=\"upper-out\"/></outputPort></outputPorts></stage></stages>\n"
				+ " <outputs><output stageId=\"out\" label=\"output\"><inputPort portName=\"input\"><channel id=\"upper-out\"/></inputPort></output></outputs>\n"
				+ "</dataflow>\n";
	}

	private static DataflowVersionDefinition parse(String xml) throws Exception
	{
		// Parses with the server's own configuration provider bean, so the definition is read the
		// way the server reads it.
		return context.getBean("dataflowConfigurationProvider", FileDataflowConfigurationProvider.class)
				.parseDataflowXML(xml.getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] read(InspectionInfo info) throws Exception
	{
		// The preview path is opened as an esclient: URL, and try-with-resources closes the
		// stream.
		try (InputStream in = new URL("esclient:" + info.getPreviewPath()).openStream())
		{
			return in.readAllBytes();
		}
	}

	private static JsonNode channel(JsonNode json, String id)
	{
		for (JsonNode channel : json.get("channels"))
		{
			if (id.equals(channel.get("channelId").asText()))
			{
				return channel;
			}
		}
		// A missing channel fails the test with the whole JSON in the message.
		throw new AssertionError("no channel " + id + " in " + json);
	}

	private static List<DataMap> rows(String... names)
	{
		// Each row holds only a name field and is made by the server's DataMap factory.
		List<DataMap> rows = new ArrayList<>();
		for (String name : names)
		{
			DataMap row = maps.create();
			row.put("name", name);
			rows.add(row);
		}
		return rows;
	}

	private static List<Object> names(Collection<DataMap> rows)
	{
		// Keeps each row's name in iteration order, which is what the list comparisons rely on.
		List<Object> names = new ArrayList<>();
		for (DataMap row : rows)
		{
			names.add(row.get("name"));
		}
		return names;
	}
}
