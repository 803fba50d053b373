package no.dravivio.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import no.dravivio.common.msg.AxxRuntimeException;

/**
 * An AxxIterator that throws the AxxRuntimeExceptions found among the elements of the inner iterator.
 */
public class ThrowableAxxIterator extends AbstractAxxIterator<Object> {

    private AxxRuntimeException raisedException = null;
    private Iterator<? extends Object> inner = null;
    private boolean closed = false;

    public ThrowableAxxIterator(Iterator<? extends Object> iter) {
        inner = iter;
    }
    /**
     * fetch next chunk.
     * Chunk size is given as parameter
     * to handle different buffer sizes.
     * If an AxxRuntimeException is met after
     * some elements have been collected, those
     * elements are returned and the exception
     * is thrown on the next call.
     * @param n size of returned chunk, should be size of allocated buffer
     * @return Object[] with left over non consumed items
     * @throws AxxRuntimeException
     */
    public Object[] next_n(int n) throws AxxRuntimeException {
        if (closed) {
            throw new NoSuchElementException();
        }
        // An exception deferred by the previous call is thrown now, exactly once.
        if (raisedException != null) {
            AxxRuntimeException toThrow = raisedException;
            raisedException = null;
            throw toThrow;
        }
        ArrayList<Object> holder = new ArrayList<Object>();
        boolean needReturn = false;
        while (!needReturn) {
            if (inner.hasNext()) {
                Object o = inner.next();
                // An exception met before any element is collected is thrown at once. Otherwise
                // the collected elements are returned first.
                if (o instanceof AxxRuntimeException) {
                    if (holder.size() > 0) {
                        raisedException = (AxxRuntimeException) o;
                        needReturn = true;
                    } else {
                        throw (AxxRuntimeException) o;
                    }
                } else {
                    holder.add(o);
                    // With n <= 0 this is never true, so the call drains the inner iterator.
                    needReturn = (n == holder.size());
                }
            } else {
                // An exhausted inner iterator ends the chunk early; the result may be empty.
                needReturn = true;
            }
        }
        return holder.toArray();
    }
    /**
     * check if next element is available.
     * @return true if next element available, or if an exception is pending for the next next_n() call
     */
    public boolean hasNext() {
        if (closed) {
            return false;
        }
        if (raisedException != null) {
            return true;
        } else {
            return inner.hasNext();
        }
    }
    /**
     * size of physical collection.
     * @return 0 if closed, otherwise -1 as the size is not known.
     */
    public int size() {
        if (closed) {
            return 0;
        } else {
            return UNKNOWN_SIZE;
        }
    }
    /**
     * Marks the iterator as closed.
     */
    public void close() {
        // The inner iterator is left untouched; later calls act as if it were exhausted.
        closed = true;
    }
}
