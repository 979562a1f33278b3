/*
 * Serializes a Double as its eight-byte value with writeDouble and reads it back with readDouble
 * as a boxed Double.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DoubleSerializer implements Serializer {

	public Object read(DataInput input) throws IOException {
		return input.readDouble();
	}

	public void write(DataOutput output, Object object) throws IOException {
		output.writeDouble(((Double)object).doubleValue());
	}

}
