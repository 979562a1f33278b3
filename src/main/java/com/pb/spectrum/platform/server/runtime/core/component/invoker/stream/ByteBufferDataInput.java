/*
 * Reads DataInput values from a shared ByteBuffer that another side fills chunk by chunk, using a
 * separate control input and output as a handshake. Before the first read after construction or
 * clear, fetchData consumes one control byte and rewinds the buffer. When a read runs off the end,
 * fetchChunk writes FINISHED_READING to the control output and then consumes the next control byte
 * the same way. A primitive value therefore never spans two chunks; readFully, and readUTF through
 * it, copy byte arrays across chunk boundaries.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class ByteBufferDataInput implements DataInput, Clearable, MethodInvokerConstants { 
	private DataInput controlInput;
	private DataOutput controlOutput;
	private ByteBuffer buffer;
	/**
	 * True until a control byte has been consumed; each read method checks it first, so the buffer
	 * is read only after the other side has signalled data.
	 */
	private boolean needsData = true;
	/**
	 * Used only by readUTF to decode the string bytes.
	 */
	private Charset charset = Charset.forName("UTF-8");

	public ByteBufferDataInput(DataInput controlInput, DataOutput controlOutput, ByteBuffer buffer) {
		this.controlInput = controlInput;
		this.controlOutput = controlOutput;
		this.buffer = buffer;
	}

	//--------------------------------------------------------------------------
	//  DataInput methods
	//--------------------------------------------------------------------------

	public boolean readBoolean() throws IOException {
		if (needsData) {
			fetchData();
		}

		try {
			// Only the byte 1 reads as true; 0 and every other value read as false.
			return buffer.get() == 1;
		}
		catch (BufferUnderflowException e) {
			// An underflow leaves the position unchanged, so any unread tail of this chunk is
			// dropped and the value is read again from the start of the next chunk.
			fetchChunk();                    
		}

		byte b = buffer.get();
		return b == 1;
	}
    
	public byte readByte() throws IOException {
		if (needsData) {
			fetchData();
		}

		try {
			return buffer.get();
		}
		catch (BufferUnderflowException e) {
			fetchChunk();                    
		}

		return buffer.get();
	}
	
	public char readChar() throws IOException {
		if (needsData) {
			fetchData();
		}

		try {
			return buffer.getChar();
		}
		catch (BufferUnderflowException e) {
			fetchChunk();                    
		}

		return buffer.getChar();
	}
	
	public double readDouble() throws IOException {
		if (needsData) {
			fetchData();
		}

		try {
			return buffer.getDouble();
		}
		catch (BufferUnderflowException e) {
			fetchChunk();                    
		}

		return buffer.getDouble();
	}
	
	public float readFloat() throws IOException {
		if (needsData) {
			fetchData();
		}

		try {
			return buffer.getFloat();
		}
		catch (BufferUnderflowException e) {
			fetchChunk();                    
		}

		return buffer.getFloat();
	}
	
	public void readFully(byte[] b) throws IOException {
		if (b == null) throw new NullPointerException();

		readFully(b, 0, b.length);
	}
	
	public void readFully(byte[] b, int off, int len) throws IOException {
		if (needsData) {
			fetchData();
		}

		// Fast path when the whole requested range is already in this chunk.
		if (len <= buffer.remaining()) {
			buffer.get(b, off, len);
		}
		else {
			int chunkSize = buffer.remaining();
			int limit;
			
			// Example: capacity 8, position 5, len 10 copies 3 bytes, fetches a chunk, then copies
			// min(7, limit 8) = 7 bytes, and len reaches 0.
			while (len > 0) {
				buffer.get(b, off, chunkSize);
    	        
				off += chunkSize;
				len -= chunkSize;
    	        
				// No fetch after the last piece, so the next read continues in the current chunk.
				if (len > 0) {
					fetchChunk();
				}
    	        
				limit = buffer.limit();
				// Later chunks are read from position 0, so at most limit bytes are taken from
				// each one.
				chunkSize  = len > limit ? limit : len;                    
			}                
		}
	}
	
	public int readInt() throws IOException {
		if (needsData) {
			fetchData();
		}

		try {
			return buffer.getInt();
		}
		catch (BufferUnderflowException e) {
			// With, for example, two bytes left, getInt throws without moving; those two bytes are
			// skipped and all four bytes come from the next chunk.
			fetchChunk();                    
		}

		return buffer.getInt();
	}
	
	public String readLine() throws IOException {
		throw new UnsupportedOperationException("This method is not implemented");
	}
	
	public long readLong() throws IOException {
		if (needsData) {
			fetchData();
		}

		try {
			return buffer.getLong();
		}
		catch (BufferUnderflowException e) {
			fetchChunk();                    
		}

		return buffer.getLong();
	}
	
	public short readShort() throws IOException {
		if (needsData) {
			fetchData();
		}
	
		try {
			return buffer.getShort();
		}
		catch (BufferUnderflowException e) {
			fetchChunk();                    
		}

		return buffer.getShort();
	}

	/**
	 * See DataInputStream.readUTF in Javadoc
	 */
	public String readUTF() throws IOException {
		if (needsData) {
			fetchData();
		}

		// The length prefix is a four-byte int read through readInt, not a two-byte length, and
		// the bytes are decoded as standard UTF-8.
		int numBytes = readInt();

		byte[] bytes = new byte[numBytes];
		// readFully can cross chunks, so a string is not limited to the bytes left in one buffer.
		readFully(bytes);

		CharBuffer cb = charset.decode(ByteBuffer.wrap(bytes));
        
		return cb.toString();
	}
	
	public int readUnsignedByte() throws IOException {
		if (needsData) {
			fetchData();
		}

		try {
			// Masking maps the signed byte to 0 through 255; for example, -1 becomes 255.
			return buffer.get() & 0xFF;
		}
		catch (BufferUnderflowException e) {
			fetchChunk();                    
		}

		return buffer.get() & 0xFF;	
	}
	
	public int readUnsignedShort() throws IOException {
		if (needsData) {
			fetchData();
		}

		try {
			return buffer.getShort() & 0xFFFF;
		}
		catch (BufferUnderflowException e) {
			fetchChunk();                    
		}

		return buffer.getShort() & 0xFFFF;	
	}
	
	public int skipBytes(int n) throws IOException {
		throw new UnsupportedOperationException("This method is not implemented");
	}



	//--------------------------------------------------------------------------
	//  Clearable methods
	//--------------------------------------------------------------------------

	public void clear() {
		// Forces the next read to consume a fresh control byte before it touches the buffer.
		needsData = true;
		buffer.clear();
	}
        
	private void fetchData() throws IOException {
		// The control byte's value is ignored; it only marks that the buffer holds new data.
		controlInput.readByte();
		// clear sets position 0 and limit to capacity, so reads may cover the whole buffer
		// whatever amount was written.
		buffer.clear();

		needsData = false;
	}
	    
	private void fetchChunk() throws IOException {
		// Tells the other side this chunk is consumed before reading the control byte that
		// announces the next one.
		controlOutput.writeByte(FINISHED_READING);
		fetchData();
	}
}
