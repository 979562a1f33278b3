/*
 * A test over a long value; each implementation decides which values pass.
 */
package com.pb.spectrum.platform.server.runtime.core.processflow.engine;

public interface Condition {
	boolean evaluate(long value);
}
