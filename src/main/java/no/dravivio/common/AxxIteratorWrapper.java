package no.dravivio.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

/**
 * Wraps a "standard" iterator and (optinally) performs a closure/transformation on each object.
 * <br>This iterator wraps all calls to the next_n,
 * close and hasnext method(s).
 * <br>Use this to create an AxxIterator from a Java iterator and perhaps apply a filter<br>
 */
public class AxxIteratorWrapper<E> extends AbstractAxxIterator<E>
{
	private AxxIterator<E> iter;
	private Closure closure = null;
	private Transformer transformer = null;
	private Predicate predicate = null;
	
	private static final int NONE = 0;
	private static final int CLOSURE = 1;
	private static final int TRANSFORM = 2;
	private static final int FILTER = 3;
	
	/**
	 * Fixed at construction; selects which of closure, transformer or predicate next_n applies,
	 * while the other two stay null.
	 */
	private final int action;
	private static final int UNKNOWN_BATCH_SIZE = -1;
	/**
	 * Stays -1 only for the plain Iterator constructor; getPreferredBatchSize then falls back to
	 * 1.
	 */
	private int wrapBatchSize = UNKNOWN_BATCH_SIZE;	
	
	/**
	 * Adapts a java.util.Iterator to AxxIterator; after close it reports no elements and size 0,
	 * and next_n throws.
	 */
	private static class IteratorWrapper<E> extends AbstractAxxIterator<E> {
        private Iterator<E> iter;
        private int size;
        private boolean closed = false;

        public IteratorWrapper(Iterator<E> iter, int size) {
            this.iter = iter;
            this.size = size;
        }

        public Object[] next_n(int n) {
            if( closed ) {
                throw new NoSuchElementException();
            }
            // Collects at most n elements; fewer, or an empty array, when the source runs out.
            Collection<E> tmp = new ArrayList<E>(n);
            while( n > tmp.size() && iter.hasNext() ) {
                tmp.add(iter.next());
            }
            // A known size counts what remains.
            if( size != UNKNOWN_SIZE ) {
                size -= tmp.size();
            }
            return tmp.toArray();
        }

        public boolean hasNext()
        {
            if( closed ) {
                return false;
            }
            return iter.hasNext();
        }

        public int size()
        {
            if( closed ) {
                return 0;
            }
            return size;
        }

        public void close() {
            closed = true;
        }
    }
	/**
	 * Creates an iterator that performs no tranformations
	 * @param iter the iterator to wrap 
	 */
	public AxxIteratorWrapper(Iterator<E> iter)
	{
		// The size of a bare Iterator is not known, so size() reports UNKNOWN_SIZE.
		this.iter = new IteratorWrapper(iter, UNKNOWN_SIZE);
		action = NONE;
	}
	/**
	 * Wraps an AxxIterator without performing any tranformations
	 * @param iter the iterator to wrap
	 */
	public AxxIteratorWrapper(AxxIterator<E> iter)
	{
		this.iter = iter;
		wrapBatchSize = iter.getPreferredBatchSize();
		action = NONE;
	}
	/**
	 * Creates an iterator that performs no tranformations
	 * @param c the collection to iterate over 
	 */	
	public AxxIteratorWrapper(Collection<E> c)
	{
		iter = new IteratorWrapper(c.iterator(), c.size());
		// Batch size depends only on the collection size: 5 elements give 10, while 11 or more
		// give 25.
		wrapBatchSize = c.size() > 10 ? 25 : 10;
		action = NONE;
	}	
	/**
	 * Creates an iterator wrapping the source iterator and apply the closure on each element before 
	 * it is returned
	 * @param iter the source iterator
	 * @param closure the closutre to perform on the elements
	 */
	public AxxIteratorWrapper(AxxIterator<E> iter, Closure closure)
	{
		this.iter = iter;
		wrapBatchSize = iter.getPreferredBatchSize();
		this.closure = closure;
		action = CLOSURE;
	}
	/**
	 * Creates an iterator wrapping the source iterator and apply the transformer on each element
	 * @param iter the source iterator
	 * @param transformer the transformer to apply onto each element
	 */
	public AxxIteratorWrapper(AxxIterator<E> iter, Transformer transformer)
	{
		this.iter = iter;
		wrapBatchSize = iter.getPreferredBatchSize();
		this.transformer = transformer;
		action = TRANSFORM;
	}
	/**
	 * Creates an iterator wrapping the source iterator and apply the filter on each element. If
	 * the filter returns true the object is returned from the iterator else it is dropped.
	 * Therefore one might get <b>less</b> elements than asked for from next_n().
	 * @param iter the source iterator
	 * @param predicate the filter to apply
	 */
	public AxxIteratorWrapper(AxxIterator<E> iter, Predicate predicate)
	{
		this.iter = iter;
		wrapBatchSize = iter.getPreferredBatchSize();
		this.predicate = predicate;
		action = FILTER;
	}

	/**
	 * Wraps a standard iterator and applies the closure on each element
	 * before it is returned
	 * @param iter the source iterator
	 * @param closure the closure to perform on the elements
	 */
	public AxxIteratorWrapper(Iterator<E> iter, Closure closure)
	{
		// Wraps the plain iterator first so the AxxIterator constructor can read its preferred
		// batch size.
		this(new AxxIteratorWrapper<E>(iter), closure);
	}

    public AxxIteratorWrapper(Iterator<E> iter, Transformer transformer)
	{
		this(new AxxIteratorWrapper<E>(iter), transformer);
	}

    public AxxIteratorWrapper(Iterator<E> iter, Predicate predicate)
	{
		this(new AxxIteratorWrapper<E>(iter), predicate);
	}
	/**
	 * If the returned elements should be filtered, this
	 * iterator might return fewer objects than asked for
	 */
	public Object[] next_n(int n)
	{
		Object[] result = iter.next_n(n);
		switch( action ) {
			case CLOSURE :
				for( int i = 0; i < result.length; i++ )
				{
					closure.execute(result[i]);
				}
				break;
			case TRANSFORM :
				for( int i = 0; i < result.length; i++ )
				{
					// Transforms in place, in the array the source returned.
					result[i] = transformer.transform(result[i]);
				}
				break;
			case FILTER :
				// Rejected elements are dropped, so the returned array can be shorter than n, even
				// empty while hasNext is still true.
				Collection<E> tmp = new ArrayList<E>();
				for( int i = 0; i < result.length; i++ )
				{
					if( predicate.evaluate(result[i]) )
					{
						tmp.add((E)result[i]);
					}
				}
				result = tmp.toArray();
				break;
			default : //Ignored
		}
		return result;
	}

    public boolean hasNext()
    {
        return iter.hasNext();
    }

    public int size()
	{
		switch( action )
		{
			case FILTER :
				// The number of elements passing the predicate is not known in advance.
				return UNKNOWN_SIZE;
			default : return iter.size();
		}
	}
    public void close()
    {
        iter.close();
    }

    /** If not defined by the source iterator, a default value is used
	 */
	public int getPreferredBatchSize()
	{
		if( wrapBatchSize == UNKNOWN_BATCH_SIZE )
		{
			return super.getPreferredBatchSize();
		}
		return wrapBatchSize;		
	}


}
