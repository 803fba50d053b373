package no.dravivio.common.config;

import java.util.Set;

/**
 * An item that inherits from other items, named by their keys.
 */
public interface Inheritance {

    Set<String> getParentClasses();
}
