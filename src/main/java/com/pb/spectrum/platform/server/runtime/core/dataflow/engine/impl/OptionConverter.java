/*
 * Holds a source name, a destination name and the set of stage ids they apply to; the set drops
 * duplicate ids.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl;

import java.util.HashSet;
import java.util.Set;

public class OptionConverter {
	
	private String sourceName;
	private String destName;
	private Set<String> stageIds = new HashSet<String>();
	
	public OptionConverter(String source, String dest) {
		sourceName = source;
		destName = dest;
	}

	public void addStageId(String id){
		stageIds.add(id);
	}
	
	public String getSourceName() {
		return sourceName;
	}

	public String getDestName() {
		return destName;
	}

	public Set<String> getStageIds() {
		// Returns the live set, so changes made by a caller affect this object.
		return stageIds;
	}
	
	
}
