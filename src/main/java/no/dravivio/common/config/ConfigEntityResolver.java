package no.dravivio.common.config;

/**
 * Decides which item a container returns for a key, from its own item and its included
 * containers.
 */
public interface ConfigEntityResolver<T> {

    T resolve(Object key, T ent, ConfigContainerImpl<T> cont);

    void clear();

    void remove(Object id);
}
