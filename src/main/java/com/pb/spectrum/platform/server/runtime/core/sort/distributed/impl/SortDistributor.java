/*
 * Runs one distributed sort from the main node and returns its merged result. call() publishes a
 * SortRequest, then blocks on a latch until the expected number of sorted streams have arrived
 * through readFromStream. Sorters pull the unsorted rows through writeToStream, where each row
 * becomes a SortRecord of serialized bytes plus sort keys. readFromStream turns each sorted stream
 * back into SortIndex objects held in a bounded queue. createIterator then merges those queues
 * with MergingIterator and deserializes each row lazily as the caller iterates.
 */
package com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.sort.SortColumn;
import com.g1.dcg.stage.sort.SortException;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;
import com.pb.spectrum.platform.server.runtime.api.sort.distributed.DistributedSortRuntimePublisher;
import com.pb.spectrum.platform.server.runtime.api.sort.distributed.SortRequest;
import com.pb.spectrum.platform.server.runtime.core.dataflow.engine.Channel;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller.impl.InputPortDataMapInputAdapter;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.DataMapInput;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.Deserializer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.Serializer;
import com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.io.impl.SerializerFactory;
import com.pb.spectrum.platform.server.runtime.core.sort.ObjectDataMapSerializer;
import com.pb.spectrum.platform.server.runtime.core.sort.SortIndex;
import com.pb.spectrum.platform.server.runtime.core.sort.distributed.DistributedSortException;
import com.pb.spectrum.platform.server.runtime.core.sort.distributed.SortRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortDistributor implements Callable<Iterator<DataMap>>
{
    private final static Logger logger = LoggerFactory.getLogger(SortDistributor.class);
    /**
     * Bound on each sorter's queue; once 1000 records wait unread, readFromStream blocks in put
     * until the merging iterator takes some.
     */
    private static final int QUEUE_CAPACITY = 1000;
	private String id;
	private Channel inputChannel;
	private Thread thread;
	private SortColumn[] sortColumns;
	/**
	 * One sign per sort column, derived from the column's order, handed to every SortIndex built
	 * in readFromStream so comparisons follow each column's order.
	 */
	private int orders[];
	private int numSorters;
	private DistributedSortRuntimePublisher sortPublisher;
	private SerializerFactory serializerFactory;
	private int numExpectedResponses;
	private SortURLGenerator urlGenerator;
	private CountDownLatch latch;
	/**
	 * Synchronized because entries are added by readFromStream calls while call() and close() may
	 * walk it; list order sets the merge tie-break order.
	 */
	private List<SortIndexQueue> sorterOutputs = Collections.synchronizedList(new ArrayList<>());
	private ObjectDataMapSerializer odms = new ObjectDataMapSerializer(new DefaultDataMapFactory());
	private String serverId;
	private double mainNodeMultiplier;

	public SortDistributor(String id, Channel inputChannel,
			List<SortColumn> sortColumns, int numSorters,
			DistributedSortRuntimePublisher sortPublisher,
			SerializerFactory serializerFactory, int numExpectedResponses,
			SortURLGenerator urlGenerator, String serverId, double mainNodeMultiplier) {
		this.id = id;
		this.inputChannel = inputChannel;
		this.sortColumns = sortColumns.toArray(new SortColumn[sortColumns.size()]);
        this.orders = new int[sortColumns.size()];
        for(int i=0; i<sortColumns.size(); i++) {
            orders[i] = SortIndex.signum((sortColumns.get(i)).getOrder());
        }
		this.numSorters = numSorters;
		this.sortPublisher = sortPublisher;
		this.serializerFactory = serializerFactory;
		this.numExpectedResponses = numExpectedResponses;
		this.urlGenerator = urlGenerator;
		this.serverId = serverId;
		this.mainNodeMultiplier = mainNodeMultiplier;
	}

	public String getId() {
		return id;
	}

	@Override
	public Iterator<DataMap> call() throws Exception
	{
		try
		{
			// Kept so close() can interrupt the latch wait; cleared once the iterator exists, so a
			// later close() only closes the queues.
			thread = Thread.currentThread();
			// FIXME: do the url creation elsewhere
			URL requestUrl = urlGenerator.generateInput(id);
	        URL responseUrl = urlGenerator.generateOutput(id);
	        int actualNumExpectedResponses = numExpectedResponses;
	        SortRequest sortRequest = new SortRequest(id, requestUrl, responseUrl, sortColumns, numSorters, serverId, mainNodeMultiplier);

	        // One count per expected response; the latch must exist before any readFromStream
	        // call, since addSorterOutput counts it down.
	        latch = new CountDownLatch(actualNumExpectedResponses);
	        sortPublisher.startSort(sortRequest);

	        // Released once every expected sorter has registered its queue, not when their data is
	        // fully read; records keep streaming in while the caller iterates.
	        latch.await();

	        Iterator<DataMap> iter = createIterator();

	        thread = null;
			return iter;
		}
		catch (InterruptedException e)
		{
			// job was cancelled?
			return null;
		}
	}

	public void close() {
		for (SortIndexQueue dmi : sorterOutputs) {
			dmi.close();
		}

		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Serves one sorter's data pull; every call opens a fresh input port, so each caller reads the
	 * channel independently.
	 */
	public void writeToStream(OutputStream stream) throws DistributedSortException {

		Serializer serializer = serializerFactory.createSerializer();

		try {
			DataMap data;
			// TODO: move buffering into serializer
			serializer.initialize(new GZIPOutputStream(new BufferedOutputStream(stream)));
			DataMapInput input = getSorterInput();
			while ((data = input.read()) != null) {
				SortRecord sortRecord = convertToSortRecord(data);
				serializer.serialize(sortRecord);
			}
		} catch (Exception e) {
		  throw new DistributedSortException(e);
		} finally {
			// A failure while closing is only printed, so it never replaces a
			// DistributedSortException thrown by the loop.
			try {
				serializer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs once per sorted stream; registering the queue first counts down the latch, letting
	 * call() build the merge while this method is still filling the queue.
	 */
	public void readFromStream(InputStream stream) throws DistributedSortException {
		try {
			SortIndexQueue queueInput = new SortIndexQueue();
			addSorterOutput(queueInput);
			Deserializer deserializer = serializerFactory.createDeserializer();
			SortRecord sortRecord;
			try {
				// An EOFException from the deserializer is taken as a normal end of stream, the
				// same as a null record.
				deserializer.initialize(new GZIPInputStream(new BufferedInputStream(stream)));
				sortRecord = null;
				while ((sortRecord = deserializer.next(SortRecord.class)) != null) {
					queueInput.put(new SortIndex(sortRecord.getData(), sortRecord.getKeys(), orders));
				}
			} catch (EOFException e) {
				// done reading
			}
			catch (Exception e) {
			  throw new DistributedSortException(e);
			} finally {
				// Always marks end of data, even after a failure; without it the merging iterator
				// would block forever in take on this queue.
				queueInput.closeForWrite();
			}
		} catch (Exception e) {
		  throw new DistributedSortException(e);
		}
	}

	/**
	 * Each queue iterator blocks until its first record or end marker arrives. For example, heads
	 * 3 and 5 yield 3 first, and a sorter that sent nothing is dropped by MergingIterator.
	 */
	private Iterator<DataMap> createIterator() throws InterruptedException, SortException {
		List<Iterator<SortIndex>> iterators = new ArrayList<>();
		for (SortIndexQueue queue : sorterOutputs) {
			iterators.add(new SortIndexQueueIterator(queue));
		}

		return new DataMapConvertingIterator(new MergingIterator<>(iterators));
	}

	private DataMapInput getSorterInput() {
		return new InputPortDataMapInputAdapter(inputChannel.newInputPort());
	}

    /**
     * Adding the queue and counting down happen together under the lock, so the list holds every
     * counted queue when the latch opens.
     */
    private synchronized void addSorterOutput(SortIndexQueue sortOutput) {
    	this.sorterOutputs.add(sortOutput);
    	latch.countDown();
    }

    private DataMap convertToDataMap(byte[] bytes) throws Exception {
    	return odms.deserialize(bytes);
    }

    /**
     * The record carries both the whole serialized row and its sort keys; readFromStream rebuilds
     * a SortIndex from the same pair, and only the row bytes are deserialized at the end.
     */
    private SortRecord convertToSortRecord(DataMap data) throws Exception {
           byte[] bytes = odms.serialize(data);
           SortRecord sortRecord = new SortRecord();
           sortRecord.setData(bytes);
           @SuppressWarnings("rawtypes")
		   Comparable[] keys = SortIndex.getKeys(data, sortColumns);
           sortRecord.setKeys(keys);

           return sortRecord;
    }

	/*
	 *  A simple queue for SortIndex objects that you put items on
	 *  using put(), and end the list on closeForWrite().
	 */
	private class SortIndexQueue {

		/**
		 * Per-queue sentinel matched by identity, so no real record is ever taken for end of data.
		 */
		private final SortIndex END_DATA = new SortIndex();
		private BlockingQueue<SortIndex> queue;
	    private boolean closed;

	    public SortIndexQueue() {

	     queue = new LinkedBlockingQueue<SortIndex>(QUEUE_CAPACITY);
	    }

	    public void put(SortIndex data) throws InterruptedException {

			if (closed) {
				// Reached if close() runs while a sorter is still writing; readFromStream then
				// ends with a DistributedSortException.
				throw new RuntimeException("Queue has been closed and no longer accepts added items");
			}

			queue.put(data);
		}

	   /**
	    * Returns null once the sentinel was seen, after close(), or on interrupt; each null ends
	    * the iterator built on this queue.
	    */
	   public SortIndex take() throws InterruptedException {

	      if (closed) {
	    	  return null;
	      }

	      try {
	          SortIndex data = queue.take();
	          closed = data == END_DATA;

	          return !closed ? data : null;
	      } catch (InterruptedException e) {
	    	  return null;
	      }
	   }

	   public void close() {
	      closed = true;
	   }

	   public void closeForWrite() throws InterruptedException {

	       put(END_DATA);
	    }
	}

	private class SortIndexQueueIterator implements Iterator<SortIndex> {

		private SortIndex current;
		private SortIndexQueue queue;

		/**
		 * Reads one record ahead so hasNext can answer without blocking; the constructor itself
		 * may block until data arrives.
		 */
		SortIndexQueueIterator(SortIndexQueue queue) throws InterruptedException {
			this.queue = queue;
			current = queue.take();
		}

		@Override
		public boolean hasNext() {
			return current != null;
		}

		@Override
		public SortIndex next() {

			SortIndex next = current;

			try {
                current = queue.take();

                return next;
			} catch (InterruptedException e) {
			   // Restores the interrupt flag and returns null, so the interrupted thread can still
			   // see that it was interrupted.
			   Thread.currentThread().interrupt();
			   return null;
			}
		}
	}

	private class DataMapConvertingIterator implements Iterator<DataMap> {
		private Iterator<SortIndex> sortIndexIter;

		DataMapConvertingIterator(Iterator<SortIndex> iter) {
			sortIndexIter = iter;
		}

		@Override
		public boolean hasNext() {
			return sortIndexIter.hasNext();
		}

		@Override
		public DataMap next() {
			try {
				SortIndex sortIndex = sortIndexIter.next();
				return convertToDataMap(sortIndex.getData());
			} catch (Exception e) {
				// Deserialization failures surface unchecked, since Iterator.next cannot throw
				// checked exceptions.
				throw new RuntimeException(e);
			}
		}
	}
}
