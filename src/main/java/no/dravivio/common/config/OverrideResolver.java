package no.dravivio.common.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.common.msg.EnvironmentException;

/**
 * Resolver that resolves override attributes on app copies.
 */
public class OverrideResolver<T> implements ConfigEntityResolver<T>, Cloneable {
	
	/**
	 * Cache of entities resolved from included containers.
	 */
	private Map<Object, T> cache = Collections.synchronizedMap(new HashMap<Object, T>());

	
	/* (non-Javadoc)
	 * @see no.dravivio.common.config.ConfigEntityResolver#clear()
	 */
	public void clear() {
		cache.clear();
	}
	/* (non-Javadoc)
	 * @see no.dravivio.common.config.ConfigEntityResolver#remove(java.lang.Object)
	 */
	public void remove(Object id) {
		cache.remove(id);
	}
	
	/**
	 * @return a new resolver not affected by entity states in this instance
	 */
    public OverrideResolver<T> getInstance() {
	    try {
	        return clone();
	    } catch (CloneNotSupportedException e) {
	        throw new EnvironmentException("Failed cloning " + this, e);
	    }
    }
    

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public OverrideResolver<T> clone() throws CloneNotSupportedException {
        OverrideResolver<T> copy = (OverrideResolver<T>)super.clone();
        // super.clone is shallow. Giving the copy its own empty cache keeps the two resolvers from
        // sharing resolved entities.
        copy.cache = Collections.synchronizedMap(new HashMap<Object, T>());
        return copy;
    }
	
	/* (non-Javadoc)
	 * @see no.dravivio.common.config.ConfigEntityResolver#resolve(java.lang.Object, java.lang.Object,
	 *      no.dravivio.common.config.ConfigContainer)
	 */
	public T resolve(Object key, T ent, ConfigContainerImpl<T> cont) {
		T result;
		// A non-null entity overrides anything in the included containers and is returned without
		// touching the cache.
		if (ent == null) {
			if (!cache.containsKey(key)) {
			    result = null;

			    // The first included container that returns a non-null value wins, so the order of
			    // getIncluded decides precedence.
			    for (Iterator<ConfigContainer<T>> parents = cont.getIncluded().iterator(); parents.hasNext();) {
					ConfigContainerImpl<T> parent = (ConfigContainerImpl<T>)parents.next();
					result = parent.get(key);
					if (result != null) {
						break;
					}
				}

				// remember non-null results
				if (result != null) {
					cache.put(key, result);
				}
			} else {
				result = cache.get(key);
			}
		} else {
			//overriding
			result = ent;
		}
		return result;
	}

}
