/*
 * Describes one service: its name, implementation class name, dependency names and its own
 * property entries, with lookups that fall back to the owning ServiceProfile. Command-line
 * properties from that profile's ApplicationProfile take priority over the service's own entries,
 * both in getProperty and in getProperties.
 */
package no.dravivio.common.as;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import no.dravivio.common.Logger;

/**
 * Data structure for holding a service wrapper class as well as 
 * its properties.
 */
public final class ServiceProperties extends Properties implements PropertyProvider {

    private ServiceProfile profile;
    private String serviceName;
    private String implementationClassName;
    /**
     * Never null after construction, because a null argument becomes an empty list.
     */
    private List<String> dependsOnServices;

    public ServiceProperties(String serviceName, String implementationClassName, List<String> dependsOnServices) {
        this.serviceName = serviceName;
        this.implementationClassName = implementationClassName;
        this.dependsOnServices = dependsOnServices != null ? dependsOnServices : new ArrayList<String>();
    }
    
    public String getName() {
        return serviceName;
    }

    public String getClassName() {
        return implementationClassName;
    }

    public List<String> getDepends() {
        return dependsOnServices;
    }
    
    @Override
    public String getProperty(String key) {
    	return getProperty(key, null);
    }
    
    public ServiceProfile getServiceProfile() {
        return profile;
    }
    
    public void setServiceProfile(ServiceProfile profile) {
        this.profile = profile;
    }
    
    @Override
    public Object setProperty(String key, String value) {
        return super.setProperty(key, value);
    }

    @Override
    public String getProperty(String key, String defVal) {
        // Lookup order is command line, own entries, the owning profile's merged properties, then
        // defVal. Example: own timeout=5 with command line timeout=9 gives 9. With neither of
        // those set and the profile giving 3, the result is 3.
        String result = null;
        ServiceProfile sp = getServiceProfile();
        if (sp != null) {
            ApplicationProfile ap = sp.getApplicationProfile();
            if (ap != null) {
                if (null != ap.getCommandLineProperties()){
                    result = ap.getCommandLineProperties().getProperty(key);
                } else {
                    Logger.getLogger().debug("getCommandLineProperties() was null for " + ap.toString());
                }                
            } 
        }
        
        if (result == null) {
        	// The implicit constructor sets no defaults table, so only this service's own entries
        	// answer here.
        	result = super.getProperty(key);
        }
        
        if (result == null && sp != null) {
            result = sp.getProperty(key);
        }
        
        if (result == null) {
            result = defVal;
        }
        
        return result;
    }

    public boolean containsKey(String key) {
        return getProperty(key) != null;
    }

    public Properties getProperties() {
        // Built fresh on each call, and the later putAll wins: system defaults, then profile
        // properties, then own entries, with command line on top. Without an owning profile, only
        // system defaults and own entries apply.
        Properties result = new Properties(System.getProperties());
        ServiceProfile serviceProfile = getServiceProfile();
        Properties commandLine = null;
        if (serviceProfile != null) {
            result.putAll(serviceProfile.getProperties());
            
            ApplicationProfile ap = serviceProfile.getApplicationProfile();
            if (ap != null) {
            	commandLine = ap.getCommandLineProperties();
            }
        }
        
        result.putAll(this);
        if (commandLine != null) {
        	result.putAll(commandLine);
        }
        
        return result;
    }


}
