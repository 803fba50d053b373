/*
 * Holds update listeners and notifies them. The int forms of firing wrap a change code in an
 * UpdateEvent with this object as its source, and the event form copies the list under its lock,
 * then calls each listener outside the lock in the order they were added.
 */
package no.dravivio.common.update;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Superclass for all objects that can be updated. 
 */
public abstract class AbstractUpdatable implements Updatable {
	protected final static Logger log = Logger.getLogger("common.AbstractUpdatable");

	/**
	 * Guarded by its own monitor. Duplicates are kept, so a listener added twice is called twice
	 * per event.
	 */
	private List listeners = new ArrayList();

	public void fireUpdate(int type) {
		fireUpdateEvent(type);
	}

	public void addUpdateListener(UpdateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeUpdateListener(UpdateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	protected void fireUpdateEvent(int change) {
		UpdateEvent evt = new UpdateEvent(this, change, null);
		fireUpdateEvent(evt);
	}
	
	protected void fireUpdateEvent(UpdateEvent evt) {
		if (log.isDebugEnabled()) {
			log.debug(evt);
		}

		// notify a snapshot so listeners may add or remove themselves while being called
		List listeners = null;
		synchronized (this.listeners) {
			listeners = new ArrayList(this.listeners);
		}

		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			UpdateListener listener = (UpdateListener) iter.next();
			listener.updated(evt);
		}
	}	

}
