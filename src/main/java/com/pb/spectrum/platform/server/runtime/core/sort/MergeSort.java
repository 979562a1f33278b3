package com.pb.spectrum.platform.server.runtime.core.sort;

import com.g1.dcg.stage.sort.SortColumn;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * External p-way merge sort over sets of temporary files.
 */
public class MergeSort
{

	/**
	 * Output is flushed every 10000 rows of a run, e.g. after rows 10000 and 20000. runLength
	 * restarts at 0 for each run, so a run shorter than 10000 rows is never flushed here.
	 */
	private static final int RESET_INTERVAL = 10000;

	// Standard instrumentation
	private static Log log = LogFactory.getLog(MergeSort.class);

	// Attributes (sorting)
	private long		 n;
	private int 	     p;
	private SortColumn[] sortColumns;
	private int[]        orders;
	private boolean	     useCompressedStream;

	// Attributes (auxiliary storage)
	private File[] files;

	// Attributes (status flags)
	boolean[] endOfRuns;
	boolean[] endOfFiles;
	/**
	 * Starts true so that sort() runs at least one merge pass.
	 */
	boolean   multipleRuns = true;
	/**
	 * Kept across passes and not reset per merge. If the very first run is empty it stays 0, and
	 * sort() then returns an empty list.
	 */
	int	      outputFileCount = 0;
	private boolean multipleRunsFlag;

	private String tmpDir;

	private static final String TEMP_FILENAME = "merge";

	/**
	 * unsortedFiles must hold at least p files, and only the first p are used. From the second
	 * pass on they are overwritten as output targets. p temp files are created in tmpDir.
	 */
	MergeSort(ArrayList<File> unsortedFiles, int p, SortColumn[] sortColumns, int[] orders, long rows, boolean useCompressedStream,
			  String tmpDir) throws IOException
	{
		this.useCompressedStream = useCompressedStream;
		this.n = rows;
		this.p = p;
		this.sortColumns = sortColumns;
		this.orders = orders;
		this.tmpDir = tmpDir;

		assert unsortedFiles != null;
		assert p >= 1;
		assert sortColumns != null;
		assert orders != null;

		if (log.isDebugEnabled())
			log.debug("p=" + p);
		if (log.isDebugEnabled())
			log.debug("sortColumns=" + ArrayUtils.toString(sortColumns));
		if (log.isDebugEnabled())
			log.debug("orders=" + ArrayUtils.toString(orders));

		// The first p files are new temporary files, the last p files are the unsorted input files
		files = new File[2 * p];
		for (int offset = 0; offset < 2 * p; offset++)
		{
			if (offset < p)
			{
				files[offset] = File.createTempFile(TEMP_FILENAME, null, new File(this.tmpDir));
				// Ensure the temporary file is deleted on JVM exit
				files[offset].deleteOnExit();
			}
			else
			{
				files[offset] = unsortedFiles.get(offset - p);
			}
		}
	}

	/**
	 * Alternates passes between the temp set (0..p-1) and the caller's set (p..2p-1) until one
	 * pass leaves no need for another. Returned temp files are not deleted here, so the caller
	 * must remove them.
	 */
	public List<File> sort() throws IOException, ClassNotFoundException
	{
		List<File> result = new ArrayList<File>(p);
		int inputFileOffset =  p;
		int outputFileOffset = 0;

		try
		{
			int size = 0;

			// Loop through merging to and from i/o files until only 1 run remains
			while (multipleRuns)
			{
				// Merge one pass
				size = merge(inputFileOffset, outputFileOffset);

				assert size <= n; // Simple check of merge function

				// Switch input (source) and output (target) file sets
				if (multipleRuns)
				{
					// Switch is not needed on the last run, which is stored in the outputFileOffset set
					// of files; see below.
					inputFileOffset  = inputFileOffset  == 0 ? p : 0;
					outputFileOffset = outputFileOffset == 0 ? p : 0;
					assert (inputFileOffset == 0 && outputFileOffset == p) ||
							(inputFileOffset == p && outputFileOffset == 0);
				}
			}

			// Last output set of outputFileOffset has the sorted result (possibly more than one file)
			for (int i = 0; i < outputFileCount; i++)
			{
				// When the last pass wrote to offset p, the result is the caller's own input
				// files.
				result.add(files[i + outputFileOffset]);
			}
		}
		finally
		{
			// Clean up the temporary files which are not returned to the caller
			for (int i = 0; i < p; i++)
			{
				int offset = i;

				if (files[offset] != null && !result.contains(files[offset]))
				{
					delete("MergeSort temporary file[" + i + "]", files[offset]);
				}
			}
		}

		return result;
	}

	/**
	 * Reads at most one record from the given file, so the set never holds more than one entry per
	 * input file. An end-of-run marker blocks that file until the next run. EOF blocks it for the
	 * rest of the pass.
	 */
	private void add(Set set, int inputFileIndex, DataInputStream[] objectInputStreams) throws IOException, ClassNotFoundException
	{
		if (!endOfFiles[inputFileIndex] && !endOfRuns[inputFileIndex])
		{
			try
			{
				SortIndex sortIndex = SortIndex.read(sortColumns, orders, objectInputStreams[inputFileIndex]);
				if (sortIndex.isEndOfRun())
				{
					endOfRuns[inputFileIndex] = true;
				}
				else
				{
					MergeSortIndex mergeSortIndex = new MergeSortIndex(inputFileIndex, sortIndex);
					set.add(mergeSortIndex);
				}
			}
			catch (EOFException e)
			{
				endOfFiles[inputFileIndex] = true;
			}
		}
	}

