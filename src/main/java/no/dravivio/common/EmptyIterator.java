/*
 * A shared empty iterator: hasNext is false, size is 0, close does nothing, and next_n throws
 * NoSuchElementException rather than returning an empty array, so the inherited next throws too.
 */
package no.dravivio.common;

import java.util.NoSuchElementException;

public final class EmptyIterator extends AbstractAxxIterator<Object>
{
	private EmptyIterator(){}

	public void close()
	{
		
	}

	public boolean hasNext()
	{
		return false;
	}

    public Object[] next_n(int n)
    {
        throw new NoSuchElementException();
    }

    public int size()
	{
		return 0;
	}

	/**
	 * This class is threadsafe
	 */
	private static AxxIterator<Object> instance;

	public static synchronized AxxIterator<Object> getInstance()
	{
		if( instance == null )
		{
			instance = new EmptyIterator();
		}
		return instance;
	}

}
