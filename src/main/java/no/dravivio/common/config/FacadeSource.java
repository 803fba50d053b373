package no.dravivio.common.config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Facade for a source in the ConfigSourceFactory cache.
 */
public class FacadeSource extends ConfigSource implements ConfigSourceListener {

	private ConfigSource src;

	/**
	 * Create an empty facade
	 * 
	 * @param id
	 *            the source id
	 * @param factory
	 *            the factory
	 */
	public FacadeSource(SourceId id, ConfigSourceFactory factory) {
		super(id, factory);
	}

	/**
	 * Create a facade with contents from a config source
	 * 
	 * @param src
	 *            the cached config source
	 */
	public FacadeSource(ConfigSource src) {
		super(src.getId(), src.getFactory());
		setSource(src);
	}

	/**
	 * Refresh this facade by looking it up in the cache
	 */
	public void refresh() {
		ConfigSourceFactory factory = getFactory();
		SourceId sid = getId();
		if (cat.isDebugEnabled()) {
			cat.debug("Refreshing facade " + sid);
		}
		// The factory is asked not to create the source. A null result detaches the facade, which
		// then reads as empty and exists() returns false.
		ConfigSource newsrc = factory.getSource(sid, false);
		setSource(newsrc);
	}

	/* (non-Javadoc)
	 * @see no.dravivio.common.config.ConfigSource#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		InputStream result = null;
		if (src != null) {
			result = src.getInputStream();
		} else {
			// With no source attached, readers get an empty stream rather than null.
			result = new ByteArrayInputStream(new byte[0]);
		}
		return result;
	}

	/**
	 * @return the cache source for this
	 */
	public ConfigSource getSource() {
		return src;
	}

	/**
	 * Change the contents of this facade
	 * 
	 * @param src
	 *            the cached source
	 */
	public void setSource(ConfigSource src) {
		// Identity comparison. The facade's listener moves from the old source to the new one, so
		// it only hears events from its current source. Its own listeners then get a type 2 event.
		if (src != this.src) { // Don't fire if there is no change
			if (cat.isDebugEnabled()) {
				cat.debug("Facade changed from " + this.src + " to " + src);
			}
			if (this.src != null) {
				this.src.removeConfigSourceListener(this);
			}
			this.src = src;
			if (src != null) {
				src.addConfigSourceListener(this);
			}
			fireConfigSourceEvent(2);
		}
	}

	/* (non-Javadoc)
	 * @see no.dravivio.common.config.ConfigSourceListener#configSourceUpdate(no.dravivio.common.config.ConfigSourceEvent)
	 */
	public void configSourceUpdate(ConfigSourceEvent evt) {
		cat.info(evt);
		// On event type 3 the facade looks itself up again in the cache.
		// Otherwise the update is propagated
		switch (evt.getType()) {
		// Type 3 makes the facade look itself up again instead of forwarding. All other types pass
		// through unchanged.
		case 3:
			refresh();
			break;
		default:
			fireConfigSourceEvent(evt.getType());
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("facade ");
		if (src != null) {
			sb.append(src);
		} else {
			sb.append(getId());
		}
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see no.dravivio.common.config.ConfigSource#exists()
	 */
	public boolean exists() {
		boolean exists = false;
		if (src != null) {
			exists = src.exists();
		}
		return exists;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj == null) {
			return false;
		}
		try {
			FacadeSource otherFacade = (FacadeSource) obj;

			// If possible compare the contents
			if (src != null && otherFacade.src != null) {
				equal = src.equals(otherFacade.src);
			} else {
				equal = getId().equals(otherFacade.getId());
			}
		} catch (ClassCastException cce) {
			// not a facade, so not equal
		}

		return equal;
	}

}
