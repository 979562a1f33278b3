/*
 * Callback that ByteBufferDataOutput invokes every time it resets its buffer.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

public interface Clearable {
	public void clear();
}
