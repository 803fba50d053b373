/*
 * Callback told by ConfigSourceEvent when a config source appears, changes or disappears.
 */
package no.dravivio.common.config;

public interface ConfigSourceListener {

    void configSourceUpdate(ConfigSourceEvent evt);
}
