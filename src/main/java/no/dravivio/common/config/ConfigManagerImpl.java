package no.dravivio.common.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;

/**
 * ConfigManagerImpl
 * Central point for management of configuration of all the static
 * settings for the MSO. 
 * It acts as a central point for retrieval and updates of all 
 * configurations so that services and other components get updates of 
 * changes in their configuration.
 * When performing the following steps, any client will retrieve the 
 * specified configuration:
 *    ServiceLocator sl = ServiceLocator.getInstance();
 *    ConfigManager mgr = (ConfigManager)sl.lookup("ConfigManager",true);
 *    ConfigTypeManager typeMgr = mgr.getTypeManager("mbeans");
 *    ConfigContainer cont = typeMgr.getContainer("instanceId", "version", create);
 *
 * This is the anchor point for of configuration access for our config types, returning
 * ConfigContainers of the ConfigTypeManagers used (based on said config types).
 */
public class ConfigManagerImpl extends DefaultBaseService implements ConfigManager {
    /**
     * Keyed by SourceId(null, type, extension). getTypeManager always builds the key with "xml",
     * so a manager created with another extension cannot be found through it.
     */
    private Map<SourceId,ConfigTypeManagerImpl> typeManagers = new HashMap<SourceId,ConfigTypeManagerImpl>();
    private ConfigSourceFactory sourceFactory;
    private static final Logger cat = Logger.getLogger("ConfigManager");

    /**
     * Constructor
     */
    public ConfigManagerImpl() {
    }
    
    /**
     * Constructor
     * @param props Properties
     */
    public ConfigManagerImpl(Properties props) {
        init(props);
    }

    /**
     * Called by baseservice supervisor when service should start
     */
    @Override
    public void startup() {
        Properties prop = getProperties();
        // Missing properties fall back to an empty set, so all source factory defaults apply.
        if (prop == null) {
            prop = new Properties();
        }

        // Must be created before any type manager, since each new manager is given this factory.
        sourceFactory = new ConfigSourceFactory(prop);

        // The config types manager is created first because initAdditionalTypes reads from it.
        createTypeManager(TYPE_CONFIGTYPES, "xml", "no.dravivio.common.config.ConfigTypeLoader", null);
        createTypeManager(TYPE_CONSTRAINTS, "xml", "no.dravivio.common.val.ConstraintLoader",
                "no.dravivio.common.val.ConstraintRepositoryImpl");
        createTypeManager(TYPE_FEATURES, "xml", "no.dravivio.mgt.deploy.FeatureLoader", null);
        createTypeManager(TYPE_MBEANS, "xml", "no.dravivio.mgt.deploy.MBeanLoader",
                "no.dravivio.mgt.deploy.MBeanConfigContainer");
        createTypeManager(TYPE_MBEANS_IMPL, "xml", "no.dravivio.mgt.deploy.MBeanImplLoader", null);
        createTypeManager(TYPE_RELATIONTYPE, "xml", "no.dravivio.mgt.deploy.RelationTypeLoader", null);
        createTypeManager(TYPE_TRAP_DEFINITION, "xml", "no.dravivio.mgt.notification.NotificationDictionaryLoader", null);
        createTypeManager(TYPE_EQLOADER, "xml", "no.dravivio.mgt.deploy.EqConfigLoader",
                "no.dravivio.mgt.deploy.EqConfigContainer");
        createTypeManager(TYPE_COMPONENT, "xml","no.dravivio.mgt.deploy.ComponentLoader","no.dravivio.mgt.deploy.ComponentContainer" );
        createTypeManager(TYPE_UI_CONFIG, "xml","no.dravivio.mgt.ui.UIClassInfoLoader", null );
        createTypeManager(TYPE_POLLCONFIG, "xml","no.dravivio.mgt.poll.PollConfigLoader", null );
        createTypeManager(TYPE_BUSINESS_RULES, "xml", "no.dravivio.mgt.deploy.BusinessRulesLoader",
        		"no.dravivio.common.config.ConfigContainerImpl" );

        // Id of the config types container that lists the additional types. Defaults to "DEFAULT".
        String loadFile = prop.getProperty("ConfigTypes.load", "DEFAULT");
        initAdditionalTypes(loadFile);
        
        // The service is started only after all built-in and listed type managers are registered.
        super.startup();
    }

