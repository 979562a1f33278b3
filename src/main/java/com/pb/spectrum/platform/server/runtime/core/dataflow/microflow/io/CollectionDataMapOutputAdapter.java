package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

import com.g1.dcg.stage.DataMap;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * The <code>CollectionDataMapOutputAdapter</code> class is a write-only <code>Collection</code> whose
 * <code>add</code> writes each <code>DataMap</code> to the current <code>DataMapOutput</code>.
 */
public class CollectionDataMapOutputAdapter extends AbstractCollection<DataMap> {

	private DataMapOutput dataMapOutput; // the output stream

	/**
	 * zero-argument constructor
	 */
	public CollectionDataMapOutputAdapter() {
	}

	public void setDataMapOutput(DataMapOutput output) {
		dataMapOutput = output;
	}

	@Override
	public boolean add(DataMap dataMap) {
		if (dataMapOutput == null) {
			throw new IllegalStateException("No DataMapOutput is set");
		}
		dataMapOutput.write(dataMap);
		return true;
	}

	@Override
	public Iterator<DataMap> iterator() {
		throw new UnsupportedOperationException("Operation not supported");
	}

	@Override
	public int size() {
		return dataMapOutput != null ? (int) dataMapOutput.getTotalRecords() : 0;
	}
}
