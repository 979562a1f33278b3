/*
 * Gathers the inspection result for one dataflow run: a ChannelData per channel id, plus the
 * process state and comments that are filled in once the run ends. This is the object a marshaller
 * writes out.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonTypeName
public class DataflowData {
	private Map<String, ChannelData> channels;
	private DataflowProcessState state;
	private List<String> comments;
	
	DataflowData() {
		channels = Collections.synchronizedMap(new HashMap<>());
	}

	public Collection<ChannelData> getChannels() {
		// Returns the map's live values view, not a snapshot.
		return channels.values();
	}
	
	void addChannel(String channelId) {
		assert channelId != null;
		// A repeated channelId replaces the earlier entry and discards any data it held.
		channels.put(channelId, new ChannelData(channelId));
	}
	
	public ChannelData getChannel(String channelId) {
		assert channelId != null;
		// Returns null for an id that was never added; callers rely on that to skip channels
		// outside the definition.
		return channels.get(channelId);
	}

	public DataflowProcessState getState() {
		return state;
	}

	public void setState(DataflowProcessState state) {
		this.state = state;
	}

	public List<String> getComments() {
		return comments;
	}

	public void setComments(List<String> comments) {
		this.comments = comments;
	}

	@Override
	public String toString() {
		return "DataflowData{" +
				"channels=" + channels +
				", state=" + state +
				", comments=" + comments +
				'}';
	}
	
}
