/*
 * Implements DataOutput over a fixed ByteBuffer, using separate control streams for flow control
 * with whoever drains that buffer. Each write puts into the buffer. On BufferOverflowException it
 * calls flushChunk, which sends READ_CHUNK, blocks for one byte on controlInput, resets the buffer
 * and the Clearable, and then retries the put. flush sends READ_COMPLETE when data is buffered and
 * resets the same way. The retry assumes a single primitive fits in an empty buffer. Multi-byte
 * values follow the buffer's byte order.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Flushable;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ByteBufferDataOutput implements DataOutput, Flushable, MethodInvokerConstants {
	private DataOutput controlOutput;
	private DataInput controlInput;
	private ByteBuffer buffer;
	private Clearable clearable;
	private Charset charset = Charset.forName("UTF-8");

	public ByteBufferDataOutput(DataOutput controlOutput, DataInput controlInput, ByteBuffer buffer, Clearable clearable) {
		this.controlOutput = controlOutput;
		this.controlInput = controlInput;
		this.buffer = buffer;
		this.clearable = clearable;
	}

	//--------------------------------------------------------------------------
	//  DataOutput methods
	//--------------------------------------------------------------------------
	
	public void write(int b) throws IOException {
		try {
			buffer.put((byte)b);
		}
		catch (BufferOverflowException e) {
			flushChunk();
			buffer.put((byte)b);
		}
	}
	
	public void write(byte[] b) throws IOException {
		if (b == null) throw new NullPointerException();

		write(b, 0, b.length);
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			// ByteBuffer.put copies nothing when len exceeds remaining, so the handler copies what
			// fits, flushes, and recurses on the rest. With 3 bytes free and len 10, 3 bytes go
			// now and write(b, off+3, 7) continues, splitting across as many chunks as needed.
			buffer.put(b, off, len);
		}
		catch (BufferOverflowException e) {
			int written = buffer.remaining();
			buffer.put(b, off, written);
			flushChunk();
			write(b, off+written, len-written);
		}
	}
	
	public void writeBoolean(boolean v) throws IOException {
		try {
			buffer.put(v ? BYTE_TRUE: BYTE_FALSE);
		}
		catch (BufferOverflowException e) {
			flushChunk();
			buffer.put(v ? BYTE_TRUE: BYTE_FALSE);
		}
	}
	
	public void writeByte(int v) throws IOException {
		try {
			buffer.put((byte)v);
		}
		catch (BufferOverflowException e) {
			flushChunk();
			buffer.put((byte)v);
		}
	}
	
	public void writeBytes(String s) throws IOException {
		write(s.getBytes());
	}
	
	public void writeChar(int v) throws IOException {
		try {
			buffer.putChar((char)v);
		}
		catch (BufferOverflowException e) {
			flushChunk();
			buffer.putChar((char)v);
		}
	}
	
	/**
	 * Writes each char as its high byte and then its low byte through write(int), so one char may
	 * be split across two chunks; writeChar keeps both bytes together.
	 */
	public void writeChars(String s) throws IOException {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			int v = s.charAt(i);
			write(v >>> 8 & 0xFF);
			write(v >>> 0 & 0xFF);
		}
	}
	
	public void writeDouble(double v) throws IOException {
		try {
			buffer.putDouble(v);
		}
		catch (BufferOverflowException e) {
			flushChunk();
			buffer.putDouble(v);
		}
	}
	
	public void writeFloat(float v) throws IOException {
		try {
			buffer.putFloat(v);
		}
		catch (BufferOverflowException e) {
			flushChunk();
			buffer.putFloat(v);
		}
	}
	
	public void writeInt(int v) throws IOException {
		try {
			buffer.putInt(v);
		}
		catch (BufferOverflowException e) {
			flushChunk();
			buffer.putInt(v);
		}
	}
	
	public void writeLong(long v) throws IOException {
		try {
			buffer.putLong(v);
		}
		catch (BufferOverflowException e) {
			flushChunk();
			buffer.putLong(v);
		}
	}
	
	public void writeShort(int v) throws IOException {
		try {
			buffer.putShort((short)v);
		}
		catch (BufferOverflowException e) {
			flushChunk();
			buffer.putShort((short)v);
		}
	}
	
	/**
	 * See DataOutputStream.writeUTF in Javadoc
	 */
	public void writeUTF(String str) throws IOException {
		// Encodes the string as UTF-8 and prefixes a four-byte int holding the encoded byte count,
		// not the character count. For "abc" that is writeInt(3) followed by three single-byte
		// writes, which may span chunks.
		ByteBuffer bb = charset.encode(str);
		int length = bb.limit();
	        
		writeInt(length);

		for (int i=0; i<length; i++) {
			write(bb.get());
		}
	}


	//--------------------------------------------------------------------------
	//  Flushable method
	//--------------------------------------------------------------------------

	public void flush() throws IOException {
		//signal that the buffer content is complete, but only if anything was written
		if (buffer.position() > 0) {
			controlOutput.writeByte(READ_COMPLETE);
		}
			
		clear();
	}


	//--------------------------------------------------------------------------
	//  Private methods
	//--------------------------------------------------------------------------

	private void flushChunk() throws IOException {
		//a special code is sent to signal that the local buffer still contains data and
		//that the client outstream needs to be read.  We only notify the server if we
		//have written to the buffer.  This could happen if someone immediately wrote
		//more bytes than the buffer can hold.
		if (buffer.position() > 0) {
			controlOutput.writeByte(READ_CHUNK);
			// Blocks until the other side answers with one byte, whose value is ignored, so the
			// clear below does not run before the buffer has been read.
			controlInput.readByte();
		}
			
		clear();
	}
	
	private void clear() {
		// The clearable is reset together with the buffer after both chunk flushes and final
		// flushes.
		buffer.clear();
		clearable.clear();
	}
}
