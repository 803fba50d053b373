package no.dravivio.common.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;

/**
 * A generic class for caching entries which use an E class for the cache entry(s)
 * and Object class as key for the cache
 * <p>
 * </p>
 *
 * @param <E> the generic type
 *
 */
public class CacheMap<E> implements Map<Object, E> {
    private static Logger log = Logger.getLogger();

    /**
     * Each item is wrapped with the ValidityStamp given at put time. The item is served only while
     * a freshly created stamp equals the stored one.
     */
    private Map<Object, CacheEntry<E>> cache = new HashMap<Object, CacheEntry<E>>();
    private ValidityStampFactory stampFactory;

    /**
     * Provide a stampFactory for this cache.
     * @param stampFactory
     */
    public CacheMap(ValidityStampFactory stampFactory) {
	this.stampFactory = stampFactory;
    }

    /**
     * Add an entry to the cache.
     * @param key
     * @param item
     * @param stamp
     * @return Cached entry item replaced for the key
     */
    public E put(Object key, E item, ValidityStamp stamp) {
	CacheEntry<E> entry = new CacheEntry<E>(stamp, item);

	// Returns the replaced item whatever its stamp was, or null if there was none.
	CacheEntry<E> put = put(key, entry);

	E putItem = null;
	if (put != null) {
	    putItem = put.getItem();
	}
	return putItem;
    }

    /**
     * Will put or replace the cache entry. 
     * @param key
     * @param entry
     * @return CacheEntry replaced for this key
     * @see #cache
     */
    public CacheEntry<E> put(Object key, CacheEntry<E> entry) {
	return cache.put(key, entry);
    }

    public ValidityStampFactory getStampFactory() {
	return stampFactory;
    }

    public E get(Object key) {
	return get(key, null);
    }

    public E get(Object key, ValidityStamp stamp) {
	return get(key, stamp, true);
    }

    /**
     * Will get an item from the cache.
     * @param key
     * @param stamp
     * @param remove Will remove the cached entry if <code>true</code> using given key
     * @return The cached item, or null if missing or its stamp has changed
     */
    public E get(Object key, ValidityStamp stamp, boolean remove) {

	E result = null;

	
	CacheEntry<E> entry = cache.get(key);

	if (entry != null) {

	    // With no stamp given, the factory's current stamp for the key is used.
	    if (stamp == null) {
		stamp = stampFactory.createStamp(key);
	    }

	    ValidityStamp entryStamp = entry.getStamp();

	    // Compared with equals. get(key) and get(key, stamp) both remove stale entries.
	    if (entryStamp.equals(stamp)) {
		if (log.isDebugEnabled()) {
		    log.debug("Stamp for " + key + " (" + stamp + ") not changed, using cached entry");
		}
		result = entry.getItem();
	    } else {
		if (log.isDebugEnabled()) {
		    String msg = "Stamp for " + key + " changed (" +  entryStamp + "->" + stamp + ")";
		    msg += " Will " + (remove ? "" : "not ") + " remove cached entry";
		    log.debug(msg);
		}
		// With remove false, a stale entry stays and keeps returning null until it is replaced or
		// its stamp matches again.
		if (remove) {
		    // Old entry no longer needed.
		    cache.remove(key);
		}
	    }
	}

	// Null means missing, stale or a stored null item. Callers cannot tell which.
	return result;
    }

    public ValidityStamp getCurrentStamp(Object cacheKey) {
	return stampFactory.createStamp(cacheKey);
    }

    public void clear() {
	cache.clear();
    }

    public boolean containsKey(Object key) {
	// True for stale entries too, as are size and isEmpty, because none of them check stamps.
	return cache.containsKey(key);
    }

    public boolean containsValue(Object value) {
	// containsValue, entrySet, keySet, values and putAll all throw, so generic Map iteration or
	// copying fails on this class.
	throw new UnsupportedOperationException();
    }

    /**
     * Non supported
     */
    public Set<java.util.Map.Entry<Object, E>> entrySet() {
	throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
	return cache.isEmpty();
    }

    /**
     * Non supported
     */
    public Set<Object> keySet() {
	throw new UnsupportedOperationException();
    }

    public E put(Object key, E value) {
	// The plain Map put stamps with the factory's current stamp, so the entry is valid right away.
	return put(key, value , stampFactory.createStamp(key));
    }

    /**
     * Non supported
     */
    public void putAll(Map<? extends Object, ? extends E> t) {
	throw new UnsupportedOperationException();
    }

    public E remove(Object key) {
	E item = null;

	CacheEntry<E> removed = cache.remove(key);

	if (removed != null) {
	    item = removed.getItem();
	}

	return item;
    }

    public int size() {
	return cache.size();
    }

    /**
     * Non supported
     */
    public Collection<E> values() {
	throw new UnsupportedOperationException();
    }

}
