package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.json;

import java.util.List;

/**
 * Represents the pre- and post-transformed data maps for each channel for one dataflow execution.
 */
public class ChannelDataModel {

	private String channelId;
	private List<DataMapModel> preTransformDataMaps;
	private List<DataMapModel> postTransformDataMaps;

	/**
	 * Get the channel ID.
	 * 
	 * @return the channel ID
	 */
	public String getChannelId() {
		return channelId;
	}

	/**
	 * Set the channel ID.
	 * 
	 * @param channelId
	 *            the channel ID
	 */
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	/**
	 * Get the data maps for the channel before transformation.
	 * 
	 * @return the pre-transform data maps
	 */
	public List<DataMapModel> getPreTransformDataMaps() {
		return preTransformDataMaps;
	}

	/**
	 * Set the data maps for the channel before transformation.
	 * 
	 * @param preTransformDataMaps
	 *            the pre-transform data maps
	 */
	public void setPreTransformDataMaps(List<DataMapModel> preTransformDataMaps) {
		this.preTransformDataMaps = preTransformDataMaps;
	}

	/**
	 * Get the final data maps for the channel after transformation.
	 * 
	 * @return the post-transform data maps
	 */
	public List<DataMapModel> getPostTransformDataMaps() {
		return postTransformDataMaps;
	}

	/**
	 * Set the final data maps for the channel after transformation.
	 * 
	 * @param postTransformDataMaps
	 *            the post-transform data maps
	 */
	public void setPostTransformDataMaps(List<DataMapModel> postTransformDataMaps) {
		this.postTransformDataMaps = postTransformDataMaps;
	}

}
