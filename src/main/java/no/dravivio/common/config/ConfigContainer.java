package no.dravivio.common.config;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A container of configuration items loaded from one source, which may include other
 * containers.
 */
public interface ConfigContainer<T> {

    SourceId getId();

    ConfigSource getSource();

    T get(Object id);

    T get(Object id, ConfigEntityResolver<T> resolver);

    Set<Object> getKeys();

    void remove(Object id, boolean removeFromParents);

    void remove(Object id);

    Set<Object> keySet();

    Collection<T> values();

    boolean containsKey(Object id);

    int size();

    Iterator<ConfigContainer<T>> included();

    Iterator<ConfigContainer<T>> including();
}
