package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection definitions of the definitions folder (setting server.definitions.dir), read afresh on each
 * request, in file-name order:
 * <pre>
 * &lt;definitions&gt;/datasources/*.xml  one &lt;dataSourceConnection&gt; each (a JDBC connection)
 * &lt;definitions&gt;/drivers/*.xml      one &lt;dataSourceDriver&gt; each (a JDBC driver deployed at start)
 * &lt;definitions&gt;/connections/*.xml  one &lt;resourceConnectionDefinition&gt; each
 * &lt;definitions&gt;/fileservers/*.xml  one &lt;fileServerConnection&gt; each (a named file server: its url)
 * </pre>
 * Each is the JAXB binding of its config.api class. An unreadable file is skipped with a warning.
 */
final class ConnectionFolder
{
	private static final Logger logger = LoggerFactory.getLogger(ConnectionFolder.class);

	static final String DATA_SOURCES = "datasources";
	static final String DRIVERS = "drivers";
	static final String CONNECTIONS = "connections";
	static final String FILE_SERVERS = "fileservers";

	private static volatile JAXBContext context;

	private ConnectionFolder()
	{
	}

	private static JAXBContext getContext() throws JAXBException
	{
		if (context == null)
		{
			synchronized (ConnectionFolder.class)
			{
				if (context == null)
				{
					context = JAXBContext.newInstance(DataSourceConnection.class, DataSourceDriver.class,
							ResourceConnectionDefinition.class, FileServerConnection.class);
				}
			}
		}
		return context;
	}

	static <T> List<T> readAll(File definitionsDir, String subFolder, Class<T> type)
	{
		List<T> definitions = new ArrayList<>();
		for (File file : DefinitionFolder.listFiles(definitionsDir, subFolder))
		{
			try (InputStream in = Files.newInputStream(file.toPath()))
			{
				Unmarshaller unmarshaller = getContext().createUnmarshaller();
				Object result = unmarshaller.unmarshal(in);
				if (!type.isInstance(result))
				{
					throw new JAXBException("not a " + type.getSimpleName());
				}
				definitions.add(type.cast(result));
			}
			catch (Exception e)
			{
				logger.warn("Skipping unreadable definition file {}: {}", file, DefinitionFolder.describe(e));
			}
		}
		return definitions;
	}
}
