package no.dravivio.common.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Transformer;
import org.apache.log4j.Category;

/**
 * Base for containers of config sources. Sources are created on demand,
 * cached by their id, and listeners are notified of changes.
 */
public abstract class SourceContainer {
    
	private Map sources = new HashMap();
	private List listeners = new ArrayList();
	
	private ConfigSourceFactory factory;

	static Category cat = Category.getInstance("SourceContainer");

	/**
	 * Source areas to search for sources.
	 */
	static final int CURRENT = 1;

	/**
	 * BOTH equals CURRENT | CHILDREN, since 1 | 2 = 3.
	 */
	static final int CHILDREN = 2;

	static final int BOTH = 3;


	SourceContainer(ConfigSourceFactory factory) {
		this.factory = factory;
	}

        /**
         * Get a ConfigSource with a specific id
         */
	public ConfigSource getSource(SourceId sid) {
		return getSource(sid, true);
	}

	public void addConfigSourceListener(ConfigSourceListener listener) {
		listeners.add(listener);
	}

	public void removeConfigSourceListener(ConfigSourceListener listener) {
		listeners.remove(listener);
	}

	public ConfigSourceFactory getFactory() {
		return factory;
	}

	/**
	 * Allow source to release resources. The default implementation does
         * nothing
	 */
	public void dispose() {
	}

	/**
	 * Apply a closure to the sources
	 */
	abstract void forAllDo(Closure method);

	protected abstract File getFile();

    /**
     * Create new source if possible
     *
     * @param sid id of the source
     * @param area search area (CURRENT, CHILDREN or BOTH)
     *
     * @return created source, or null
     * @see SourceId
     */
	protected abstract ConfigSource createSource(SourceId sid, int area);

	/**
	 * Return a unique cached object to represent a resource. Sources created
	 * in the CURRENT area are cached; otherwise a source from the CHILDREN
	 * area is returned without caching.
	 * 
	 * @param sid
	 */
	protected ConfigSource getSource(SourceId sid, boolean tryCreate) {
		// With tryCreate false, only the cache is consulted and nothing is created.
		ConfigSource source = (ConfigSource)sources.get(sid);
		if (tryCreate && source == null) {
			// Sources found in the CURRENT area are cached. The CHILDREN fallback is not cached,
			// so it is created anew on every call.
			source = createSource(sid, CURRENT);
			if (source != null) {
				sources.put(sid, source); //cache
			} else {
				source = createSource(sid, CHILDREN);
			}
		}
		return source;
	}

        /**
         * Remove from cache if there
         * @param sid id of source to remove
         */
        
        protected void removeCachedSource(SourceId sid) {
                //Remove the cached source and release its resources
                ConfigSource source = (ConfigSource)sources.get(sid);
                if (source != null) {
                        // The source is removed before it is disposed, so later lookups cannot
                        // return a disposed source.
                        sources.remove(sid);
                        source.dispose(); 
                }
		if (cat.isDebugEnabled()) {
          		cat.debug(sid + " invalid for " + this);
                }
        }
        
	/**
	 * If something happens to this resource (for instance date has been
	 * changed) it shall be reflected to all listeners.
	 * 
	 * @param info
	 */
	protected void fireConfigSourceEvent(String info) {
		// Without an explicit change type, listeners receive type 2.
		fireConfigSourceEvent(2, info);
	}

	protected void fireConfigSourceEvent(int change, String info) {
		ConfigSourceEvent evt = new ConfigSourceEvent(this, change, info);
		fireConfigSourceEvent(evt);
	}

	protected void fireConfigSourceEvent(ConfigSourceEvent evt) {
		// The list is iterated directly, so a listener must not add or remove listeners on this
		// container from within configSourceUpdate.
		for (Iterator iter = listeners.iterator(); iter.hasNext();) {
			ConfigSourceListener listener = (ConfigSourceListener)iter.next();
			listener.configSourceUpdate(evt);
		}
	}

	/**
	 * Builds a single-argument SourceId from the input's toString.
	 */
	protected Transformer toSourceId = new Transformer() {
		public Object transform(Object input) {
			return new SourceId(input.toString());
		}
	};

}
