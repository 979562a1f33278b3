/*
 * Serializes byte arrays as a four-byte length followed by the raw bytes. read allocates a new
 * array of the length it reads. load refills a caller-supplied array in place. store produces the
 * same form as write.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ByteArraySerializer implements MutableSerializer {

	public Object read(DataInput input) throws IOException {
		int size = input.readInt();
		byte[] bytes = new byte[size];
		input.readFully(bytes);
		return bytes;
	}

	public void write(DataOutput output, Object object) throws IOException {
		byte[] bytes = (byte[])object;
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	public void load(DataInput input, Object object) throws IOException {
		byte[] bytes = (byte[])object;
		int size = input.readInt();
		assert size == bytes.length;
		input.readFully(bytes);
	}

	public void store(DataOutput output, Object object) throws IOException {
		write(output, object);
	}

}
