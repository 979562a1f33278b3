package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.json;

import java.util.Map;

/**
 * Data map model: the fields of one data map and its correlation info.
 */
public class DataMapModel {

	private Map<String, Object> fields;
	private CorrelationInfoModel correlationInfo;

	/**
	 * Get the fields of the data map.
	 * 
	 * @return fields by name
	 */
	public Map<String, Object> getFields() {
		return fields;
	}

	/**
	 * Set the fields of the data map.
	 * 
	 * @param fields
	 *            fields by name
	 */
	public void setFields(Map<String, Object> fields) {
		this.fields = fields;
	}

	/**
	 * Get the correlation info of the data map.
	 * 
	 * @return the correlation info, or null
	 */
	public CorrelationInfoModel getCorrelationInfo() {
		return correlationInfo;
	}

	/**
	 * Set the correlation info of the data map.
	 * 
	 * @param correlationInfo
	 *            the correlation info
	 */
	public void setCorrelationInfo(CorrelationInfoModel correlationInfo) {
		this.correlationInfo = correlationInfo;
	}

}
