package no.dravivio.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * A source of configuration, such as a file, with the listeners that are told of its changes.
 */
public abstract class ConfigSource {

    static Category cat = Category.getInstance("ConfigSource");

    private SourceId id;
    private ConfigSourceFactory factory;
    private List<ConfigSourceListener> listeners = new ArrayList<ConfigSourceListener>();

    public ConfigSource(SourceId id, ConfigSourceFactory factory) {
        this.id = id;
        this.factory = factory;
    }

    public SourceId getId() {
        return id;
    }

    public ConfigSourceFactory getFactory() {
        return factory;
    }

    public abstract InputStream getInputStream() throws IOException;

    public boolean exists() {
        return true;
    }

    /**
     * Releases the resources of the source. The default does nothing.
     */
    public void dispose() {
    }

    public void addConfigSourceListener(ConfigSourceListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeConfigSourceListener(ConfigSourceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Tells a copy of the listener list, so a listener may unsubscribe while it is called.
     */
    protected void fireConfigSourceEvent(int type) {
        List<ConfigSourceListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<ConfigSourceListener>(listeners);
        }
        ConfigSourceEvent evt = new ConfigSourceEvent(this, type, null);
        for (ConfigSourceListener listener : copy) {
            listener.configSourceUpdate(evt);
        }
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public String toString() {
        return String.valueOf(id);
    }
}
