package no.dravivio.common;

/**
 * A plugin found by the PluginManager. Plugins have a public no-argument constructor.
 */
public interface IPlugin {

    public String getPluginId();

    /**
     * @return the classes of the owners this plugin serves, or null for any owner
     */
    public Class[] getPluginBindings();

    public String getPluginVersion();

    public void initPlugin();
}
