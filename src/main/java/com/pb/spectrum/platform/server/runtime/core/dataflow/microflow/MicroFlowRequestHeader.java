/*
 * Serializable header tying a request to its MicroFlowIdentifier and the record range it carries.
 * The identifier is fixed at construction, while startRecord and endRecord stay 0 until their
 * setters run.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow;

import java.io.Serializable;

/**
 * Header of a micro flow request: which batch it is and which records of the stream it holds.
 */
public class MicroFlowRequestHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private final MicroFlowIdentifier identifier;
	private long startRecord;
	private long endRecord;

	public MicroFlowRequestHeader(MicroFlowIdentifier identifier) {
		this.identifier = identifier;
	}

	public MicroFlowIdentifier getIdentifier() {
		return identifier;
	}

	public long getIndex() {
		return identifier.getIndex();
	}

	public long getStartRecord() {
		return startRecord;
	}

	public void setStartRecord(long startRecord) {
		this.startRecord = startRecord;
	}

	public long getEndRecord() {
		return endRecord;
	}

	public void setEndRecord(long endRecord) {
		this.endRecord = endRecord;
	}

	/**
	 * Subtracts without checks: start 100 and end 150 give 50, but if only the start was set,
	 * start 100 and end 0 give -100.
	 */
	public long getBatchSize() {
		return endRecord - startRecord;
	}

	@Override
	public String toString() {
		return "MicroFlowRequestHeader [identifier=" + identifier + ", startRecord=" + startRecord + ", endRecord=" + endRecord + "]";
	}
}
