/*
 * Callable that feeds every record from a source iterator into a SortIndexRowSorter, sorts it, and
 * returns the sorter's sort index iterator. Each record's keys and data go to add. The count is
 * read once reading ends, and read time and sort time are logged separately.
 */
package com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl;

import com.pb.spectrum.platform.server.runtime.core.sort.SortIndex;
import com.pb.spectrum.platform.server.runtime.core.sort.SortIndexRowSorter;
import com.pb.spectrum.platform.server.runtime.core.sort.distributed.SortRecord;

import java.io.Closeable;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedSorter implements Callable<Iterator<SortIndex>> {

	private final static Logger logger = LoggerFactory.getLogger(DistributedSorter.class);

	private String sortId;
	private String sorterId;
	private Iterator<SortRecord> iter;
	private SortIndexRowSorter sorter;

	public DistributedSorter(String sortId, String sorterId, SortIndexRowSorter sorter, Iterator<SortRecord> iter) {
		this.sortId = sortId;
		this.sorterId = sorterId;
		this.sorter = sorter;
		this.iter = iter;
	}

	public String getSortId() {
		return sortId;
	}

	public String getSorterId() {
		return sorterId;
	}

	@Override
	public Iterator<SortIndex> call() throws Exception {
		logger.info("Starting");
		long start = System.currentTimeMillis();
		try {
	        while (iter.hasNext()) {
	        	SortRecord data = iter.next();
	        	sorter.add(data.getKeys(), data.getData());
	        }
	        long endRead = System.currentTimeMillis();
	        // Count is taken after all adds and before sort, and is logged with the timings.
	        long count = sorter.getCount();
	        sorter.sort();
	        long endSort = System.currentTimeMillis();
	        logger.info("Records: {}, Read Time: {}ms, Sort Time: {}ms", count, endRead-start, endSort-endRead);
	        return sorter.getSortIndexIterator();
		} finally {
			// Runs even when add or sort throws, so a Closeable source is always closed; the
			// returned iterator comes from the sorter, not the source.
			if (iter instanceof Closeable) {
				((Closeable)iter).close();
			}
		}
	}
}
