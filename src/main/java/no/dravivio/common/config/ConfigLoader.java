package no.dravivio.common.config;

import java.io.IOException;

/**
 * Fills a container from its source, with add(key, value) and addParent.
 */
public interface ConfigLoader {

    void load(ConfigContainerImpl cont, ConfigSource source) throws IOException;
}
