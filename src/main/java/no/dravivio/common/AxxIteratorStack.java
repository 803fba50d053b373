package no.dravivio.common;

import java.util.Iterator;
import java.util.Stack;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;

/**
 * This is an iterator that allows transformations to be implemented on the source
 * iterator. <br>If you just like to apply transformations / closuers once,
 * you might just write a transformer wrapper (see {@link no.dravivio.common.AxxIteratorWrapper})
 * instead. <br>However, if the same transformations on several iterators, this stack
 * might be useful.<br>
 * One can create several stacks (see
 * <tt> createIterator </tt> ) from each stack. 
 * <br><br><b>Note:</b> As soon as the stack starts to iterate the content is locked. Meaning that 
 * no more functions can be applied.
 * 
 */
public class AxxIteratorStack<E> extends AbstractAxxIterator<E>
{
	/**
	 * Outermost wrapper; each push wraps it once more, so elements pass through the functions in
	 * the order they were pushed.
	 */
	private AxxIterator<E> top;
	/**
	 * Keeps the pushed functions in push order so createIterator can rebuild the same chain and
	 * processItem can replay it.
	 */
	private Stack<Object> stack = new Stack<Object>();
    private boolean started = false;
	
	/**
	 * Constructor
	 * @param iter the source iterator
	 */
	public AxxIteratorStack(AxxIterator<E> iter)
	{
		top = iter;
	}
	/**
	 * Processes the object with all functions of the stack.
	 * <br>If a predicate rejects the object, <tt>null</tt> is returned.
	 * @param input the object that shall be processed
	 * @return the processed object and null if it shall be filtered
	 */
	public Object processItem(Object input)
	{
		// Applies the functions in push order; a rejecting predicate ends processing and yields
		// null, so a null from a transformer looks the same as a filtered item.
		Iterator<?> iter = stack.iterator();
		while( iter.hasNext() )
		{
			Object func = iter.next();
			if( func instanceof Closure )
			{
				((Closure)func).execute(input);
			}			
			else if( func instanceof Predicate )
			{
				if( ! ((Predicate)func).evaluate(input) )
				{
					input = null;
					break;
				}
			}
			else if( func instanceof Transformer )
			{
				input = ((Transformer)func).transform(input);
			}
		}
		return input;
	}	
	/**
	 * Creates a new iteratorstack containing the functions of this stack,
	 * but using the iterator as source. 
	 * @param source the source for the new iterator
	 * @return the new iterator
	 */
	public AxxIteratorStack<E> createIterator(Iterator<E> source)
	{
		return createIterator(new AxxIteratorWrapper<E>(source));
	}
	/**
	 * Creates a new iteratorstack containing the functions of this stack,
	 * but using the iterator as source. 
	 * @param source the source for the new iterator
	 * @return the new iterator
	 */
	public AxxIteratorStack<E> createIterator(AxxIterator<E> source)
	{		
		// Pushing again in the same order rebuilds the wrapping chain over the new source; the new
		// stack has not started, so the pushes are allowed.
		AxxIteratorStack result = new AxxIteratorStack(source);
		Iterator<?> iter = stack.iterator();
		while( iter.hasNext() )
		{
			Object func = iter.next();
			if( func instanceof Closure )
			{
				result.push((Closure)func);
			}			
			else if( func instanceof Predicate )
			{
				result.push((Predicate)func);
			}
			else if( func instanceof Transformer )
			{
				result.push((Transformer)func);
			}
		}
		return result;
	}	
	/**
	 * Pushes a transformer on top of the stack
	 * @param trans the transformer to add to the stack
	 */
	public void push(Transformer trans)
	{
        // Wrapping is only allowed before iteration begins, because elements already read would
        // have missed the new function.
        assertNotStarted();
        if( top != null ) {
            top = new AxxIteratorWrapper<E>(top, trans);
        }
		stack.push(trans);
	}
    /**
     * Pushes a closure on top of the stack
     * @param clos the clousre to add to the stack
     */
    public void push(Closure clos)
    {
        assertNotStarted();
        if( top != null ) {
            top = new AxxIteratorWrapper<E>(top, clos);
        }
        stack.push(clos);
    }
	/**
	 * Pushes a predicate on top of the stack
	 * @param pred the predicate to add to the stack
	 */
	public void push(Predicate pred) 
	{
        assertNotStarted();
        if( top != null ) {
            top = new AxxIteratorWrapper<E>(top, pred);
        }
		stack.push(pred);
	}



    public Object[] next_n(int n)
    {
        assertIterable();
        // Any read locks the stack against further pushes; close does not.
        setStarted();
        return top.next_n(n);
    }
    public boolean hasNext()
    {
        assertIterable();
        setStarted();
        return top.hasNext();
    }
    public int size()
    {
        assertIterable();
        setStarted();
        return top.size();
    }
    public void close()
    {
        assertIterable();
        top.close();
    }

    private void setStarted() {
        started = true;
    }

    private final void assertNotStarted() {
        if( started ) {
            throw new IllegalStateException("Cannot modify stack after stared iterating");
        }
    }

    private final void assertIterable() {
        if( top == null ) {
            throw new IllegalStateException("Cannot iterate when no source iterator");
        }
    }
}
