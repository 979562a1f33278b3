/*
 * Wraps a port so that each non-null record written while it is open gets a per-channel
 * correlation number. Two maps are then built from the record: one is run through the pre
 * transformer and the other through the post transformer, and the pair goes to the collector. The
 * record is passed on to the underlying port on every call, captured or not.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.inspection;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.platform.server.common.data.DefaultDataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.impl.OutputPortProxySupport;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer.ChannelFieldTransformer;

import java.util.concurrent.atomic.AtomicInteger;

public class DataflowDataCollectorOutputPortProxy extends OutputPortProxySupport {
	private String channelId;
	private ChannelFieldTransformer preFieldTransformerList;
	private ChannelFieldTransformer postFieldTransformerList;
	private DataflowDataCollector collector;
	/**
	 * Counts the records captured by this proxy; incrementAndGet yields 1 for the first, 2 for the
	 * second, and so on, atomically across threads.
	 */
	private AtomicInteger incrementer = new AtomicInteger();
	private DataMapFactory dataMapFactory;
	private boolean closed = false;
	
	DataflowDataCollectorOutputPortProxy(String channelId, ChannelFieldTransformer preFieldTransformerList, ChannelFieldTransformer postFieldTransformerList, DataflowDataCollector collector) {
		dataMapFactory = new DefaultDataMapFactory();
		this.channelId = channelId;
		this.preFieldTransformerList = preFieldTransformerList;
		this.postFieldTransformerList = postFieldTransformerList;
		this.collector = collector;
	}

	@Override
	public void close() {
		// Set before delegating, so any write after close is still forwarded but no longer
		// captured.
		closed = true;
		super.close();
	}

	@Override
	public void write(DataMap data) {
		if(data != null && ! closed) {
			// Add in a correlation id.
			DefaultDataMap defaultDataMap = (DefaultDataMap)data;
			defaultDataMap.getCorrelationInfo().addCorrelation(channelId, incrementer.incrementAndGet());
			DataMap preTransformDataMap = dataMapFactory.create(data);
			preFieldTransformerList.transform(preTransformDataMap);
	
			DataMap postTransformDataMap = dataMapFactory.create(data);
			postFieldTransformerList.transform(postTransformDataMap);
			
			collector.addData(channelId, preTransformDataMap, postTransformDataMap);
		}
		// Runs for null records and after close too.
		super.write(data);
	}

}
