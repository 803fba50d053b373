/*
 * Base for configuration containers. It holds the container's SourceId and the listeners that
 * subclasses notify through fireConfigUpdateEvent. The listener list is guarded by synchronizing
 * on itself, so listeners can be added and removed from any thread.
 */
package no.dravivio.common.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of containers: an id and the listeners that are told of updates.
 */
public abstract class AbstractConfigContainer<T> {

    private SourceId id;
    private List<ConfigUpdateListener> listeners = new ArrayList<ConfigUpdateListener>();

    public AbstractConfigContainer() {
    }

    public AbstractConfigContainer(SourceId id) {
        this.id = id;
    }

    public SourceId getId() {
        return id;
    }

    public void setId(SourceId id) {
        this.id = id;
    }

    public void addConfigUpdateListener(ConfigUpdateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeConfigUpdateListener(ConfigUpdateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected void fireConfigUpdateEvent() {
        List<ConfigUpdateListener> copy;
        synchronized (listeners) {
            // Callbacks run on a copy outside the lock. A listener may then add or remove
            // listeners without a ConcurrentModificationException, and other threads are not
            // blocked meanwhile.
            copy = new ArrayList<ConfigUpdateListener>(listeners);
        }
        // One event, with this container as its source, is shared by all listeners.
        ConfigUpdateEvent evt = new ConfigUpdateEvent(this);
        for (ConfigUpdateListener listener : copy) {
            listener.configUpdated(evt);
        }
    }
}
