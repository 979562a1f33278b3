/*
 * Builds a DataflowData with one empty ChannelData for each channel in the dataflow version
 * definition. It then routes each captured pre/post record pair to its channel's entry. Channels
 * are fixed at construction, so pairs for any other id are dropped.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.Set;

class DataflowDataCollector {
	private DataflowData dataflowData;
	
	DataflowDataCollector(DataflowVersionDefinition dataflowVersionDefinition) {
		assert dataflowVersionDefinition != null;
		
		dataflowData = new DataflowData();
		
		Set<DataflowChannelDefinition> dataflowChannelDefinitions = dataflowVersionDefinition.getChannels();
		for (DataflowChannelDefinition dataflowChannelDefinition : dataflowChannelDefinitions) {
			dataflowData.addChannel(dataflowChannelDefinition.getChannelId());
		}
	}

	DataflowData getDataflowData() {
		return dataflowData;
	}
	
	void addData(String channelId, DataMap preData, DataMap postData) {
		assert channelId != null;
		assert preData != null;
		assert postData != null;
		
		ChannelData channelData = dataflowData.getChannel(channelId);
		// An unknown channel id is ignored silently instead of getting a new entry.
		if(channelData != null){
			channelData.addData(preData, postData);
		}
	}
	
	
}
