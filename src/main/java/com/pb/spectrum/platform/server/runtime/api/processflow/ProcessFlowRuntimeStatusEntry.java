/*
 * One stored status record, keyed by its @Id field, that ties a process flow's status to its
 * activities and to the client file resources still waiting to be handed out. Activities are kept
 * by activity id in insertion order. File resources pile up through addClientFileResources until
 * getAndClearClientFileResources drains them.
 */
package com.pb.spectrum.platform.server.runtime.api.processflow;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.platform.server.runtime.executors.api.job.FileResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessFlowRuntimeStatusEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	private String id;
	private ProcessFlowRuntimeStatus status;
	private Map<String, ActivityRuntimeStatus> activities = new LinkedHashMap<>();
	private List<FileResource> clientFileResources = new ArrayList<>();

	public void setId(String id)
	{
		this.id = id;
	}

	public ProcessFlowRuntimeStatus getStatus()
	{
		return status;
	}

	public void setStatus(ProcessFlowRuntimeStatus status)
	{
		this.status = status;
	}

	public void addActivity(ActivityRuntimeStatus activity)
	{
		// Keyed by the activity's id, so an activity whose id is already present replaces the old
		// entry and keeps its first position in the LinkedHashMap.
		activities.put(activity.getActivityId(), activity);
	}

	public ActivityRuntimeStatus getActivity(String activityId)
	{
		return activities.get(activityId);
	}

	public Map<String, ActivityRuntimeStatus> getActivities()
	{
		return activities;
	}

	public void addClientFileResources(Collection<FileResource> fileResources)
	{
		// A null collection is ignored; duplicates are kept, since this is a list.
		if (fileResources != null)
		{
			clientFileResources.addAll(fileResources);
		}
	}

	public Collection<FileResource> getAndClearClientFileResources()
	{
		// Copies the list before clearing it, so each resource is returned once and an immediate
		// second call returns an empty collection.
		List<FileResource> resources = new ArrayList<>(clientFileResources);
		clientFileResources.clear();
		return resources;
	}
}
