/*
 * Supplies defaults for AxxIterator, so subclasses need only provide next_n, hasNext, size and
 * close: next is built on next_n(1), nextN wraps a batch as a list, and remove is refused.
 */
package no.dravivio.common;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Default implementation for iterators
 */
public abstract class AbstractAxxIterator<E> implements AxxIterator<E> {

	public int getPreferredBatchSize() {
		return 1;
	}

	public E next() {
		Object[] objects = next_n(1);
		if( objects != null && objects.length > 0) {
			return (E)objects[0];
		}

		// An empty batch need not mean the end, so retry while hasNext reports more; a
		// NoSuchElementException thrown by a retry is ignored and hasNext is checked again.
		while(hasNext()) {
			try {
				objects = next_n(1);
				if( objects != null && objects.length > 0) {
					return (E)objects[0];
				}
			} catch ( NoSuchElementException nsee ) {
			}
		}

		throw new NoSuchElementException();
	}

	public List<E> nextN(int n) {
		if( !hasNext() ) {
			throw new NoSuchElementException();
		}
		Object[] next_n = next_n(n);

		return Arrays.asList((E[])next_n);
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
