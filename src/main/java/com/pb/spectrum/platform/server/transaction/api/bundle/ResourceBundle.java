package com.pb.spectrum.platform.server.transaction.api.bundle;

import com.pb.spectrum.platform.server.common.file.TempFileSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of files a stage produces during a job, registered in the job's history when the job succeeds.
 */
public class ResourceBundle implements com.g1.dcg.stage.ResourceBundle
{
	private final TempFileSource fileSource;
	private final List<File> files = Collections.synchronizedList(new ArrayList<File>());
	private String type;
	private String name;
	private String source;

	public ResourceBundle(TempFileSource fileSource)
	{
		this.fileSource = fileSource;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	/**
	 * Creates a new temporary file that belongs to this bundle.
	 */
	public File createFile(String prefix, String suffix) throws IOException
	{
		File file = fileSource.createTempFile(prefix, suffix);
		files.add(file);
		return file;
	}

	public List<File> getFiles()
	{
		synchronized (files)
		{
			return new ArrayList<File>(files);
		}
	}

	@Override
	public String toString()
	{
		return "ResourceBundle [type=" + type + ", name=" + name + ", source=" + source + ", files=" + files + "]";
	}
}
