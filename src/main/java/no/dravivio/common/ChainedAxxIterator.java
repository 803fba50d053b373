/*
 * Presents a list of AxxIterators as one sequence, draining each in turn. Iterators may be added
 * only until the first hasNext, size or getPreferredBatchSize call, which fixes the list through
 * ensureInit. hasNext advances past exhausted iterators, and next_n reads only from the current
 * one.
 */
package no.dravivio.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Chains several iterators together.<br>
 * The iterators are consumed in the order they were added.
 * <br>When calling <tt>chained.size()</tt>, the sum of the sizes of the
 * iterators is returned, or UNKNOWN_SIZE if any of them returns UNKNOWN_SIZE.
 */
public class ChainedAxxIterator<E> extends AbstractAxxIterator<E>
{
	private Iterator<AxxIterator<E>> iterIterator;
	private Collection<AxxIterator<E>> iters;
	private AxxIterator<E> currentAxxIter = null;
	private boolean init = false;
	private boolean closed = false;
	/**
	 * Holds NOT_INITIALIZED until size first runs; after that it keeps the computed total.
	 */
	private int size = NOT_INITIALIZED;
	public ChainedAxxIterator()
	{
		iters = new ArrayList<AxxIterator<E>>();
	}
	public ChainedAxxIterator(Collection<AxxIterator<E>> iterators)
	{
		iters = new ArrayList<AxxIterator<E>>(iterators);
	}
	public void add(AxxIterator<E> iter )
	{
		// Once iteration has begun or the chain is closed, the list is fixed.
		if( init || closed )
		{
			throw new IllegalStateException("Cannot add iterators after started using");
		}
		iters.add(iter);
	}
	/**
	 * Runs once; a chain closed before first use stays uninitialised and so reports no elements.
	 */
	private final void ensureInit()
	{
		if( ! (closed || init ) )
		{
			iterIterator = iters.iterator();
			if( iterIterator.hasNext() )
			{
				currentAxxIter = iterIterator.next();
			}
			init = true;
		}
	}
	public Object[] next_n(int n)
	{
		Object[] result;
		if( hasNext() )
		{
			// A batch never spans two iterators: if the current one has 2 left and n is 5, only 2
			// come back.
			result = currentAxxIter.next_n(n);
		}		
		else
		{
			result = new Object[0];
		}
		return result;
	}
	public boolean hasNext()
	{
		ensureInit();
		boolean result = true;
		if( currentAxxIter != null )
		{
			if( currentAxxIter.hasNext() )
			{
				return true;
			}
			// The current iterator is exhausted, so skip to the first remaining one that still has
			// elements.
			currentAxxIter = null;			
			result = false;
			while( iterIterator.hasNext() )
			{
				AxxIterator<E> axxIter = iterIterator.next();
				if( axxIter.hasNext() )
				{
					currentAxxIter = axxIter;
					result = true;
					break;
				}
			}		
		}
		else
		{
			result  = false;
		}
		return result;
	}
	public int size()
	{
		ensureInit();
		// Summed once and cached, so later calls return the first total even after elements are
		// consumed: sizes 3 and 4 give 7, and any UNKNOWN_SIZE makes the whole UNKNOWN_SIZE.
		if( size == NOT_INITIALIZED )
		{
			size = 0;
			Iterator<AxxIterator<E>> iter = iters.iterator();
			while( iter.hasNext() )
			{
				AxxIterator<E> axxIter = iter.next();
				int isize = axxIter.size();
				if( isize == UNKNOWN_SIZE )
				{
					size = UNKNOWN_SIZE;
					break;
				}				
                size += isize;
            }
		}
		return size;
	}
	
	public int getPreferredBatchSize()
	{
		ensureInit();
		if( currentAxxIter != null )
		{
			return currentAxxIter.getPreferredBatchSize();
		}
		return super.getPreferredBatchSize();
	}
	
	public void close()
	{
		// Closes every added iterator, including ones already drained.
		Iterator<AxxIterator<E>> iter = iters.iterator();
		while( iter.hasNext() )
		{
			iter.next().close();
		}
		closed = true;
	}
	
	public Collection<AxxIterator<E>> getIterators()
	{
		// The live internal list is returned, so changes to it alter the chain.
		return iters;
	}

}
