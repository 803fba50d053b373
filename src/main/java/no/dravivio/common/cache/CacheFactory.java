/*
 * Builds caches by class name from configuration, keeps them by id together with a
 * GarbageCollector for each, and closes or empties them on request. getCache(defCacheClass, eqId,
 * id) creates a cache only when the id is not yet held, and it registers the factory for updates
 * of the eqId config container. A later config update or shutdown calls closeAllCaches, which
 * stops every collector and drops both map entries, so the next request builds fresh caches.
 */
package no.dravivio.common.cache;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.config.AbstractConfigContainer;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.config.ConfigUpdateEvent;
import no.dravivio.common.config.ConfigUpdateListener;

import org.apache.log4j.Category;

public class CacheFactory extends DefaultBaseService implements Observer, ConfigUpdateListener {
  private static Category cat = Category.getInstance(
      "common.cache.CacheFactory"); //$NON-NLS-1$
	/**
	 * cacheMap and gcMap use the same ids; closing goes through gcMap, so a cache with no
	 * collector entry is not closed.
	 */
	private Map                 cacheMap        = new HashMap();
  private Map                 gcMap           = new HashMap();
  private ConfigTypeManager   cacheTypeManager;

  public CacheFactory() {
    if (cat.isDebugEnabled())
      cat.debug("constructor called"); //$NON-NLS-1$
  }

  public Cache getCache(String id) {
    ConfigManager confmgr = ConfigManager.Default.lookup();
    // Refreshes the shared type manager field on each call; the lookup itself only reads cacheMap
    // and never creates a cache.
    cacheTypeManager    = confmgr.getTypeManager("cacheconfig");
    Cache cache = (Cache) cacheMap.get(id);
    
    return cache;
  }


  public Cache getCache(String defCacheClass, String eqId, String id) {
	  ConfigManager confmgr = ConfigManager.Default.lookup();
	  cacheTypeManager    = confmgr.getTypeManager("cacheconfig");

	  Cache cache = (Cache) cacheMap.get(id);
	  if (cache == null) {
                try {
                        String      cacheClass = defCacheClass;
                        ConfigContainer cc  = cacheTypeManager.getContainer(eqId,true);
                        // A reload of this config closes the caches; the factory listens once.
                        ((AbstractConfigContainer) cc).removeConfigUpdateListener(this);
                        ((AbstractConfigContainer) cc).addConfigUpdateListener(this);

                        // A configured cache class overrides the default one
                        String configured_class=(String)cc.get("cacheclass");
                        if (configured_class!=null)
                          cacheClass=configured_class;

                        // Uses the first public constructor with the arguments (id, container), so
                        // the chosen class should have one public constructor of that shape, like
                        // AxxCache's (String, ConfigContainer).
                        Constructor[] cons     = Class.forName(cacheClass).getConstructors();
                        Object[]    args   = new Object[] { id,cc};



                        cache              = (Cache) cons[0].newInstance(args);
                        cacheMap.put(id, cache);
                        // The cache is cast to AxxCache for its collector, so the configured class
                        // must extend AxxCache.
                        gcMap.put(id, new GarbageCollector((AxxCache) cache));
                }
                catch (Exception e) {
                        // Errors are logged, not thrown; the caller gets null if construction
                        // failed.
                        cat.error("Unable to get cache ("+eqId+","+id+")",e); //$NON-NLS-1$ //$NON-NLS-2$
                }
	  }
	  return cache;
  }

  public Collection getAllCaches() {
    return cacheMap.values();
  }

  public void closeCache(String id) {
    GarbageCollector gc = (GarbageCollector) gcMap.get(id);
    if (gc != null) {
      gc.stopCache();
      gcMap.remove(id);
      cacheMap.remove(id);
    }
  }

  public void closeAllCaches() {
    // Removes through the iterator, which keeps the iteration valid while entries leave gcMap.
    Iterator iter = gcMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry         entry   = (Map.Entry) iter.next();
      String            id      = (String) entry.getKey();
      GarbageCollector  gc      = (GarbageCollector) entry.getValue();

      gc.stopCache();
      cacheMap.remove(id);
      iter.remove();
    }
  }

  public void emptyCache(String id) {
    GarbageCollector gc = (GarbageCollector) gcMap.get(id);

    // Flushing keeps the cache registered; only its contents go.
    if (gc != null) {
      gc.flush();
    }
  }

  @Override
  public void shutdown() {
    super.shutdown();
    closeAllCaches();
  }

  public void emptyAllCaches() {
    GarbageCollector gc = null;
    Iterator iter       = gcMap.keySet().iterator();
    while (iter.hasNext()) {
      String id = (String) iter.next();
      gc = (GarbageCollector) gcMap.get(id);
      if (gc != null) {
        gc.flush();
      }
    }
  }

  public void update(Observable o, Object arg) {
    // Closes the caches, which also stops their collectors, so the next getCache builds new caches.
    closeAllCaches();
  }

  public void configUpdated(ConfigUpdateEvent evt) {
    // Config update events take the same path as Observable notifications; update does not use the
    // null observable.
    update(null, evt);
  }

}
