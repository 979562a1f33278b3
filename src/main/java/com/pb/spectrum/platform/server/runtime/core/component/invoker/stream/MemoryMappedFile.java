/*
 * Maps a file read-write into a native-order ByteBuffer: either an existing file at its current
 * length, or a newly created, uniquely named file under dir/mmap at a requested size.
 * getByteBuffer exposes the mapping within the package. close drops the buffer reference, closes
 * the channel and tries to delete the file, and finalize calls close. A created file is also
 * marked for deletion when the JVM exits.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.rmi.server.UID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemoryMappedFile implements Closeable {
	private static final Log log = LogFactory.getLog(MemoryMappedFile.class);

	private File tempFile;
	private FileChannel dataChannel;
	private ByteBuffer buffer;
	private long size;


	MemoryMappedFile(File file) throws IOException {
		tempFile = file;

		if (!file.exists())
			throw new FileNotFoundException("File must exist prior to calling this constructor");

		mapFile(file, file.length());

		this.size = file.length();
	}

	MemoryMappedFile(String name, int index, long size, String dir) throws IOException {
		File mappedFileDirectory = new File(dir, "mmap");

		if (!mappedFileDirectory.exists() && !mappedFileDirectory.mkdirs()) {
			throw new IOException("Unable to create mmap temp directory: "+mappedFileDirectory);
		}

		tempFile = createTempFile(name, mappedFileDirectory, index);

		// Mapping READ_WRITE past the end grows the new empty file to size bytes.
		mapFile(tempFile, size);

		this.size = size;
	}


	public long getSize() {
		return size;
	}


	public File getFile() {
		return tempFile;
	}

	ByteBuffer getByteBuffer() {
		return buffer;
	}
	
	public void close() {
		//allow garbage collector to unmap the byte buffer which will allow
		//us to close the channel and delete the file.
		buffer = null;

		try {
			dataChannel.close();
		}
		catch (IOException e) {
			log.debug("Unable to close FileChannel: "+dataChannel, e);
		}
		
		//deleting may fail while the file is still memory mapped
		if (!tempFile.delete()) {
			log.debug("Unable to delete temporary memory mapped file: "+tempFile.getAbsolutePath());
		}
		else {
			log.debug("Successfully deleted temporary memory mapped file: "+tempFile.getAbsolutePath());
		}			
	}

	private File createTempFile(String name, File mappedFileDirectory, int index) throws IOException {
		// UID keeps names unique on the host; its text contains colons, which are replaced so the
		// file name holds none.
		String key = name+"-"+new UID()+"-"+index;
		key = key.replace(':','-');

		File file = new File(mappedFileDirectory, key+".mmap");

		if (log.isDebugEnabled())
			log.debug("Memory Mapped File="+file);

		// A leftover file of the same name is removed, so the mapping starts from a new empty
		// file.
		if (file.exists()) {
			file.delete();
		}

		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("Unable to create memory map file: "+file);
		}

		file.deleteOnExit();
		
		return file;
	}

	private void mapFile(File file, long size) throws IOException {
		dataChannel = new RandomAccessFile(file, "rw").getChannel();
		buffer = dataChannel.map(FileChannel.MapMode.READ_WRITE, 0, size);
		// Native order applies to every multi-byte get and put made through this buffer.
		buffer.order(ByteOrder.nativeOrder());

		// Leaves position 0 and limit at the mapped size.
		buffer.clear();
	}

	/**
	 * Runs close when the object is collected, so a mapping that was never closed still has its
	 * channel closed and deletion attempted.
	 */
	protected void finalize() {
		close();
	}
}
