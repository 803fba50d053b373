package no.dravivio.common.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import no.dravivio.common.Logger;

/**
 * ConfigContainerImpl
 * A config container that can contain items. It also implements the logic of any includes
 * of other configuration files. It may have parent (includes) and children (those that 
 * includes it. It is mainly used through the ConfigTypeManager but can be directly created 
 * on top of a ConfigSource if needed.
 * The ConfigContainerImpl can manage the items in several ways. Default
 * is override, which means that items from a child will override items with the same key 
 * in the parent.
 * By supplying a ConfigEntityResolver, one can perform other strategies like merging items
 * with outher items that have the same key.
 * <p/>
 * With the <i>get</i> methods it is possible to retrieve an item
 * based on a key. The <i>get</i> method uses the default or supplied entity resolver to
 * finalize on the item.
 * @see no.dravivio.common.config.ConfigTypeManagerImpl
 * @see no.dravivio.common.config.ConfigEntityResolver 
 * @see no.dravivio.common.config.OverrideResolver
 */
public class ConfigContainerImpl<T> extends AbstractConfigContainer<T> implements
                                                                ConfigUpdateListener, ConfigSourceListener,
                                                                ConfigContainer<T>, Iterable<T> {
    private static Logger log = Logger.getLogger();

    /**
     * Insertion order is kept, so iterator() returns items in load order. keySet() and values()
     * use sorted order instead.
     */
    private Map<Object, T> items = new LinkedHashMap<Object, T>();
    /**
     * Containers that include this one. Stays null until the first addChild.
     */
    private List<ConfigContainer<T>> children = null;
    /**
     * Containers included by this one, in the order addParent was called. Stays null until the
     * first addParent.
     */
    private List<ConfigContainer<T>> parents = null;
    private ConfigSource source;
    private ConfigLoader loader;
    private ConfigEntityResolver<T> entityResolver = null;
    private ConfigTypeManagerImpl mgr;
    private volatile boolean initialized = false;
    /**
     * Set while the loader runs, so calls the loader makes back into this container see an
     * unfinished load instead of starting a second one.
     */
    private boolean isInitializing = false;

    /**
     * Constructor giving an id.
     * @param id    The id of the container
     */
    public ConfigContainerImpl(SourceId id) {
        super(id);
    }

    /**
     * Constructor creating the container at a given source.
     * This container is by default delayed (call init to initialize).
     * @param source
     */
    public ConfigContainerImpl(ConfigSource source) {
        super();
        setSource(source);
    }

    protected ConfigContainerImpl() {
        // NOOP
    }

    public void init() {
        ensureInitialized();
    }

    /**
     * @see no.dravivio.common.config.ConfigContainer#getSource
     */
    public ConfigSource getSource() {
        return source;
    }

    public ConfigLoader getLoader() {
        return loader;
    }

    public ConfigTypeManagerImpl getManager() {
        return mgr;
    }

    /**
     * @see no.dravivio.common.config.ConfigContainer#get
     */
    public T get(Object id) {
        return get(id, getEntityResolver());
    }

    /**
     * @see no.dravivio.common.config.ConfigContainer#get
     */
    public T get(Object id, ConfigEntityResolver<T> resolver) {
        boolean isInit = ensureInitialized();
        T ent = items.get(id);
        // The resolver is skipped only on a re-entrant call during loading. Such a call gets the
        // raw item from this container, or null.
        if (isInit && resolver != null) {
            ent = resolver.resolve(id, ent, this);
        }
        return ent;
    }

    /**
     * @see no.dravivio.common.config.ConfigContainer#getKeys
     */
    public Set<Object> getKeys() {
        ensureInitialized();
        // Only keys defined directly in this container, unlike keySet(), which also collects the
        // keys of included containers.
        return items.keySet();
    }

    /**
     * @see no.dravivio.common.config.ConfigContainer#remove
     */
    public void remove(Object id, boolean removeFromParents) {
        // Removal also goes to every included container, recursively through remove(id). The
        // resolver cache entry is dropped so a stale merged item is not returned.
        ensureInitialized();
        items.remove(id);
        if (removeFromParents) {
            for (ConfigContainer<T> parent : getIncluded()) {
                ConfigContainerImpl<T> impl = (ConfigContainerImpl<T>) parent;
                impl.remove(id);
            }
        }
        if (entityResolver != null) {
            entityResolver.remove(id);
        }
    }

    /**
     * remove the object with the id from the container
     * delegates to remove( id, true )
     * @see no.dravivio.common.config.ConfigContainer#remove
     */
    public void remove(Object id) {
        remove(id, true);
    }

    /**
     * @see java.lang.Iterable#iterator()
     */
    public Iterator<T> iterator() {
        boolean doneInit = ensureInitialized();
        if (doneInit) {
            // can't combine and filter the values from the including nodes
            // so the iterator has to start here
            return items.values().iterator();
        } else {
            return Collections.<T> emptyList().iterator();
        }
    }

    /**
     * @see no.dravivio.common.config.ConfigContainer#keySet
     */
    public Set<Object> keySet() {
        // The TreeSet sorts the keys, so all keys in the include tree must be mutually comparable.
        return keySet(new TreeSet<Object>());
    }

    /**
     * @see no.dravivio.common.config.ConfigContainer#values
     */
    public Collection<T> values() {
        // Each value goes through get(), so it is resolved, and values come in sorted key order. A
        // key whose resolution yields null adds a null entry.
        Collection<T> result = new ArrayList<T>();

        Set<?> keys = keySet();
        Iterator<?> iter = keys.iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            result.add(get(key));
        }
        return result;
    }

    /**
     * @see no.dravivio.common.config.ConfigContainer#containsKey
     */
    public boolean containsKey(Object id) {
        boolean result = false;

        // Own items are checked first, once loaded, then those of the included containers.
        ensureInitialized();
        if (!(result = items.containsKey(id))) {
            boolean isInit = ensureInitialized();
            if (isInit && parents != null) {
                for (Iterator<ConfigContainer<T>> iter = parents.iterator(); iter.hasNext();) {
                    ConfigContainerImpl<T> parent = (ConfigContainerImpl<T>) iter.next();
                    if (parent.containsKey(id)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * @see no.dravivio.common.config.ConfigContainer#size
     */
    public int size() {
        ensureInitialized();
        return items.size();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void clear() {
        // Unregisters from old parents so their updates no longer reach this container after a
        // reload, and the reload does not list it twice among their children.
        if (parents != null) {
            for (Iterator<ConfigContainer<T>> iter = parents.iterator(); iter.hasNext();) {
                ConfigContainerImpl<T> pcont = (ConfigContainerImpl<T>) iter.next();
                pcont.removeConfigUpdateListener(this);
                pcont.children.remove(this);
            }
            parents.clear();
        }
        // Marking the container uninitialized makes the next access reload through the loader.
        if (initialized) {
            items.clear();
            if (entityResolver != null) {
                entityResolver.clear();
            }
            initialized = false;
        }
    }

    /**
     * Set the source for this ConfigFile.
     * @param src the source.
     */
    public void setSource(ConfigSource src) {
        // Only the current source may trigger reloads. The container id follows the source, so src
        // must not be null.
        if (source != null) {
            source.removeConfigSourceListener(this);
        }
        source = src;
        super.setId(src.getId());
        src.addConfigSourceListener(this);
    }

    /**
     * Set the config file loader.
     * @param loader
     */
    public void setLoader(ConfigLoader loader) {
        this.loader = loader;
    }

    public ConfigEntityResolver<T> getEntityResolver() {
        if (entityResolver == null) {
            // Default strategy when none is set: child items override parent items with the same
            // key.
            entityResolver = new OverrideResolver<T>();
        }
        return entityResolver;
    }

    public void setEntityResolver(ConfigEntityResolver<T> res) {
        entityResolver = res;
    }

    /**
     * This method is ment to be used by loaders (on their ConfigContainer).
     * An item is only added if its key is not already defined in this container;
     * duplicates and null keys are logged and ignored.
     * @param key   The entity key
     * @param value The non-modified entity from the loaded file
     */
    public void add(Object key, T value) {
        if (key != null) {
            // The first value added for a key wins. Later values for the same key are logged and
            // ignored.
            if (!items.containsKey(key)) {
                items.put(key, value);
            } else {
                log.warn("ConfigContainer " + this + " already defined " + key);
            }
        } else {
            // the exception is only created to log the stack trace of the caller
            try {
                throw new Exception();
            } catch (Exception e) {
                log.warn("Tried adding value " + value + " to ConfigContainer " + this + " with null key", e);
            }
        }
    }

    public void setManager(ConfigTypeManagerImpl mgr) {
        this.mgr = mgr;
    }

    /**
     * Add a parent file in an inheritance scheme.
     * @param cont  The parent file
     */
    public void addParent(ConfigContainerImpl<T> cont) {
        // Besides the parent link, this container becomes a child and an update listener of cont,
        // so updates in cont clear this resolver cache and pass further down.
        if (parents == null) {
            parents = new ArrayList<ConfigContainer<T>>();
        }
        parents.add(cont);
        cont.addChild(this);
        cont.addConfigUpdateListener(this);
    }

    // only used by addParent to keep a tree
    void addChild(ConfigContainerImpl<T> cont) {
        if (children == null) {
            children = new ArrayList<ConfigContainer<T>>();
        }
        children.add(cont);
    }

    /**
     * Get the directly included parent conts.
     * @return the parents, or an empty collection if there are none or the
     *         container could not be initialized.
     */
    public Collection<ConfigContainer<T>> getIncluded() {
        // Forces initialization first, because parents are added while loading.
        boolean doneInit = ensureInitialized();

        Collection<ConfigContainer<T>> result;
        if (doneInit && parents != null) {
            result = parents;
        } else {
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Gets this container and all containers it includes.
     * This resolves all the way up, ie will also get the containers included by p1, p2 etc
     * @return the list of containers.
     */
    public Collection<ConfigContainer<T>> getContainerTree() {
        Collection<ConfigContainer<T>> result = new ArrayList<ConfigContainer<T>>();
        getContainerTree(result);
        return result;
    }

    private Collection<ConfigContainer<T>> getContainerTree(Collection<ConfigContainer<T>> result) {
        // A container reached through two include paths is listed once per path. No duplicates are
        // removed.
        result.add(this);
        for (ConfigContainer<T> parent : getIncluded()) {
            ConfigContainerImpl impl = (ConfigContainerImpl) parent;
            result.addAll(impl.getContainerTree());
        }
        return result;
    }

    /**
     * Get including conts, ie all children (the ones that includes this).
     * @return the list.
     */
    public Collection<ConfigContainer<T>> getIncluding() {
        Collection<ConfigContainer<T>> result;
        if (children == null) {
            result = Collections.emptyList();
        } else {
            result = children;
        }
        return result;
    }

    /**
     * Traverse parents for container that has an id
     * Returns the container in which the config id was found.
     * @param item the config id that was looked for
     * @return The ConfigContainerImpl in which the item was found. null if id was not found.
     */
    public ConfigContainerImpl<T> getContainerFor(String item) {
        ConfigContainerImpl<T> result = null;

        // Depth-first search in include order. The first container that defines the item is
        // returned.
        ensureInitialized();
        if (!items.containsKey(item)) {
            for (Iterator<ConfigContainer<T>> iter = getIncluded().iterator(); iter.hasNext();) {
                ConfigContainerImpl<T> parent = (ConfigContainerImpl<T>) iter.next();
                result = parent.getContainerFor(item);
                if (result != null) {
                    break;
                }
            }
        } else {
            result = this;
        }
        return result;
    }


    /**
     * Called from parents and inherently from not-on-top children also.
     * This means that its children (going down the inheritance) can have
     * cache cleared.
     * @see no.dravivio.common.config.ConfigUpdateListener#configUpdated
     */
    public void configUpdated(ConfigUpdateEvent evt) {
        // Resolved items may hold merged parent data, so the cache is dropped. Firing the event
        // passes the update on to the including containers.
        if (entityResolver != null) {
            entityResolver.clear();
        }
        fireConfigUpdateEvent();
    }

    /**
     * Called when the underlying source has changed. All stored values are
     * updated in both cache and this container.
     * @param evt   Event containing info about the update
     */
    public void configSourceUpdate(ConfigSourceEvent evt) {
        // clear() must come first so init() really reloads. Listeners and the manager are notified
        // only after the new content is in place.
        clear();
        init();
        fireConfigUpdateEvent();
        if (mgr != null) {
            mgr.fireConfigUpdateEvent();
        }
    }

    /**
     * Prepare a sorted set of all keys that this container contains,
     * including the ones in included containers (parents & Co).
     * @param addTo     The sorted set of objects
     * @return          The sorted set of objects
     */
    private Set<Object> keySet(Set<Object> addTo) {
        boolean doneInit = ensureInitialized();
        // Own keys are added even during a re-entrant call while loading. Included containers are
        // visited only once initialized.
        addTo.addAll(items.keySet());
        if (doneInit) {
            Collection<ConfigContainer<T>> parents = getIncluded();
            if (parents != null) {
                for (Iterator<ConfigContainer<T>> iter = parents.iterator(); iter.hasNext();) {
                    ConfigContainerImpl<T> parent = (ConfigContainerImpl<T>) iter.next();
                    parent.keySet(addTo);
                }
            }
        }
        return addTo;
    }

    protected boolean isInitializing() {
        return isInitializing;
    }

    protected boolean ensureInitialized() {
        if (!initialized) {
            // Java monitors are re-entrant, so only the loading thread itself can reach the
            // isInitializing branch. Other threads wait here until loading ends.
            synchronized (this) {
                if (initialized) {
                    return true;
                } else if (isInitializing) {
                    // re-entrant call while loading
                    return false;
                }
                isInitializing = true;
                if (loader != null) {
                    try {
                        loader.load(this, source);
                        if (entityResolver != null) {
                            // Drops anything resolved before the load finished.
                            entityResolver.clear();
                        }
                        initialized = true;
                    }
                    catch (IOException | RuntimeException ioe) {
                        // A failed load, also a loader's RuntimeException on a bad value, is only
                        // logged. The container is still marked initialized below, so it stays
                        // empty and is not retried until clear().
                        log.warn("Failed loading", ioe);
                    }
                }
                isInitializing = false;
                // Set whether or not a loader exists or loading succeeded. Without a loader the
                // container is initialized empty.
                initialized = true;
            }
        }
        return true;
    }

    /**
     * Implement ConfigContainer
     * @return An iterator of ConfigContainer of the parents.
     */
    public Iterator<ConfigContainer<T>> included() {
        return getIncluded().iterator();
    }

    /**
     * Implenet ConfigContainer
     * @return An iterator of ConfigContainer of the including objects.
     */
    public Iterator<ConfigContainer<T>> including() {
        return getIncluding().iterator();
    }
}
