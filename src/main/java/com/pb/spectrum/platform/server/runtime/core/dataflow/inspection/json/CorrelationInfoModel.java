package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.json;

import java.util.Map;

/**
 * Data map correlation info model.
 */
public class CorrelationInfoModel {

	private Map<String, Integer> correlations;

	/**
	 * Get correlations to map
	 * 
	 * @return correlations
	 */
	public Map<String, Integer> getCorrelations() {
		return correlations;
	}

	/**
	 * Set correlations to map
	 * 
	 * @param correlations of this data map
	 */
	public void setCorrelations(Map<String, Integer> correlations) {
		this.correlations = correlations;
	}

}
