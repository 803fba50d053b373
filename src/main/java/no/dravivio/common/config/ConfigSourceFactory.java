package no.dravivio.common.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import no.dravivio.common.update.UpdateMonitor;

import org.apache.commons.collections.Closure;
import org.apache.log4j.Category;

/** ConfigSourceFactory
 * Produces ConfigSources via an underlying SourceContainer given a 
 * SourceId. The SourceContainer is initialized from properties or from 
 * defaults passed into the constructor.
 * The root is the directory "../res/config/" by default, or "res/config/" on the
 * classpath when the classpath is used.
 */
public class ConfigSourceFactory {

    /**
     * Property parameter to denote the ConfigSourceFactory is referencing the Classpath instead of file system.
     * If the value is "TRUE", the classpath will be used instead of the file system.
     */
    public static final String USE_CP = "Config.UseClasspath";
    /**
     * Property parameter to denote the root directory to use for any configuration files.
     */
    public static final String DIR_PROP   = "Config.RootDir";
    public static final String UPDATE_PROP = "Config.UpdateInterval";
    /**
     * Facades by SourceId. Access is guarded by synchronizing on the map itself.
     */
    Map facades = new HashMap();
    private UpdateMonitor updateMonitor;
    private SourceContainer topContainer;
    private boolean isUsingCP =false;
    static Category cat = Category.getInstance("ConfigSourceFactory");

    /**
     * Constructor creating the default SourceContainer ("../res/config/" of dir) and enabling updates.
     */
    public ConfigSourceFactory() {
        // Default file system root, with updates enabled.
        this("../res/config/",true);
    }

    /**
     * Constructor for use as default from code (ie no config file).
     * @param rootDir       The root directory of the configuration files
     * @param updatable     If updates will be supported or not
     */
    public ConfigSourceFactory(String rootDir, boolean updatable) {
        Properties props = new Properties();
        props.setProperty(DIR_PROP,rootDir);
        init(props,updatable);
    }

    /**
     * Constructor with properties containing params for this class
     * (Config.UseClasspath, Config.RootDir). Updates are enabled.
     * @param props
     */
    public ConfigSourceFactory(Properties props) {
        this(props, true);
    }

    /**
     * Constructor for passing some variable attributes.
     * @param props         The property list
     * @param updatable     If updates will be supported or not
     */
    public ConfigSourceFactory(Properties props, boolean updatable) {
        init(props,updatable);
    }

    /**
     * If a classloader is used or a normal file system
     * @return true if classloader is used.
     */
    public boolean isUsingClassloader() {
        return isUsingCP;
    }

    /**
     * Retrieve a source with specified id.
     * @param id    The id of the source to retrieve
     * @return The source - if exists or could be found
     */
    public ConfigSource getSource(SourceId id) {
        return getSource(id, true);
    }

    /**
     * Retrieve a source with specified id.
     * @param id            The id of the source to retrieve
     * @param makeFacade    If true will add a Facade, otherwise just search
     * @return The source - if exists or could be found
     */
    public ConfigSource getSource(SourceId id, boolean makeFacade) {
        ConfigSource source = topContainer.getSource(id);
        // An existing source is wrapped. A missing one still gets a facade for its id, so the
        // caller receives a non-null source that can be refreshed later.
        if (makeFacade) {
            FacadeSource mapped;
            synchronized (facades) {
                mapped = (FacadeSource) facades.get(source != null ? source.getId() : id);
            }
            if (mapped != null) {
                // Callers of one id share its facade, the one that updates refresh.
                mapped.setSource(source);
                return mapped;
            }
            if (source != null) {
                source = new FacadeSource(source);
            } else {
                source = new FacadeSource(id, this);
            }
        }

        if (makeFacade && source != null) {
            // The mapped facades are refreshed on updates.
            synchronized (facades) {
                facades.put(source.getId(), source);
            }
        }

        return source;
    }

    /**
     * Retrieve a source relative to an existing
     * @param from  An existing source to build from
     * @param ref   The relative name to build with
     * @return The source - if exists or could be found
     */
    public ConfigSource createSource(ConfigSource from, String ref) {
        SourceId fromId = from.getId();
        // The new id is built relative to the id of from.
        SourceId newId = new SourceId(fromId, ref);
        ConfigSource source = getSource(newId);
        return source;
    }

    /**
     * Retrieve the UpdateMonitor that monitors and notifies about updates
     * of sources
     * @return The UpdateMonitor
     */
    public UpdateMonitor getUpdateMonitor() {
        return updateMonitor;
    }

    public void shutdown() {
    }

    /**
     * Retrieve a set of SourceIds matching pattern
     * @param pattern   The matching pattern
     * @return A Set (w/o duplicates) of SourceIds
     */
    public Set getSourceIds(final SourceId pattern) {
        // Duplicates are removed through SourceId equals and hashCode.
        final Set result = new HashSet();

        Closure closure = new Closure() {
            public void execute(Object input) {
                if (((SourceId)input).matches(pattern)) {
                    result.add(input);
                }
            }
        };

        topContainer.forAllDo(closure);
        return result;
    }

    private void init(Properties props, boolean updatable) {
        String useCPStr = props.getProperty(USE_CP, "FALSE");
        // Boolean.valueOf is case-insensitive, so "TRUE" and "true" both enable the classpath. Any
        // other value, or none, gives the file system.
        isUsingCP = Boolean.valueOf(useCPStr).booleanValue();
        String rootDirStr = props.getProperty(DIR_PROP, "../res/config/");
        if (!isUsingCP) {
            File rootDir = new File(rootDirStr);
            topContainer = new SourceDir(rootDir, this);
            // Updates are monitored only in file system mode. With the classpath, updateMonitor
            // stays null.
            if (updatable) {
                updateMonitor = UpdateMonitor.getInstance();
                // refresh all facades when the source tree changes
                topContainer.addConfigSourceListener(new ConfigSourceListener() {
                    public void configSourceUpdate(ConfigSourceEvent evt) {
                        cat.info(evt);
                        // The facades are copied under the lock and refreshed outside it, so
                        // facades added during a refresh do not affect this loop.
                        Collection values = new ArrayList();
                        synchronized (facades) {
                            values.addAll(facades.values());
                        }
                        for (Iterator iter = values.iterator(); iter.hasNext();) {
                            FacadeSource facade = (FacadeSource)iter.next();
                            facade.refresh();
                        }
                    }
                });
            }
        } else {
            // With the classpath the root is always "res/config/", and Config.RootDir is ignored.
            topContainer = new SourceCPDir("res/config/", this);
        }

    }
}
