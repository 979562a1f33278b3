/*
 * Holds an ordered chain of field transformers for one channel and applies them in turn to each
 * record map. Chains from other channels can be merged in front of it or behind it. A set of
 * merged channel ids makes each channel merge at most once.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.engine.transformer;

import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformer;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerException;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.ServerPort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChannelFieldTransformer implements FieldTransformer {
	private String channelDefinitionId;
	/**
	 * Starts with this channel's own id, so merging a transformer of the same channel does
	 * nothing.
	 */
	private Set<String> mergedChannelIds = new HashSet<>();
	private List<FieldTransformer> transformers = new ArrayList<>();
	
	public ChannelFieldTransformer(String channelDefinitionId) {
		this.channelDefinitionId = channelDefinitionId;
		mergedChannelIds.add(channelDefinitionId);
	}
	
	public String getChannelDefinitionId() {
		return channelDefinitionId;
	}
	
	public void addTransformer(FieldTransformer fieldTransformer) {
		transformers.add(fieldTransformer);
	}
	
	/**
	 * Puts the other chain's transformers ahead of this chain's. With this chain [A, B] and the
	 * other [C], the result is [C, A, B]. Only the other's own id is recorded, not any ids it
	 * merged earlier.
	 */
	public void prepend(ChannelFieldTransformer channelFieldTransformer) {
		if(channelFieldTransformer == null) {
			throw new IllegalArgumentException("channelFieldTransformer cannot be null");
		}
		
		if(mergedChannelIds.contains(channelFieldTransformer.channelDefinitionId)) {
			return;
		}
		mergedChannelIds.add(channelFieldTransformer.channelDefinitionId);
		
		List<FieldTransformer> originalTransformers = transformers;
		transformers = new ArrayList<>(channelFieldTransformer.transformers);
		transformers.addAll(originalTransformers);
	}
	
	/**
	 * Appends instead, so the same example gives [A, B, C].
	 */
	public void appendTransformers(ChannelFieldTransformer channelFieldTransformer) {
		if(channelFieldTransformer == null) {
			throw new IllegalArgumentException("channelFieldTransformer cannot be null");
		}
		
		if(mergedChannelIds.contains(channelFieldTransformer.channelDefinitionId)) {
			return;
		}
		mergedChannelIds.add(channelFieldTransformer.channelDefinitionId);
		
		transformers.addAll(channelFieldTransformer.transformers);
	}
	
	/**
	 * Null records and the END_ROW marker pass through untouched; an exception from any
	 * transformer skips the transformers after it.
	 */
	@Override
	public void transform(Map<String, Object> data) throws FieldTransformerException {
		if(data == null) {
			return;
		}
		if(data == ServerPort.END_ROW) {
			return;
		}
		for(FieldTransformer transformer : transformers) {
			transformer.transform(data);
		}
	}
	
	/**
	 * super.clone copies fields shallowly, so the merged-id set is shared with the original. Only
	 * the transformer list is rebuilt, from clones of each element.
	 */
	@Override
	public ChannelFieldTransformer clone() throws CloneNotSupportedException {
		ChannelFieldTransformer channelFieldTransformer = (ChannelFieldTransformer)super.clone();
		
		List<FieldTransformer> transformers = new ArrayList<>();
		for(FieldTransformer transformer : this.transformers) {
			transformers.add((FieldTransformer) transformer.clone());
		}
		
		channelFieldTransformer.transformers = transformers;
		
		return channelFieldTransformer;
	}
}