	/**
	 * A fresh array is all false. It must be replaced before each run's refill, otherwise add()
	 * would keep skipping every file whose previous run ended.
	 */
	private void setEndOfRuns()
	{
		endOfRuns = new boolean[p];
	}

	private void setEndOfFiles()
	{
		endOfFiles = new boolean[p];
	}

	private boolean getEndOfFiles()
	{
		for (int inputFileIndex = 0; inputFileIndex < p; inputFileIndex++)
		{
			if (!endOfFiles[inputFileIndex])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * One pass merges the k-th run of every input file into one output run, placing output runs
	 * round-robin over the p output files. Sets multipleRuns when another pass is needed and
	 * returns the longest run written.
	 */
	private int merge(int inputFileOffset, int outputFileOffset) throws IOException, ClassNotFoundException
	{
		int runLength    = 0;
		int maxRunLength = 0;

		TreeSet treeSet = new TreeSet();
		DataInputStream[] objectInputStreams = new DataInputStream[p];
		DataOutputStream[] objectOutputStreams = new DataOutputStream[p];

		try
		{
			// Allow file marks to be set
			setEndOfFiles();

			// Allow run marks to be set
			setEndOfRuns();

			// Assume that this merge will complete the sort
			multipleRuns = false;

			// Assume that this merge is NOT the first to have multiple runs
			multipleRunsFlag = false;

			// Open selected i/o files
			for (int inputFileIndex = 0; inputFileIndex < p; inputFileIndex++)
			{
				objectInputStreams[inputFileIndex] =
						StreamFactory.getDataInputStream(files[inputFileIndex + inputFileOffset],
								useCompressedStream);

				// Load first set of file handles and SortIndices
				add(treeSet, inputFileIndex, objectInputStreams);
			}

			// Open output file(s)
			int outputFileIndex;
			for (outputFileIndex = 0; outputFileIndex < p; outputFileIndex++)
			{
				objectOutputStreams[outputFileIndex] =
						StreamFactory.getDataOutputStream(files[outputFileIndex + outputFileOffset],
								useCompressedStream);
			}

			// The opening loop left the index at p, so writing restarts at the first output file.
			outputFileIndex = 0;

			// Merge the p input files to the p output files with a p-way merge, one run at a time
			while (true)
			{
				// Write the next sorted run from the input files into the current output file
				while (treeSet.size() > 0)
				{
					// Get next sorted record
					MergeSortIndex mergeSortIndex = (MergeSortIndex) treeSet.first();
					// Removed before the refill, because the next record from the same file may
					// become the new first entry.
					treeSet.remove(mergeSortIndex);

					// Write to the current output file (current value of outputFileIndex)
					SortIndex.write(mergeSortIndex.getSortIndex(), sortColumns,
							objectOutputStreams[outputFileIndex]);

					// Increment length of the current run for this overall merge pass
					runLength++;

					// Flush the output stream periodically
					if ((runLength % RESET_INTERVAL) == 0)
						objectOutputStreams[outputFileIndex].flush();

					// Refill from the input file the record came from
					add(treeSet, mergeSortIndex.getInputFileIndex(), objectInputStreams);
				}

				// At the end of a run, write end-of-run indicator to the current output file
				SortIndex.writeEndOfRun(objectOutputStreams[outputFileIndex]);

				// Save if this run is longer than the last run
				maxRunLength = Math.max(maxRunLength, runLength);

				// Stop on an empty run, when all rows are in one run, or when all input files are exhausted
				if ((runLength == 0) || (runLength >= n) || getEndOfFiles())
				{
					// Count the output file that holds the final non-empty run
					if (runLength > 0)
						outputFileCount = outputFileIndex + 1;
					break;
				}

				// Once the output files have wrapped around, another merge pass is needed
				if (multipleRunsFlag)
					multipleRuns = true;

				// Reset only after maxRunLength has taken this run's length.
				runLength = 0;

				// Reset run status flags before resuming read of the input files
				setEndOfRuns();

				// Load the first SortIndices of the next run from each input file
				for (int inputFileIndex = 0; inputFileIndex < p; inputFileIndex++)
				{
					add(treeSet, inputFileIndex, objectInputStreams);
				}

				// Remember the number of output files used, then move on to the next one (round-robin)
				outputFileCount = outputFileIndex + 1;
				outputFileIndex++;
				if (outputFileIndex == p)
				{
					outputFileIndex = 0;
					// Output files now start receiving a second run. From here on, any run that
					// does not end the pass sets multipleRuns.
					multipleRunsFlag = true;
				}
			}
		}
		finally
		{
			if (objectOutputStreams != null)
			{
				for (int outputFileIndex = 0; outputFileIndex < objectOutputStreams.length; outputFileIndex++)
				{
					StreamFactory.silentClose(objectOutputStreams[outputFileIndex]);
				}
			}

			if (objectInputStreams != null)
			{
				for (int inputFileIndex = 0; inputFileIndex < objectInputStreams.length; inputFileIndex++)
				{
					StreamFactory.silentClose(objectInputStreams[inputFileIndex]);
				}
			}
		}

		// Return size of the largest run in the output file
		if (log.isDebugEnabled()) log.debug("maxRunLength=" + maxRunLength);
		// sort() asserts this value does not exceed n.
		return maxRunLength;
	}

	public void delete(String description, File file)
	{
		// Ignore a null file reference
		if (file != null)
		{
			if (file.delete())
			{
				if (log.isTraceEnabled()) log.trace("Deleted " + (description == null ? "" : description + " ") + file);
			}
			else
			{
				if (log.isDebugEnabled()) log.debug("Unable to delete " + (description == null ? "" : description + " ") + file);
			}
		}
	}

}
