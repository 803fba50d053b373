package no.dravivio.common.cache;

/**
 * A cache built by the CacheFactory. Implementations have one public constructor
 * <code>(String id, ConfigContainer config)</code>, as {@link AxxCache} has.
 */
public interface Cache {
}
