/*
 * Holds named plugins in a map whose values start as class-name strings. getPlugin replaces a
 * string with a live IPlugin instance the first time that plugin is asked for. getParams and
 * setParams write the container to an Env tree and rebuild it from one, storing each plugin as a
 * child Env with its name and class name, so loaded and pending entries are saved the same way.
 * getPlugins returns every plugin, optionally with named ones first.
 */
package no.dravivio.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is a container for plugins 
 */
public class PluginContainer implements IEnvParam, Cloneable {
    
    //Param names
    private static final String PLUGINCLASS="pluginclass";
    /**
     * Keys shared by getParams and setParams; PLUGINS names a list of child Env objects, each
     * carrying NAME and IPLUGIN.
     */
    private static final String OWNERCLASS="ownerclass";
    private static final String PACKAGE="package";
    private static final String NAME="name";
    private static final String PLUGINS="plugins";
    private static final String IPLUGIN="iplugin";

    //HashMap with plugins inside
    HashMap iplugins;  
    
    //Variables
    private String pluginClassName;
    private String ownerClass;
    private String packageName;
    private String name;
    
    private static final Logger log = Logger.getLogger(PluginContainer.class);

    
    /**
     * Constructor
     * Create PluginContainer from params
     * @param e env
     * @param name name
     */
    public PluginContainer(Env e, String name){ 
        // setParams then overwrites name with the Env's NAME entry, so this argument does not
        // outlast the constructor.
        this.name = name;
        //initialize
        iplugins = new HashMap();
        //set params
        setParams(e);
    }
    
    
    /**
     * Constructor
     * @param name name 
     * @param pluginClass pluginclass
     * @param ownerClass ownerclass
     * @param packageName package
     */
    public PluginContainer(String name, String pluginClass, String ownerClass, String packageName){ 
        this.name = name;
        this.pluginClassName = pluginClass;
        this.ownerClass = ownerClass;
        this.packageName = packageName;
        //initialize
        iplugins = new HashMap();
    }
    
    public PluginContainer getClone(){
        try {
            PluginContainer pc = (PluginContainer) super.clone();
            // super.clone copies field references, so the map is copied to keep additions in one
            // clone out of the other; plugins already loaded are shared, while entries still
            // holding a class name are loaded separately by each clone.
            pc.iplugins = new HashMap(iplugins);
            return pc;    
        } catch (CloneNotSupportedException e) {
            log.error("Cloning of plugin failed",e);
            return null;
        }
    }
    /**
     *Returns name
     * @return String name
     */
    public String getName(){
        return name;
    }
    
    /**
     * Returns pluginclass
     * @return pluginclass
     */
    public String getPluginClass(){
        return pluginClassName;
    }
    /**
     * Returns owner class
     * @return ownerclass
     */
    public String getOwnerClass(){
        return ownerClass;
    }
    /**
     * Returns package
     * @return package
     */
    public String getPackage(){
        return packageName;
    }
    
    /**
     * Add plugin in hashmap
     * @param name plugin name 
     * @param plugin plugin class
     */
    public void addPlugin(String name, String plugin){
        
        iplugins.put(name, plugin);
    }
    
    /**
     * Returns plugin 
     * @param id  key name
     * @return plugin
     */
    public IPlugin getPlugin(String id){
        
        Object o = iplugins.get(id);
        if (o instanceof IPlugin) {
            return (IPlugin)o;
        } else if (o instanceof String) {
            // The class needs a no-argument constructor; the new instance gets initPlugin once and
            // then replaces the string in the map, so later calls return the same object. An
            // unknown id or a failed load returns null.
            Object p = instantiatePlugin(o.toString());
            if (p != null) {
                IPlugin ip = (IPlugin) p;
                ip.initPlugin();
                iplugins.put(id,ip);
                return ip;
            }
        }
        return null;
    }
    
    /**
     * Returns all plugins in hashmap
     * @return ArrayList 
     */
    public ArrayList getPlugins(){
        // Plugins come back in HashMap key order; getPlugin only replaces the value of a key
        // already present, which is not a structural change, so the iterator stays valid.
        Iterator i = iplugins.keySet().iterator();
        ArrayList a = new ArrayList();
        while (i.hasNext()) {
            String key = i.next().toString();
            a.add(getPlugin(key));
        }
        return a;
    }
    
    private Object instantiatePlugin(String pluginClass) {
        Object o = null;
        try {
            // Any Throwable, such as a missing class or a failing constructor, is logged and gives
            // a null result.
            o = Class.forName(pluginClass).newInstance();
        } catch (Throwable e) {
            log.error("Could not instantiate plugin ("+pluginClass+")",e);
        }
        return o;
    }
    
    /**
     * Returns defined plugins in array
     * @param priority an array of plugin names
     * @return ArrayList with plugins 
     */
    public ArrayList getPlugins(String[] priority){
        
        ArrayList a = new ArrayList();
        
        Iterator iter = iplugins.keySet().iterator();
        // Example: with plugins a, b and c and priority {c, x}, c is added first, x is skipped
        // because it is unknown, then a and b follow in map order. A name repeated in priority is
        // added each time.
        for (int i=0; i< priority.length;i++){
            IPlugin plugin = getPlugin(priority[i]);
            if (plugin != null) {
                a.add(plugin);
            }
        }
        while(iter.hasNext()){
            String id = (String) iter.next();
            IPlugin plugin = getPlugin(id);
            if (!a.contains(plugin)){
                a.add(plugin);
            }
        }
        return a;
    }
    
    /* (non-Javadoc)
     * @see no.dravivio.common.IEnvParam#getParams(no.dravivio.common.Env)
     */
    public Env getParams(Env env){
        
        if (env == null){
            env = new Env();
        }
        
        env.set(NAME, name);
        
        env.set(PLUGINCLASS, pluginClassName);
        
        // The owner class is written only when set, matching setParams, which keeps the current
        // owner when the Env has none.
        if (ownerClass != null){
            env.set(OWNERCLASS, ownerClass);
        }
        env.set(PACKAGE, packageName);

        ArrayList plugins = new ArrayList();
        Iterator i = iplugins.keySet().iterator();
        while (i.hasNext()) {
            Env e = new Env();
            Object key = i.next();
            Object val = iplugins.get(key);
            e.set(NAME,key);
            // A loaded plugin is recorded by its class name, so setParams brings it back as a
            // pending string entry.
            if(val instanceof IPlugin) {
            	e.set(IPLUGIN,val.getClass().getName());	
            } else if(val instanceof String) {
            	e.set(IPLUGIN,val.toString());
            }
            plugins.add(e);
        }
        env.set(PLUGINS,plugins);

        return env;
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.IEnvParam#setParams(no.dravivio.common.Env)
     */
    public void setParams(Env env){
        // Package and name take whatever the Env holds, while owner and plugin class keep their
        // current values when the Env lacks them; plugins are added to the existing map, and a
        // repeated name replaces the earlier entry.
        packageName=env.getString(PACKAGE);
        ArrayList plugins = env.getList(PLUGINS);
        if (plugins!=null) {
            for (Iterator i=plugins.iterator();i.hasNext();) {
                Env e = (Env)i.next();
                addPlugin(e.getString(NAME),e.getString(IPLUGIN));
            }
        }
        name=env.getString(NAME);
        String owner=env.getString(OWNERCLASS);
        if (owner!=null) {
            ownerClass=owner;
        }
        String plugin=env.getString(PLUGINCLASS);
        if (plugin != null) {
            pluginClassName=plugin;
        }
        
    }
 

}
