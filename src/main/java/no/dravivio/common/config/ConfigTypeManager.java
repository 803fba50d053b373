package no.dravivio.common.config;

/**
 * Serves the containers of one configuration type.
 */
public interface ConfigTypeManager {

    ConfigContainer getContainer(String id, String ver, boolean create);

    ConfigContainer getContainer(String id, boolean create);
}
