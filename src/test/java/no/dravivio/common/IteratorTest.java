/*
 * Unit tests for the AxxIterator family: the wrapper with a closure, transformer or predicate, a
 * stack of transformers, a chain of iterators, the empty iterator, and iterators that carry an
 * exception among or after their items. drain reads any iterator to its end into a list, so the
 * results can be compared with assertEquals.
 */
package no.dravivio.common;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.msg.SystemExceptionIterator;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.junit.Test;

public class IteratorTest
{
    private static List<Object> drain(java.util.Iterator<?> it)
    {
        List<Object> l = new ArrayList<Object>();
        while (it.hasNext())
        {
            l.add(it.next());
        }
        return l;
    }

    @Test
    public void wrapperAppliesClosureTransformerAndPredicate()
    {
        final List<Object> seen = new ArrayList<Object>();
        // The closure sees each element as it passes, and the elements come out unchanged.
        assertEquals(Arrays.asList(1, 2), drain(new AxxIteratorWrapper<Object>(Arrays.<Object>asList(1, 2).iterator(), new Closure()
        {
            public void execute(Object o)
            {
                seen.add(o);
            }
        })));
        assertEquals(Arrays.asList(1, 2), seen);
        assertEquals(Arrays.asList("a1", "a2"), drain(new AxxIteratorWrapper<Object>(Arrays.<Object>asList(1, 2).iterator(), new Transformer()
        {
            public Object transform(Object o)
            {
                return "a" + o;
            }
        })));
        // The inner wrapper reads the list and the outer one filters it: from 1 to 4, only the
        // even 2 and 4 pass.
        assertEquals(Arrays.asList(2, 4), drain(new AxxIteratorWrapper<Object>(new AxxIteratorWrapper<Object>(Arrays.<Object>asList(1, 2, 3, 4)), new Predicate()
        {
            public boolean evaluate(Object o)
            {
                return ((Integer) o) % 2 == 0;
            }
        })));
    }

    @Test
    public void longFilteredRunDoesNotOverflowTheStack()
    {
        // 200000 non-matching elements come before the one match, so next must skip them all
        // without one nested call per element.
        List<Object> l = new ArrayList<Object>(Collections.nCopies(200000, (Object) 1));
        l.add(2);
        AxxIteratorWrapper<Object> it = new AxxIteratorWrapper<Object>(l.iterator(), new Predicate()
        {
            public boolean evaluate(Object o)
            {
                return o.equals(2);
            }
        });
        assertEquals(2, it.next());
    }

    @Test
    public void stackChainAndEmpty()
    {
        AxxIteratorStack<Object> stack = new AxxIteratorStack<Object>(new AxxIteratorWrapper<Object>(Arrays.<Object>asList(1, 2, 3)));
        // The pushed transformer applies to each element: 1, 2, 3 become 10, 20, 30.
        stack.push(new Transformer()
        {
            public Object transform(Object o)
            {
                return ((Integer) o) * 10;
            }
        });
        assertEquals(Arrays.asList(10, 20, 30), drain(stack));

        // the size is what remains
        AxxIterator<Object> twelve = new AxxIteratorWrapper<Object>(Collections.<Object>nCopies(12, "x"));
        twelve.next_n(9);
        // Twelve copies minus the nine taken by next_n leave 3.
        assertEquals(3, twelve.size());

        ChainedAxxIterator<Object> chain = new ChainedAxxIterator<Object>();
        chain.add(new AxxIteratorWrapper<Object>(Arrays.<Object>asList("a")));
        // The empty iterator in the middle adds nothing, so the chain goes on to "b" and "c".
        chain.add((AxxIterator) EmptyIterator.getInstance());
        chain.add(new AxxIteratorWrapper<Object>(Arrays.<Object>asList("b", "c")));
        assertEquals(Arrays.asList("a", "b", "c"), drain(chain));
        assertFalse(EmptyIterator.getInstance().hasNext());
    }

    @Test
    public void throwableIteratorReturnsCollectedElementsThenThrows()
    {
        AxxRuntimeException ex = new AxxRuntimeException("x");
        // The exception sits between "a" and "b" in the source.
        ThrowableAxxIterator it = new ThrowableAxxIterator(Arrays.<Object>asList("a", ex, "b").iterator());
        // Asking for five returns only what comes before the exception; the next call throws that
        // same object, and a third call goes on after it with "b".
        assertArrayEquals(new Object[] { "a" }, it.next_n(5));
        try
        {
            it.next_n(5);
            fail();
        }
        catch (AxxRuntimeException e)
        {
            assertSame(ex, e);
        }
        assertArrayEquals(new Object[] { "b" }, it.next_n(5));
    }

    @Test
    public void systemExceptionIteratorThrowsAfterItsItems()
    {
        SystemException ex = new SystemException("down");
        SystemExceptionIterator<String> it = new SystemExceptionIterator<String>(Arrays.asList("a", "b"), ex);
        assertArrayEquals(new Object[] { "a", "b" }, it.next_n(5));
        // With the items used up, hasNext is still true because the exception is pending; once it
        // is thrown, hasNext turns false.
        assertTrue(it.hasNext());
        try
        {
            it.next_n(5);
            fail();
        }
        catch (SystemException e)
        {
            assertSame(ex, e);
        }
        assertFalse(it.hasNext());
    }
}
