package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

import com.g1.dcg.stage.DataMap;

import java.util.Iterator;

/**
 * The <code>IterableDataMapInputAdapter</code> class is an <code>Iterable</code> implementation of the 
 * given <code>DataMapInput</code>. 
 */
public class IterableDataMapInputAdapter implements Iterable<DataMap> {

	private DataMapInput dataMapInput; // the input stream

	/**
	 * zero-argument constructor
	 */
	public IterableDataMapInputAdapter() {
		this(null);
	}

	/**
	 * Constructs the <code>IterableDataMapInputAdapter</code> with the specified input stream
	 * @param dataMapInput The <code>DataMapInput</code>
	 */
	public IterableDataMapInputAdapter(DataMapInput dataMapInput) {
		setDataMapInput(dataMapInput);
	}

	public void setDataMapInput(DataMapInput input) {
		dataMapInput = input;
	}

	@Override
	public Iterator<DataMap> iterator() {
		return new DataMapReaderIterator();
	}

	class DataMapReaderIterator implements Iterator<DataMap> {

		private DataMap nextDataMap;

		DataMapReaderIterator() {
			nextDataMap = dataMapInput != null ? dataMapInput.read() : null;
		}

		@Override
		public boolean hasNext() {
			return nextDataMap != null;
		}

		@Override
		public DataMap next() {
			DataMap currentDataMap = nextDataMap;
			nextDataMap = dataMapInput != null ? dataMapInput.read() : null;
			if (currentDataMap == null && dataMapInput != null) // closing all the resources preemptively, in other words performing auto-close
				dataMapInput.close();
			return currentDataMap;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Operation not supported");
		}
	}
}
