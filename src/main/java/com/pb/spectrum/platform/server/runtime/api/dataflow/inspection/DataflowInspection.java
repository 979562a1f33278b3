/*
 * Bundles what an inspection run needs: the dataflow version definition, the input rows for each
 * stage as InspectionInputData, and a flag for client file support. Fields are set only in the
 * constructor, and the list is kept as passed, not copied.
 */
package com.pb.spectrum.platform.server.runtime.api.dataflow.inspection;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.io.Serializable;
import java.util.List;

public class DataflowInspection implements Serializable
{
	private static final long serialVersionUID = 1L;

	private DataflowVersionDefinition dataflowVersionDefinition;
	private List<InspectionInputData> inspectionInputData;
	private boolean clientFileSupported;

	public DataflowInspection(DataflowVersionDefinition dataflowVersionDefinition,
			List<InspectionInputData> inspectionInputData, boolean clientFileSupported)
	{
		this.dataflowVersionDefinition = dataflowVersionDefinition;
		this.inspectionInputData = inspectionInputData;
		this.clientFileSupported = clientFileSupported;
	}

	public DataflowVersionDefinition getDataflowVersionDefinition()
	{
		return dataflowVersionDefinition;
	}

	public List<InspectionInputData> getInspectionInputData()
	{
		return inspectionInputData;
	}

	public boolean isClientFileSupported()
	{
		return clientFileSupported;
	}
}
