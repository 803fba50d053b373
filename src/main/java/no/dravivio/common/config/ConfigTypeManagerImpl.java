/*
 * Keeps the config containers of one config type and builds them on demand from sources supplied
 * by the source factory. Each container is indexed twice, by id and version in containers and by
 * its source in sourceMap, and add keeps both indexes in step. Lookups try the cache first, then
 * ask the factory for a source, build a container from containerClass or the default
 * ConfigContainerImpl, and register it. The source factory must be set before any lookup or
 * listing, since those calls use it directly.
 */
package no.dravivio.common.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of a config type manager.
 */
public class ConfigTypeManagerImpl extends AbstractConfigContainer implements ConfigTypeManager {
    
    private VersionedMap containers = new VersionedMap();
    private Map sourceMap = new HashMap();

    private ConfigLoader loader ;
    private ConfigSourceFactory sourceFactory;

    private Class containerClass = null;

    public ConfigTypeManagerImpl(String confType) {
	this(new SourceId(null, null, null, confType, "xml"));
    }

    public ConfigTypeManagerImpl(SourceId template) {
	super(template);
    }

    public void add(ConfigContainerImpl cont) {
	cont.setManager(this);
	// Adding a container whose id or source is already present replaces the earlier entry in that
	// map.
	containers.put(cont.getId(), cont);
	sourceMap.put(cont.getSource(), cont);
    }

    public ConfigContainerImpl createContainer(SourceId sid) {
        ConfigSource source = sourceFactory.getSource(sid);
        return createContainer(source);
    }

    public ConfigContainer getContainer(String name) {
	return getContainer(name, null);
    }

    public ConfigContainer getContainer(String name, boolean create) {
	return getContainer(name, null, create);
    }

    public ConfigContainer getContainer(String name, String ver) {
            return getContainer(name, ver, false);
    }

    public synchronized ConfigContainer getContainer(String name, String ver, boolean create) {
	ConfigContainerImpl result = (ConfigContainerImpl)containers.get(name, ver);
	// When no version is asked for, an unversioned hit is returned directly; otherwise
	// getContainers registers every source of that name as a side effect, so the second lookup can
	// see them.
	if (ver == null && (result == null || result.getId().getVersion() != null)) {
	    // the latest version among the sources of that name
	    getContainers(name);
	    result = (ConfigContainerImpl)containers.get(name, null);
	}
	if (result == null) {
	    SourceId sid = new SourceId(new SourceId(getId(), name), null, null, ver, null, null);
	    // Passing false looks the source up without creating it, so a container for a new source
	    // is made only when create is true.
	    ConfigSource source = sourceFactory.getSource(sid, false);
	    if (source != null) {
	        result = createContainer(source);
	    }
	    if (result == null && create) {
	        result = createContainer(sid);
	    }
	    // A container is only cached when one was built; with create false and no source, null is
	    // returned and nothing is stored.
	    if (result != null) {
		add(result);
	    }
	}
	return result;
    }

    public ConfigContainer getContainer(ConfigSource source) {
	ConfigContainerImpl cont = (ConfigContainerImpl)sourceMap.get(source);
	return cont;
    }

    public Set getSourceIds() {
        return getSourceIds(null);
    }

    public Set getSourceIds(String name) {
        SourceId pattern = new SourceId(getId(), name);
        Set result = sourceFactory.getSourceIds(pattern);
        return result;
    }
    
    public Set getContainers() {
	return getContainers(null);
    }

    public synchronized Set getContainers(String name) {
	Set result = new HashSet();
	Set sids = getSourceIds(name);
	for (Iterator iter = sids.iterator(); iter.hasNext();) {
	    SourceId sid = (SourceId) iter.next();
            // Passing true builds and adds any missing container, so listing containers also fills
            // the cache.
            ConfigContainer cont = getContainer(sid, true);
	    result.add(cont);
	}
	return result;
    }

    public void setLoader(ConfigLoader loader) {
	this.loader = loader;
    }

    /**
     * @param classname the fully qualified name of the config container impl class that
     * should be used for config containers created by this manager
     */
    public void setContainerClass(String classname) {
	try {
	    // If the class is not found, containerClass keeps its previous value, which is null unless
	    // set earlier, and createContainer falls back to ConfigContainerImpl.
	    containerClass = Class.forName(classname);
	} catch (ClassNotFoundException e) {
	    // in that case, use the old Config container by default
	}
    }

    ConfigContainer getContainer(SourceId sid, boolean create) {
	String name =  sid.getIds();
	String ver = sid.getVersion();
        // The cache key is the name from getIds plus the version, matching the keys used by the
        // public lookups.
        ConfigContainerImpl result = (ConfigContainerImpl)containers.get(name, ver);
        if (result == null && create) {
            result = createContainer(
                new SourceId(
                   getId(),
                   sid.getId(),
                   sid.getSubid(),
                   sid.getVersion(),
                   null,
                   null
                )
            );
            if (result != null) {
                add(result);
            }
        }
        return result;
    }
    
    /**
     * @param source
     * @return the config container created
     */
    ConfigContainerImpl createContainer(ConfigSource source) {
            ConfigContainerImpl cont = null;
            if (containerClass != null) {
        	try {
    		    // newInstance needs an accessible no-argument constructor; if it fails, cont stays
    		    // null and the default class is used below.
    		    cont = (ConfigContainerImpl)containerClass.newInstance();
    		    cont.setSource(source);
        	} catch (InstantiationException e) {
    		    e.printStackTrace();
        	} catch (IllegalAccessException e) {
        	    e.printStackTrace();
        	}
    	    }
            if (cont == null) {
                cont = new ConfigContainerImpl(source);
            }
            // The loader is copied when a container is built, so a later setLoader call does not
            // reach containers that already exist.
            cont.setLoader(loader);
            cont.setManager(this);
	    return cont;
    }

    ConfigSourceFactory getSourceFactory() {
	return sourceFactory;
    }

    void setSourceFactory(ConfigSourceFactory sourceFactory) {
	this.sourceFactory = sourceFactory;
    }

    public Iterator containers() {
	// Iterates a newly built set, so each call re-lists the sources and may create containers.
	return getContainers().iterator();
    }


}
