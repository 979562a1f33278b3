/*
 * Looks up a named file server connection by rereading the fileservers folder of the definitions
 * directory on every call and returning the first entry whose name matches. The definitions
 * directory must be set before a lookup, and nothing is cached, so an edited file counts on the
 * next call.
 */
package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnection;
import com.pb.spectrum.platform.server.config.api.fileserver.FileServerConnectionNotFoundException;

import java.io.File;

/**
 * Named file servers from &lt;definitions&gt;/fileservers/*.xml (see {@link ConnectionFolder}): a name and the URL
 * it stands for, e.g. esfile://localhost/data/in for a folder of this server.
 */
public class FileFileServerConfigurationProvider implements FileServerConfigurationProvider
{
	private File definitionsDir;

	public void setDefinitionsDir(File definitionsDir)
	{
		this.definitionsDir = definitionsDir;
	}

	@Override
	public FileServerConnection getFileServerConnection(String name) throws FileServerConnectionNotFoundException
	{
		for (FileServerConnection connection : ConnectionFolder.readAll(definitionsDir, ConnectionFolder.FILE_SERVERS,
				FileServerConnection.class))
		{
			// Nameless entries are passed over and the match is exact and case-sensitive; when two
			// files define the same name, the first one in the folder read wins.
			if (connection.getName() != null && connection.getName().equals(name))
			{
				return connection;
			}
		}
		throw new FileServerConnectionNotFoundException("File server [" + name + "] is not defined in "
				+ new File(definitionsDir, ConnectionFolder.FILE_SERVERS));
	}
}
