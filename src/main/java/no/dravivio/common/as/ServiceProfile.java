/*
 * Holds a named set of service definitions and properties, resolved from up to three sources: a
 * parent profile named by setExtendedProfile and looked up lazily in the ApplicationProfile, the
 * profile's own entries, and plugin profiles added with addPlugin. Lookups walk parent, self, then
 * plugins. Service entries taken from another profile are cloned and pointed at this profile, so
 * their property lookups go through it. Properties are rebuilt into a fresh object on every read,
 * so changes in any source show up on the next call.
 */
package no.dravivio.common.as;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public class ServiceProfile extends Properties implements PropertyProvider {

    private static final long serialVersionUID = 3524906157272628063L;
    private static Logger log = Logger.getLogger();
    /**
     * Holds values given to setProperty; setProperty and getProperty here do not use the table
     * inherited from Properties.
     */
    private Properties props = new Properties();
    private ApplicationProfile appProfile;
    private String name;
    private String extendedProfileName = null;
    /**
     * Cache for the resolved parent; null until getExtendedProfile finds it, and left out of
     * serialization.
     */
    private transient ServiceProfile extendedProfile;
    private Map<String, ServiceProperties> services = new LinkedHashMap<String, ServiceProperties>();
    private Collection<ServiceProfile> pluginProfiles = new ArrayList<ServiceProfile>();

    public ServiceProfile(String name) {
        this.name = name;
    }

    public ApplicationProfile getApplicationProfile() {
        return appProfile;
    }

    public ServiceProfile getExtendedProfile() {
        // Resolves only when both a parent name and an ApplicationProfile are set. A failed lookup
        // leaves the cache null, so both the lookup and the warning repeat on every later call.
        if (extendedProfile == null && extendedProfileName != null && appProfile != null) {
            extendedProfile = appProfile.getProfile(extendedProfileName);
            if (extendedProfile == null) {
                log.warn("ServiceProfile " + this.name + " extends unavailable profile " + extendedProfileName);
            }
        }
        return extendedProfile;
    }

    public void setApplicationProfile(ApplicationProfile appProfile) {
        this.appProfile = appProfile;
    }

    public void setExtendedProfile(String extName) {
        this.extendedProfileName = extName;
    }

    public void add(ServiceProperties entry) {
        // Points the entry back at this profile so its property lookups fall back here; an entry
        // with an existing name replaces the old one.
        entry.setServiceProfile(this);
        services.put(entry.getName(), entry);
    }

    public void addPlugin(ServiceProfile profile) {
        pluginProfiles.add(profile);
    }

    public boolean containsService(String servicename) {
        return getService(servicename) != null;
    }

    public ServiceProperties getService(String servicename) {
        // Own entries win. A parent entry is used only when there is no own entry, and plugins
        // only when neither has one, with the first plugin in add order that knows the name
        // winning.
        ServiceProperties result = services.get(servicename);
        if (result == null) {
            ServiceProfile parent = getExtendedProfile();
            if (parent != null) {
                result = parent.getService(servicename);
                // The parent's entry stays untouched while this copy resolves properties through
                // this profile; a null result passes through the cloner as null.
                result = (ServiceProperties) propCloner.transform(result);
            }
        }

        if (result == null) {
            Iterator<ServiceProfile> iter = pluginProfiles.iterator();
            while (iter.hasNext()) {
                ServiceProfile profile = iter.next();
                result = profile.getService(servicename);
                if (result != null) {
                    break;
                }
            }
        }

        return result;
    }

    public String getName() {
        return name;
    }
    private Transformer propCloner = new Transformer() {
        @Override
        public Object transform(Object input) {
            // Because of parent link, have to clone service properties for usage
            // in child context.
            ServiceProperties serviceprops = (ServiceProperties) input;
            if (serviceprops != null) {
                serviceprops = (ServiceProperties) serviceprops.clone();
                serviceprops.setServiceProfile(ServiceProfile.this);
            }
            return serviceprops;
        }
    };

    /**
     * Order is parent services, then own services, then plugin services, and ServiceStarter starts
     * them in that order. A later entry with the same name replaces the earlier one in its place.
     */
    public Collection<ServiceProperties> getServices() {
        // Keyed by service name. For example, parent A and B, own B2 named B plus C, and plugin D
        // give A, B2, C, D.
        Map<String, ServiceProperties> result = new LinkedHashMap<String, ServiceProperties>();
        ServiceProfile parent = getExtendedProfile();
        if (parent != null) {
            Collection<ServiceProperties> fromParent = parent.getServices();
            // transform replaces elements in place, which only touches the new list the parent
            // just returned.
            CollectionUtils.transform(fromParent, propCloner);
            putAll(result, fromParent);
        }

        putAll(result, services.values());

        Iterator<ServiceProfile> iter = pluginProfiles.iterator();
        while (iter.hasNext()) {
            ServiceProfile profile = iter.next();
            Collection<ServiceProperties> incServices = profile.getServices();
            CollectionUtils.transform(incServices, propCloner);
            putAll(result, incServices);
        }

        return new ArrayList<ServiceProperties>(result.values());
    }

    private static void putAll(Map<String, ServiceProperties> map, Collection<ServiceProperties> services) {
        for (ServiceProperties service : services) {
            map.put(service.getName(), service);
        }
    }

    @Override
    public Object setProperty(String key, String value) {
        return props.setProperty(key, value);
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public String getProperty(String key, String defVal) {
        // Reads a freshly merged snapshot, so defVal is returned only when no source has the key,
        // system properties included.
        Properties serviceprops = getProperties();
        String result = serviceprops.getProperty(key, defVal);
        return result;
    }

    public boolean containsKey(String key) {
        return getProperty(key) != null;
    }

    public Properties getProperties() {
        // System properties are defaults here, not entries, so any later putAll overrides them.
        // Each putAll overrides the earlier ones: application, parent, own, command line, then
        // plugins. Example: own a=1 and command line a=2 give 2, unless a plugin also sets a.
        Properties result = new Properties(System.getProperties());
        if (appProfile != null) {
            result.putAll(appProfile.getProperties());
        }
        
        ServiceProfile parent = getExtendedProfile();
        if (parent != null) {
            result.putAll(parent.getProperties());
        }
        result.putAll(props);
        if (appProfile != null) {
            // Command line overriding
            Properties commandLine = appProfile.getCommandLineProperties();
            if (commandLine != null) {
                result.putAll(commandLine);
            }
        }
            
        Iterator<ServiceProfile> iter = pluginProfiles.iterator();
        while (iter.hasNext()) {
            ServiceProfile profile = iter.next();
            result.putAll(profile.getProperties());
        }
        return result;
    }
}
