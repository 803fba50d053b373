package no.dravivio.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import no.dravivio.common.AxxIterator;

/**   CachedIterator 
 *    An AxxIterator supporting caching. 
 *    The CachedIterator is used by applications to retrieve a result from a query (search)
 *    against a cache.
 *    The CachedIterator is used by cache classes to implement 
 *    the iterator returned by a query (search or list) against the cache.
 *    A query (search or list) against a cache returns a CachedIterator based on data 
 *    input to the cache method. (This is called a cache 'miss').
 *    When input data is added to the cache and read from the cache by the client,
 *    the CachedIterator contains all elements added to the cache in the same order
 *    as they were added to the CachedIterator.
 *    It also contains any data evicted from cache if the input iterator of data returned
 *    from the cache-query operation (search or list) has more elements than can be 
 *    held by the cache.
 *    <p>
 *    Note that a query (search or list) operation against a cache does not always return
 *    a result from the cache: the iterator returned may be input data from a search 
 *    input to the cache (if the query returned elements that could not be stored in the cache   
 *    the iterator may also contain elements from the input search result).
 *    <p>
 *    Transient cached data may not be correct, subclasses of CachedIterator
 *    must then be used to contain a ValidityStamp which validate cached data.
 *    The validity is tested by instantiation of the following interface: 
 *    {@link no.dravivio.common.cache.ValidityStamp ValidityStamp}
 *    <p>
 *    The CachedIterator contains methods common for all subclasses.
 *    A CachedIterator is specific in the way data is prepared for the iterator.
 *    To retrieve the next element(s) of the iterator, use the 
 *    next_n method of the 
 *    <i>no.dravivio.common.AxxIterator AxxIterator</i> interface.
 *    To check if more elements exist, use the following method of the AxxIterator 
 *    interface:
 *    {@link no.dravivio.common.AxxIterator#hasNext hasNext}
 *    <p>
 */
public abstract class CachedIterator implements AxxIterator {
    /**
     * The non-cached source iterator. The default hasNext, size and close delegate to it, so it
     * must be set before any of them is called.
     */
    protected AxxIterator iter = null;
    protected Cache cache = null;
    protected AxxCacheFilter filter = null;
    protected Map items = new HashMap();

    /**
     * Default constructor
     */
    public CachedIterator() {
    }

    /**
     * Constructor
     * @param cache     The cache
     * @param filter    The filter for the cache content
     * @param iter      The non-cached iterator
     */
    public CachedIterator(Cache cache, AxxCacheFilter filter, AxxIterator iter) {
        this.cache = cache;
        this.filter = filter;
        this.iter = iter;
    }

    /**
     * Retrieves the next objects from the iteration. This method must be implemented
     * in subclasses! This default implementation returns an empty array.
     * @param max The maximum number of objects to retrieve
     * @return An array of objects
     */
    public Object[] next_n(int max) {
        // Returns no objects, so next() on a subclass that does not override next_n always throws
        // NoSuchElementException.
        return new Object[0];
    }

    /**
     * Retrieve the suggested batch size for multiple-row operations like <i>next_n</i>.
     * This default implementation returns 10!
     * @return The batch size
     */
    public int getPreferredBatchSize() {
        return 10;
    }

    /**
     * Check if more objects exist in the iteration. This default implementation checks
     * 'iter', thus it should be implemented in subclasses!
     * @return True if more objects exist in this iterator, false if not
     */
    public boolean hasNext() {
        return iter.hasNext();
    }

    /**
     * Retrieve the total count of objects in the iterator - if possible. If the result
     * is not available, this method should return -1. This default implementation 
     * returns the result from 'iter.size()', subclasses may choose to implement differently.
     * @return The number of objects, maybe -1 if not known
     */
    public int size() {
        return iter.size();
    }

    /**
     * Close the iterator
     */
    public void close() {
        iter.close();
    }

    /**
     * Retrieves the next object from the iteration
     * @return The first object returned by <i>next_n(1)</i>.
     * @throws NoSuchElementException if <i>next_n(1)</i> returns no objects
     */
    public Object next() {
        // next() is built on next_n(1), so a subclass only has to implement next_n. A null result
        // and an empty array both count as exhausted.
        Object[] objects = next_n(1);
        if (objects != null && objects.length > 0) {
            return objects[0];
        } else {
            throw new NoSuchElementException();
        }
    }

    /**
     * A <i>remove</i> operation is not supported. The client cannot change cached
     * content!
     */
    public void remove() {
        // Always throws, whatever the state of the iterator.
        throw new UnsupportedOperationException();
    }

}
