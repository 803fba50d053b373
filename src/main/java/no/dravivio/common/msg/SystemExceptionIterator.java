package no.dravivio.common.msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import no.dravivio.common.AbstractAxxIterator;

/**
 * Walks a collection in batches, then throws the given SystemException once, as if it were one
 * more element after the last item. hasNext stays true until that throw has happened and is false
 * afterwards.
 */
public class SystemExceptionIterator<T> extends AbstractAxxIterator
{
    private final Iterator<T> iter;
    private final int size;
    private final SystemException ex;

    private boolean isRaised = false;

    public SystemExceptionIterator(Collection<T> c, SystemException ex)
    {
        this.iter = c.iterator();
        this.ex = ex;
        // The extra one counts the exception that ends the walk.
        this.size = c.size() + 1;
    }

    public Object[] next_n(int n)
    {
        // Once the items run out, the next call throws instead of returning an empty batch; later
        // calls return an empty array.
        if (!iter.hasNext() && !isRaised)
        {
            isRaised = true;
            throw ex;
        }
        Collection<T> tmp = new ArrayList<T>(n);
        while (n > tmp.size() && iter.hasNext())
        {
            tmp.add(iter.next());
        }
        return tmp.toArray();
    }

    public boolean hasNext()
    {
        boolean res = false;
        if (isRaised)
        {
            res = false;
        }
        else if (!iter.hasNext() && !isRaised)
        {
            res = true;
        }
        else
        {
            res = iter.hasNext();
        }

        return res;
    }

    public int size()
    {
        return size;
    }

    public void close()
    {}
}
