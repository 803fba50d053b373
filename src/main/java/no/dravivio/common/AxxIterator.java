package no.dravivio.common;

import java.util.Iterator;
import java.util.List;

/**
 * An iterator which also supprots iterating over more than one
 * element
 * 
 */
public interface AxxIterator<E> extends java.util.Iterator<E>
{
	/**
	 * Iterator constant denotin a unknown size
	 */
	public static final int UNKNOWN_SIZE = -1;
    /**
     * Marker for a size not yet computed; ChainedAxxIterator uses it to cache its summed size
     * lazily, kept apart from UNKNOWN_SIZE.
     */
    public static final int NOT_INITIALIZED = -2;
	/**
	 * Returns the next N elements.
	 * <br>With <tt>n = 1</tt> it returns the same element as
	 * {@link Iterator#next Iterator.next} would.
	 * <br>Where there is less than <tt>n</tt>
	 * elements, it returns as many as possible.
	 * @param n the numnber of elements to return
	 * @return next n elements
	 */
	Object[] next_n(int n);
    /**
	 * Returns the next N elements as a list.
	 * <br>With <tt>n = 1</tt> it returns the same element as
	 * {@link Iterator#next Iterator.next} would.
	 * <br>Where there is less than <tt>n</tt>
	 * elements, it returns as many as possible.
	 * @param n the numnber of elements to return
	 * @return next n elements
	 */
	List<E> nextN(int n);
	/**
	 * Returns a preferred size of the batch.
	 * <br>This can be used when one don't know exactly how
	 * many elements it wants to retrieve, and leave it
	 * to the iterator to choose.
	 * <br>This method is a place holder for optimization, as
	 * some iterators might perform better when reading a certain
	 * amount of elements
	 * @return preferred number of elements
	 */
	int getPreferredBatchSize();

	/**
	 * Implementations here may answer true even when the following next_n call yields an empty
	 * array, for example after filtering.
	 */
	boolean hasNext();
	/**
	 * If the returned value is -1, the iterator might
	 * contain any number of elements
	 * @return how many elements remains in the iterator.
	 */
	int size();
	/**
	 * The iterator is no longer needed. This iterator should not be used any more.
	 */
	void close();
}
