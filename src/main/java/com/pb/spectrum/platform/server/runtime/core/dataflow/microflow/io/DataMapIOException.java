package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;

/**
 * The DataMap I/O exception class.
 */
@SuppressWarnings("serial")
public class DataMapIOException extends SpectrumRuntimeException {

	/**
	 * Instantiates a new DataMap I/O exception.
	 * 
	 * @param message
	 *            the message
	 */
	public DataMapIOException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new DataMap I/O exception.
	 * 
	 * @param cause
	 *            the cause
	 */
	public DataMapIOException(Throwable cause) {
		super(cause);
	}

	/**
	 * Instantiates a new DataMap I/O exception.
	 * 
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public DataMapIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
