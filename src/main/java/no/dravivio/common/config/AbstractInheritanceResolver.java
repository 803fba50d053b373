package no.dravivio.common.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;

/**
 * AbstractInheritanceResolver
 * This resolver takes resolves a item and its include 
 * chain to a single item. It considers items to be instances
 * of Inheritense and resloves all ancestors to one item.
 */
public abstract class AbstractInheritanceResolver<T extends Inheritance> implements ConfigEntityResolver<T> {
    private static Logger log = Logger.getLogger();
    /**
     * Holds resolved items by key. Only non-null results are stored, so a key that resolves to
     * null is looked up again on every call.
     */
    private Map<Object, T> cache = new HashMap<Object, T>();

    /**
     * Merge a child item with its (already resolved) parent item.
     * @param child     The child item
     * @param parent    The parent item
     * @return The merged item
     */
    public abstract T merge(T child, T parent);

    public void clear() {
        cache.clear();
    }

    /**
     * Remove the item from cache
     * @see no.dravivio.common.config.ConfigEntityResolver#remove(Object)
     */
    public void remove(Object id) {
        cache.remove(id);
    }

    /**
     * @see no.dravivio.common.config.ConfigEntityResolver#resolve(Object,T , ConfigContainerImpl)
     */
    public T resolve(Object key, T ent, ConfigContainerImpl<T> cont) {
        T result = null;
        // A cached result is returned without resolving again, so changes in parents are not seen
        // until clear() or remove() drops the entry.
        if (cache.containsKey(key)) {
            result = cache.get(key);
        } else {
            // The key is not defined in this container. The first included container that yields a
            // non-null item wins, in include order, and that item comes from the parent's own get,
            // so the parent's resolver applies.
            if (ent == null) {
                result = null;
                for (ConfigContainer<T> included : cont.getIncluded()) {
                    ConfigContainerImpl<T> parent = (ConfigContainerImpl<T>) included;
                    result = parent.get(key);
                    if (result != null) {
                        cache.put(key, result);
                        break;
                    }
                }
            } else {
                Set<String> parentClasses = ent.getParentClasses();
                if (parentClasses.isEmpty()) {
                    result = ent;
                } else {
                    Iterator<String> iter = parentClasses.iterator();
                    // The first parent is the base. Each later parent is merged in as child, so
                    // for parents A, B, C the result is merge(C, merge(B, A)), and the order
                    // follows the iteration order of the returned Set.
                    String parentCl = iter.next();
                    T parentInfo = cont.get(parentCl);
                    if (parentInfo == null) {
                        // The warning does not stop resolution: merge is then called with null for
                        // the missing parent.
                        log.warn("Unable to find def for " + parentCl + " (referred from " + key + ")");
                    }
                    while (iter.hasNext()) {
                        parentCl = iter.next();
                        T nextParentInfo = cont.get(parentCl);
                        if (nextParentInfo == null) {
                            log.warn("Unable to find def for "+parentCl+" (referred from "+key+")");
                        }
                        parentInfo = this.merge(nextParentInfo, parentInfo);
                    }
                    // all parents (all the way up the inheritance) resolved 
                    // into a single T instance. Now merge info in the class
                    // with this resolved parent information
                    result = merge(ent, parentInfo);
                }
            }
            if (result != null) {
                cache.put(key, result);
            }
        }
        return result;
    }

}
