/*
 * Pairs a preview path with a collection of file resources. The collection is copied at
 * construction, and a null one becomes empty, so later changes to the caller's collection are not
 * seen.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class InspectionInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String previewPath;
	private final Collection<FileResource> fileResources;

	public InspectionInfo(String previewPath, Collection<FileResource> fileResources)
	{
		this.previewPath = previewPath;
		this.fileResources = fileResources != null ? new ArrayList<>(fileResources) : new ArrayList<>();
	}

	public String getPreviewPath()
	{
		return previewPath;
	}
}
