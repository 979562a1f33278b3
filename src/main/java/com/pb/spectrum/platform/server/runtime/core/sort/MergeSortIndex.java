package com.pb.spectrum.platform.server.runtime.core.sort;

/**
 * A SortIndex paired with the index of the input file it was read from, used by MergeSort.
 */
public class MergeSortIndex extends SortIndex
{

	// Attributes
	private int		   inputFileIndex;
	private SortIndex  sortIndex;

	public MergeSortIndex(int inputFileIndex, SortIndex sortIndex)
	{
		this.inputFileIndex = inputFileIndex;
		this.sortIndex      = sortIndex;
	}

	/**
	 * Implementation of the {@linkplain java.util.Comparable Comparable} interface's
	 * single method compareTo().
	 * <p>
	 * Ties between rows are broken by the index of the input file they were read from,
	 * and then by hash code.
	 *
	 * @param o The object to compare with this object
	 * @return -X if this &lt; o, 0 if this == o, X if this &gt; o
	 * @throws ClassCastException When o is not a MergeSortIndex
     */
	@Override
	public int compareTo(SortIndex o)
	{
		if (!(o instanceof MergeSortIndex))
			throw new ClassCastException("MergeSortIndex.compareTo(o) is " +
					"implemented only for o instanceof MergeSortIndex");

		// Default the return value to equal
		int result = 0;

		// If they aren't the same instance, try to differentiate them
		MergeSortIndex other = (MergeSortIndex) o;
		if (this != other)
		{
			result = sortIndex.compareTo(other.sortIndex);

			if (result == 0)
				// Break ties by input file index
				result = inputFileIndex - other.inputFileIndex;

			if (result == 0)
				// Resolve remaining ambiguity using the hash code
				result = hashCode() - other.hashCode();

			if (result == 0)
			{
				assert this == other;
			}
		}

		return result;
	}

	public int getInputFileIndex()
	{
		return inputFileIndex;
	}

	public void setInputFileIndex(int inputFileIndex)
	{
		this.inputFileIndex = inputFileIndex;
	}

	public SortIndex getSortIndex()
	{
		return sortIndex;
	}

	public void setSortIndex(SortIndex sortIndex)
	{
		this.sortIndex = sortIndex;
	}

	@Override
	public String toString()
	{
		return sortIndex.toString() + " inputFileIndex=" + inputFileIndex;
	}
}
