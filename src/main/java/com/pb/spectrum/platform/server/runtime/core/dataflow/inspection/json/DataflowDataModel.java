package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection.json;

import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowProcessState;

import java.util.List;

/**
 * Represents the data of one dataflow execution for JSON marshaling: its state, comments and channel data.
 */
public class DataflowDataModel {

	private DataflowProcessState state;
	private List<String> comments;
	private List<ChannelDataModel> channels;

	/**
	 * Get the state of the dataflow execution.
	 * 
	 * @return the state
	 */
	public DataflowProcessState getState() {
		return state;
	}

	/**
	 * Set the state of the dataflow execution.
	 * 
	 * @param state
	 *            the state
	 */
	public void setState(DataflowProcessState state) {
		this.state = state;
	}

	/**
	 * Get the comments of the dataflow execution.
	 * 
	 * @return the comments
	 */
	public List<String> getComments() {
		return comments;
	}

	/**
	 * Set the comments of the dataflow execution.
	 * 
	 * @param comments
	 *            the comments
	 */
	public void setComments(List<String> comments) {
		this.comments = comments;
	}

	/**
	 * Get the data of each channel.
	 * 
	 * @return the channel data models
	 */
	public List<ChannelDataModel> getChannels() {
		return channels;
	}

	/**
	 * Set the data of each channel.
	 * 
	 * @param channels
	 *            the channel data models
	 */
	public void setChannels(List<ChannelDataModel> channels) {
		this.channels = channels;
	}

}
