package com.pb.spectrum.platform.server.config.file;

import java.io.File;
import java.util.List;

/**
 * The connection definitions of the definitions folder (setting server.definitions.dir), read afresh on each
 * request, in file-name order:
 * <pre>
 * &lt;definitions&gt;/datasources/*.xml  one &lt;dataSourceConnection&gt; each (a JDBC connection)
 * &lt;definitions&gt;/drivers/*.xml      one &lt;dataSourceDriver&gt; each (a JDBC driver deployed at start)
 * &lt;definitions&gt;/connections/*.xml  one &lt;resourceConnectionDefinition&gt; each
 * &lt;definitions&gt;/fileservers/*.xml  one &lt;fileServerConnection&gt; each (a named file server: its url)
 * </pre>
 * Each is the JAXB binding of its config.api class, read like the other definitions ({@link DefinitionFolder}): an
 * element the binding does not know makes the file unreadable; an unreadable file is skipped with a warning.
 */
final class ConnectionFolder
{
	static final String DATA_SOURCES = "datasources";
	static final String DRIVERS = "drivers";
	static final String CONNECTIONS = "connections";
	static final String FILE_SERVERS = "fileservers";

	private ConnectionFolder()
	{
	}

	/**
	 * Reads every file of a sub-folder as {@link DefinitionFolder} reads definitions (unknown elements are errors).
	 */
	static <T> List<T> readAll(File definitionsDir, String subFolder, Class<T> type)
	{
		return DefinitionFolder.readAll(definitionsDir, subFolder, type);
	}
}
