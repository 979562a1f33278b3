/*
 * Shared codes: control bytes for buffer flow control, the encoding of booleans, a 524288-byte
 * default buffer size and a default reply timeout.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

public interface MethodInvokerConstants {
	public static final byte READ_COMPLETE = 0;
	public static final byte READ_CHUNK = 1;
	public static final byte FINISHED_READING = 2;
	public static final long DEFAULT_BUFFER_SIZE = 512L*1024L;
	public static final byte BYTE_FALSE = 0;
	public static final byte BYTE_TRUE = 1;

	public static final int DEFAULT_REPLY_TIMEOUT = -1;
}
