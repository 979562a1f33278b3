package com.pb.spectrum.platform.server.runtime.core.sort.distributed.impl;

import com.g1.dcg.stage.sort.SortException;

import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A non threadsafe iterator that merges results in sorted order from a list of iterators as long as the
 * iterators are individually sorted.
 * @param <E> the type of element being iterated over
 */
public class MergingIterator<E extends Comparable<? super E>> implements Iterator<E> {

	PriorityQueue<CompIterator<E>> queue;

	public MergingIterator(List<Iterator<E>> iterators) throws SortException {
		queue = new PriorityQueue<>();
		long count = 0;
		for (Iterator<? extends E> iter : iterators) {
			if (iter.hasNext()) {
				queue.add(new CompIterator<>(count++, iter));
			}
		}
	}

	@Override
	public boolean hasNext() {
		return !queue.isEmpty();
	}

	@Override
	public E next() {

		CompIterator<E> next = queue.remove();
		E nextValue = next.next();

		if (next.hasNext()) {
			queue.add(next);
		}

		return nextValue;
	}

	private static class CompIterator<E extends Comparable<? super E>> implements Iterator<E>, Comparable<CompIterator<E>> {

		long index;
		E peekElem;
		Iterator<? extends E> it;

		public CompIterator(long index, Iterator<? extends E> it) {
			this.index = index;
			this.it = it;
			if (it.hasNext()) {
				this.peekElem = it.next();
			} else {
				this.peekElem = null;
			}
		}

		@Override
		public boolean hasNext() {
			return this.peekElem != null;
		}

		@Override
		public E next() {
			E ret = peekElem;
			if (it.hasNext()) {
				this.peekElem = it.next();
			} else {
				this.peekElem = null;
			}
			return ret;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int compareTo(CompIterator<E> o) {
			// If 'peekElem' is null, that means there is not another element for this
			// iterator, so sort it to the last.
			if (this.peekElem == null) {
				return 1;
			}

			int compareValue = this.peekElem.compareTo(o.peekElem);

			if (compareValue == 0) {
				compareValue = (this.index < o.index ? -1 : this.index == o.index ? 0 : 1);
			}

			return compareValue;
		}
	}
}
