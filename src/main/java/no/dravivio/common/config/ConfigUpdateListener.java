/*
 * Callback told by a ConfigUpdateEvent, whose source is the updated container.
 */
package no.dravivio.common.config;

public interface ConfigUpdateListener {

    void configUpdated(ConfigUpdateEvent evt);
}
