/*
 * Serializes a Character as its two-byte char value with writeChar and reads it back with readChar
 * as a boxed Character.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CharSerializer implements Serializer {

	public Object read(DataInput input) throws IOException {
		return input.readChar();
	}

	public void write(DataOutput output, Object object) throws IOException {
		output.writeChar(((Character)object).charValue());
	}

}
