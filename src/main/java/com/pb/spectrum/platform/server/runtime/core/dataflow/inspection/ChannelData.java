/*
 * Holds the records captured on one channel during an inspection run as two lists: copies of each
 * record after the pre transform and copies after the post transform. addData appends to both
 * lists in the same call.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelData {
	private static final Logger logger = LoggerFactory.getLogger(ChannelData.class);
	private String channelId;
	private List<Map<String, Object>> preTransformDataMaps;
	private List<Map<String, Object>> postTransformDataMaps;
	
	/**
	 * This constructor leaves both lists null, so the getters return null on an instance built
	 * this way; only the package constructor creates the lists.
	 */
	public ChannelData() {
		
	}
	
	ChannelData(String channelId) {
		this.channelId = channelId;
		// Synchronized wrappers keep concurrent appends from corrupting either list.
		preTransformDataMaps  = Collections.synchronizedList(new ArrayList<>());
		postTransformDataMaps = Collections.synchronizedList(new ArrayList<>());
	}

	public String getChannelId() {
		return channelId;
	}

	void addData(Map<String, Object> preData, Map<String, Object> postData) {
		logger.trace("Collecting input data for channel: {}", channelId);
		preTransformDataMaps.add(preData);
		postTransformDataMaps.add(postData);
	}

	/**
	 * Returns the live list rather than a copy, so it keeps growing while capture continues.
	 */
	public List<Map<String, Object>> getPreTransformDataMaps() {
		return preTransformDataMaps;
	}

	public List<Map<String, Object>> getPostTransformDataMaps() {
		return postTransformDataMaps;
	}

	@Override
	public String toString() {
		return "ChannelData{" +
				"channelId='" + channelId + '\'' +
				", preTransformDataMaps=" + preTransformDataMaps +
				", postTransformDataMaps=" + postTransformDataMaps +
				'}';
	}
	
}
