package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The definitions folder (setting server.definitions.dir) and the reading of its XML files.
 * <p>
 * Layout (every file is read afresh on each request, so files may be added, changed or removed while the server
 * runs; files are taken in file-name order):
 * <pre>
 * &lt;definitions&gt;/dataflows/*.xml      one &lt;dataflow&gt; each (jobs, services and subflows: its type attribute)
 * &lt;definitions&gt;/processflows/*.xml   one &lt;processFlow&gt; each
 * &lt;definitions&gt;/services/*.properties  the option values of a service (option=value), in a file named
 *                                         after the service (&lt;ServiceName&gt;.properties)
 * &lt;definitions&gt;/tasks/*.xml          one &lt;task&gt; each (see {@link TaskDefinition})
 * </pre>
 * The XML of a dataflow or process flow is the JAXB binding of {@link DataflowVersionDefinition} and
 * {@link ProcessFlowVersionDefinition}. A definition is known by its name attribute; without one it takes the
 * file's name less ".xml". An element the binding does not know makes the file unreadable (unknown attributes are
 * ignored); an unreadable file is skipped with a warning when definitions are listed or searched.
 */
final class DefinitionFolder
{
	private static final Logger logger = LoggerFactory.getLogger(DefinitionFolder.class);

	static final String DATAFLOWS = "dataflows";
	static final String PROCESS_FLOWS = "processflows";
	static final String SERVICES = "services";
	static final String TASKS = "tasks";

	private static final String SUFFIX = ".xml";

	private static volatile JAXBContext context;

	private DefinitionFolder()
	{
	}

	static JAXBContext getContext() throws JAXBException
	{
		JAXBContext result = context;
		if (result == null)
		{
			synchronized (DefinitionFolder.class)
			{
				if (context == null)
				{
					context = JAXBContext.newInstance(DataflowVersionDefinition.class, ProcessFlowVersionDefinition.class,
							TaskDefinition.class, DataSourceConnection.class, DataSourceDriver.class,
							ResourceConnectionDefinition.class, FileServerConnection.class, ProductResourceConfiguration.class);
				}
				result = context;
			}
		}
		return result;
	}

	/**
	 * Reads one XML document that must bind to the given type; unknown elements or bad values are errors.
	 */
	static <T> T unmarshal(InputStream in, Class<T> type, String source) throws JAXBException
	{
		Unmarshaller unmarshaller = getContext().createUnmarshaller();
		unmarshaller.setEventHandler((ValidationEvent event) -> {
			if (event.getSeverity() == ValidationEvent.WARNING)
			{
				logger.warn("{}: {}", source, event.getMessage());
				return true;
			}
			return false;
		});
		Object result = unmarshaller.unmarshal(in);
		if (!type.isInstance(result))
		{
			throw new JAXBException(source + " holds a " + (result == null ? "nothing" : result.getClass().getSimpleName())
					+ ", not a " + type.getSimpleName());
		}
		return type.cast(result);
	}

	/**
	 * @return the *.xml files of a sub-folder, in name order (none when the folder is absent)
	 */
	static List<File> listFiles(File definitionsDir, String subFolder)
	{
		if (definitionsDir == null)
		{
			return Collections.emptyList();
		}
		File[] files = new File(definitionsDir, subFolder).listFiles(
				(File f) -> f.isFile() && f.getName().toLowerCase().endsWith(SUFFIX));
		if (files == null)
		{
			return Collections.emptyList();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	static String baseName(File file)
	{
		String name = file.getName();
		return name.substring(0, name.length() - SUFFIX.length());
	}

	/**
	 * Reads one definition file (any type bound in the context: definitions, connections, product resources); a
	 * dataflow or process flow without a name takes the file's.
	 */
	static <T> T read(File file, Class<T> type) throws JAXBException, IOException
	{
		T definition;
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			definition = unmarshal(in, type, file.getPath());
		}
		if (definition instanceof Version
				&& (((Version) definition).getName() == null || ((Version) definition).getName().trim().isEmpty()))
		{
			name((Version) definition, baseName(file));
		}
		return definition;
	}

	/**
	 * Reads every definition of a sub-folder, skipping (with a warning) the files that cannot be read.
	 */
	static <T> List<T> readAll(File definitionsDir, String subFolder, Class<T> type)
	{
		List<T> definitions = new ArrayList<>();
		for (File file : listFiles(definitionsDir, subFolder))
		{
			try
			{
				definitions.add(read(file, type));
			}
			catch (JAXBException | IOException | RuntimeException e)
			{
				logger.warn("Skipping unreadable definition file {}: {}", file, describe(e));
			}
		}
		return definitions;
	}

	/**
	 * @return the definition of that name in a sub-folder (the first in file-name order), or null
	 */
	static <T extends Version> T find(File definitionsDir, String subFolder, Class<T> type, String name)
	{
		if (name == null)
		{
			return null;
		}
		for (T definition : readAll(definitionsDir, subFolder, type))
		{
			if (name.equals(definition.getName()))
			{
				return definition;
			}
		}
		return null;
	}

	static String describe(Throwable e)
	{
		Throwable cause = e;
		while (cause.getMessage() == null && cause.getCause() != null)
		{
			cause = cause.getCause();
		}
		if (cause instanceof JAXBException && ((JAXBException) cause).getLinkedException() != null)
		{
			cause = ((JAXBException) cause).getLinkedException();
		}
		return cause.getMessage() != null ? cause.getMessage() : cause.toString();
	}

	private static void name(Version definition, String name)
	{
		if (definition instanceof DataflowVersionDefinition)
		{
			DataflowVersionDefinition dataflow = (DataflowVersionDefinition) definition;
			dataflow.setName(name);
			for (DataflowStageDefinition stage : dataflow.getStages())
			{
				if (stage.getDataflowLabel() == null)
				{
					stage.setDataflow(name);
				}
			}
		}
		else if (definition instanceof ProcessFlowVersionDefinition)
		{
			((ProcessFlowVersionDefinition) definition).setName(name);
		}
	}
}
