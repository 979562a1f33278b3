package com.pb.spectrum.platform.server.runtime.core.sort.distributed;

import java.io.Serializable;

/**
 * A record passed between the sort distributor and the sort executors: the sort keys and the serialized row.
 */
public class SortRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	private Comparable[] keys;
	private byte[] data;

	public SortRecord() {
	}

	@SuppressWarnings("rawtypes")
	public SortRecord(Comparable[] keys, byte[] data) {
		this.keys = keys;
		this.data = data;
	}

	@SuppressWarnings("rawtypes")
	public Comparable[] getKeys() {
		return keys;
	}

	@SuppressWarnings("rawtypes")
	public void setKeys(Comparable[] keys) {
		this.keys = keys;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