    /**
     * Called by baseservice supervisor when service should stop
     */
    @Override
    public void shutdown() {
        sourceFactory.shutdown();
        super.shutdown();
    }

    /**
     * Create a new instance of ConfigTypeManager (each configuration type) with
     * the given loader class, optionally with 
     * an implementation of Container if ConfigContainerImpl is not to be used.
     * @param type 
     * @param extension 
     * @param loaderClass
     * @param containerClass
     */
    public ConfigTypeManager createTypeManager(String type, String extension, String loaderClass, String containerClass) {
        ConfigTypeManagerImpl typemgr = null;
        SourceId id = new SourceId(null,type, extension);
        // An existing manager is returned unchanged. Its loader and container class are not
        // replaced.
        if (!typeManagers.containsKey(id)) {
            if (loaderClass != null) {
                try {
                    // The loader class needs a public no-argument constructor. Any failure is
                    // logged, nothing is registered and null is returned.
                    Class clazz = Class.forName(loaderClass);
                    ConfigLoader loader = (ConfigLoader) clazz.newInstance();
                    typemgr = new ConfigTypeManagerImpl(id);
                    typemgr.setLoader(loader);
                    typemgr.setSourceFactory(sourceFactory);
                    typeManagers.put(typemgr.getId(), typemgr);
                } catch (Exception e) {
                    cat.error("Failed creating loader class " + loaderClass + " for type '" + type+"'", e);
                }
            }

            // The container class is applied only when a manager was created here.
            if (containerClass != null && typemgr != null) {
                typemgr.setContainerClass(containerClass);
            }

        } else {
            typemgr = typeManagers.get(id);
            cat.debug("Tried creating type manager for " + type + " - already exists");
        }
        return typemgr;
    }

    /**
     * Add a type manager with specified typemanager instance as per contain.
     * @param typemgr
     */
    public void add(ConfigTypeManagerImpl typemgr) {
        // Replaces any manager with the same id. A source factory is set only when the manager has
        // none.
        typeManagers.put(typemgr.getId(), typemgr);
        if (typemgr.getSourceFactory() == null) {
            typemgr.setSourceFactory(sourceFactory);
        }
    }

    /**
     * @see no.dravivio.common.config.ConfigManager#getTypeManager(String)
     */
    public ConfigTypeManager getTypeManager(String type) {
        SourceId id = new SourceId(null,type, "xml");
        return typeManagers.get(id);
    }

    /**
     * @see no.dravivio.common.config.ConfigManager#getContainer(String,String,boolean)
     */
    public ConfigContainer getContainer(String type, String id, boolean createIfNeeded) {
        return getContainer(type, id, null, createIfNeeded);
    }

    /**
     * @see no.dravivio.common.config.ConfigManager#getContainer(String,String,String,boolean)
     */
    public ConfigContainer getContainer(String type, String id, String ver, boolean createIfNeeded) {
        ConfigContainer cont = null;
        ConfigTypeManager typeMgr = getTypeManager(type);
        // An unknown type gives a null container instead of an exception.
        if (typeMgr != null) {
            cont = typeMgr.getContainer(id, ver, createIfNeeded);
        }
        return cont;
    }

    /**
     * @see no.dravivio.common.config.ConfigManager#getSourceFactory
     */
    public ConfigSourceFactory getSourceFactory() {
        return sourceFactory;
    }

    /**
     * Reads the config types container (TYPE_CONFIGTYPES) identified by loadFile
     * and creates a type manager for every config type listed in it.
     * @param loadFile
     */
    private void initAdditionalTypes(String loadFile) {
        // Created if missing, so a missing list does not stop startup. Each value is expected to
        // be a ConfigTypeLoader.Type.
        ConfigContainerImpl cont = (ConfigContainerImpl)getContainer(TYPE_CONFIGTYPES,loadFile, true);
        if (cont != null) {
            Collection values = cont.values();
            for (Iterator<ConfigTypeLoader.Type> iter = values.iterator(); iter.hasNext();) {
                ConfigTypeLoader.Type data = iter.next();
                // Types that are already registered, including the built-in ones, are only logged
                // and keep their existing manager.
                createTypeManager(data.name, data.extension, data.loaderClassname, data.contClassname);
            }
        }
    }

}
