package no.dravivio.common.config;

import java.util.EventObject;

/**
 * A container, the source of the event, was updated.
 */
public class ConfigUpdateEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ConfigUpdateEvent(Object container) {
        super(container);
    }
}
