package com.pb.spectrum.platform.server.transaction.api.bundle;

import com.pb.spectrum.platform.server.common.file.TempFileSource;

import java.io.File;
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

	public void setType(String type)
	{
		this.type = type;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	@Override
	public String toString()
	{
		return "ResourceBundle [type=" + type + ", name=" + name + ", source=" + source + ", files=" + files + "]";
	}
}
