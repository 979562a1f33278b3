/*
 * Exception type for distributed sort failures; its three constructors pass a message, a cause or
 * both straight to SpectrumException.
 */
package com.pb.spectrum.platform.server.runtime.core.sort.distributed;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class DistributedSortException extends SpectrumException {

	public DistributedSortException(String message, Throwable cause) {
		super(message, cause);
	}

	public DistributedSortException(String message) {
		super(message);
	}

	public DistributedSortException(Throwable cause) {
		super(cause);
	}
}
