package no.dravivio.common.config;

import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;

/**
 * ConfigManager
 * This interface defines the usage of the Configmanager. In this context, the 
 * configmanages is responsible for loading configuration and then presenting it 
 * to the client  based on properties provided to the implementation and defaults to use
 * for retrieving xml files (sources).
 * Static conf are stored in files from at least one source (Fileystem, web server,
 * FTP server etc.), usually as one file per config type and instance.
 * The implementation defines the actual protocol used.
 * The loading is done by a loader and the presentation in a ConfigTypeManager.
 */
public interface ConfigManager extends BaseService {

    /**
     * Type names for type managers. ConfigManagerImpl looks managers up by type with extension
     * "xml", so a name used here must match the type given when the manager is created.
     */
    static final String TYPE_FEATURES = "features";
    static final String TYPE_MBEANS = "mbeans";
    static final String TYPE_MBEANS_IMPL = "mbeanimpl";
    static final String TYPE_RELATIONTYPE = "reltypes";
    static final String TYPE_CONSTRAINTS = "constraints";
    static final String TYPE_EQLOADER = "loader";
    static final String TYPE_TRAP_DEFINITION ="trapdef";
    static final String TYPE_CONFIGTYPES = "configtypes";
    static final String TYPE_POLICY = "policy";
    static final String TYPE_COMPONENT = "component";
    static final String TYPE_PM_SERVICE = "pmservice";
    static final String TYPE_PM_EQCONFIG ="pm";
    static final String TYPE_AUDIT_FUNCTION ="audit";
    static final String TYPE_UI_CONFIG ="ui";
    static final String TYPE_SNC_ROUTINGPOLICY ="routingpolicy";
    static final String TYPE_POLLCONFIG ="pollconfig";
    static final String TYPE_BUSINESS_RULES ="businessrules";
    static final String TYPE_SNMPMAP ="snmp";
    static final String TYPE_SNMPSIG ="snmpsig";
    static final String TYPE_TRAPMAPPER_CONFIG="trapcfg";
    static final String TYPE_TRAP_EQ_CONFIG="traps";

    /**
     * Use the SNMP valueconverter types with a certain EQ type
     */
    static final String TYPE_SNMP_VC = "valueconverter";
    static final String TYPE_SNMP_VC_TYPES = "types";


    /**
     * Retrieve the implementation of the 'type manager' for retrieving configuration
     * of the given type.
     * @param type  0..1 - The type of configuration file to retrieve
     * @return The ConfigTypemanager for the given type/source
     */
    public ConfigTypeManager getTypeManager(String type);

    /**
     * Retrieve the 'container' for a given type with content for the latest version.
     * @param type 0..1 - The type of configuration file to retrieve
     * @param id 0..1 - The instance of configuration file to retrieve
     * @param bCanCreate specify creation on when not found as true
     * @return The container for the given type/instance
     */
    public ConfigContainer getContainer(String type, String id, boolean bCanCreate);

    /**
     * Retrieve the 'container' for a given type with content for the specified version.
     * @param type 0..1 - The type of configuration file to retrieve
     * @param id 0..1 - The instance of configuration file to retrieve
     * @param ver 0..1 - The version of configuration file to retrieve
     * @param bCanCreate specify creation on when not found as true
     * @return The container for the given type/instance
     */
    public ConfigContainer getContainer(String type, String id, String ver, boolean bCanCreate);

    /**
     * Retrieve the config source factory used by this ConfigManager
     * @return Source factory
     */
    public ConfigSourceFactory getSourceFactory();

    /**
     * Looks the manager up under the interface's simple name, "ConfigManager", the same name used
     * in the ConfigManagerImpl class comment. The cast needs the registered service to implement
     * ConfigManager.
     */
    static class Default {
        public static ConfigManager lookup() {
            ConfigManager instance = null;
            ServiceLocator sl = ServiceLocator.getInstance();
            instance = (ConfigManager)sl.lookup(ConfigManager.class.getSimpleName(), true);
            return instance;
        }
    }
}
