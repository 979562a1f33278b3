/*
 * Holds the inspection rows for one stage, named by stageId. A null row list becomes an empty one,
 * but a given list is kept uncopied, so changes through getInspectionData reach the caller's list.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InspectionInputData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String stageId;
	private List<DataMapEntry> inspectionData = new ArrayList<>();

	public InspectionInputData(String stageId, List<DataMapEntry> inspectionData)
	{
		this.stageId = stageId;
		this.inspectionData = inspectionData != null ? inspectionData : new ArrayList<>();
	}

	public String getStageId()
	{
		return stageId;
	}

	public List<DataMapEntry> getInspectionData()
	{
		return inspectionData;
	}
}
