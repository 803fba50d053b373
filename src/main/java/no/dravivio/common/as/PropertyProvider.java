package no.dravivio.common.as;

import java.util.Properties;

/**
 * Something that provides properties, merged from several layers.
 */
public interface PropertyProvider {

   String getProperty(String key);

   String getProperty(String key, String defaultValue);

   boolean containsKey(String key);

   Properties getProperties();

   Object setProperty(String key, String value);
}
