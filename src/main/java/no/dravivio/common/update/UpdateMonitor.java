package no.dravivio.common.update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.SingletonRegister;
import no.dravivio.common.thread.AxxThread;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * The central object used to check if an {@link Updatable}'s state has changed.
 */
public class UpdateMonitor implements Runnable, ICleanUp {
	/**
	 * items is the set the monitor thread polls. add and remove only queue into added and removed
	 * under the items lock, and run() merges the queues, so only the monitor thread changes items.
	 */
	private Collection items = new HashSet();
	private Collection added = new ArrayList();
	private Collection removed = new ArrayList();
	private long checkInterval = 30 * 1000;
	private Thread thread;
	private boolean stopped = false;
	private static Logger log;
	private static UpdateMonitor INSTANCE = null;
	private Object updateWaiters = new Object();
	private boolean gotProfileProp = false;

	/**
	 * The name of the thread passed in will also be the name used to lookup
	 * <b>[ThreadName].Interval</b> for the time between polls on profile properties.
	 */
	public UpdateMonitor(String name) {
		// The thread starts at once as a daemon, so it does not keep the JVM alive. Its priority
		// is one below normal.
		this.thread = new AxxThread(this, name);
		this.thread.setPriority(Thread.NORM_PRIORITY - 1);
		this.thread.setDaemon(true);
		this.thread.start();
	}

	/**
	 * Created on first use and registered with SingletonRegister. cleanUp clears INSTANCE, so a
	 * later call builds a new monitor.
	 */
	public static synchronized UpdateMonitor getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new UpdateMonitor("UpdateMonitor");
			SingletonRegister.getInstance().add(INSTANCE);
		}
		return INSTANCE;
	}

	public void cleanUp() {
		stop();
		if (this == INSTANCE) {
			INSTANCE = null;
		}
	}

	public void add(final Updatable item) {
		synchronized (items) {
			removed.remove(item);
			added.add(item);
			// The monitor thread waits on thread, not items, so a new item is merged at the next
			// interval.
			items.notifyAll();
			if (log().isDebugEnabled()) {
				log().debug("Added updatable: " + item);
			}
			// Two duplicate checks: the same object, or another item with the same toString, such
			// as the same file path. Both only log with the caller's stack trace, and the item is
			// still queued.
			if (items.contains(item) && log().isDebugEnabled()) {
				log().debug(item + " added twice", new Exception());
			}
			Predicate pred = new Predicate() {
				public boolean evaluate(Object input) {
					return input.toString().equals(item.toString());
				}
			};

			if (CollectionUtils.find(items, pred) != null && log().isDebugEnabled()) {
				log().debug(item + " added twice", new Exception());
			} 
		}
	}

	public void remove(Updatable item) {
		synchronized (items) {
			if (log().isDebugEnabled()) {
				log().debug("Schedule remove of: " + item);
			}
			this.added.remove(item);
			this.removed.add(item);
		}
	}

	/**
	 * Blocks until the monitor ends its next poll round, and returns at once once stopped.
	 */
	public void waitForUpdate() {
		try {
			synchronized (updateWaiters) {
				if (!stopped) {
					updateWaiters.wait();
				}
			}
		} catch (InterruptedException ie) {
			log().error(ie);
		}
	}

	public void run() {
		while (!stopped) {
			try {
				try {
					synchronized (thread) {
						// Read under the lock that profileLoaded() notifies on, so that call is not lost.
						refreshCheckInterval();
						// Sleeps for the interval. stop() and profileLoaded() notify thread to end the
						// wait early.
						thread.wait(checkInterval);
					}

					synchronized (items) {
						// add and remove take the item out of the other queue, so within one
						// interval the last of the two calls decides whether it is polled.
						items.addAll(added);
						items.removeAll(removed);
						added.clear();
						removed.clear();
					}
				} catch (InterruptedException ie) {
					log().error(ie);
				}
				// When woken by stop(), polling is skipped, but waiters are still notified below
				// so they do not hang.
				if (!stopped) {
					for (Iterator iter = this.items.iterator(); iter.hasNext();) {
						Updatable updatable = (Updatable) iter.next();
						int change = updatable.checkUpdated();
						if (change != 0) {
							updatable.fireUpdate(change);
						}
					}
				}
				synchronized (updateWaiters) {
					updateWaiters.notifyAll();
				}
			} catch (Throwable t) {
				log().error(t);
				t.printStackTrace();
			}
		}
		log().debug("Stopped");
	}

	public void setCheckInterval(long checkInterval) {
		this.checkInterval = checkInterval;
	}

	private void refreshCheckInterval() {
		// Read once, on the first pass where a profile exists. For example,
		// UpdateMonitor.Interval=10 gives 10000 ms. Non-positive or unparsable values keep the
		// current interval.
		if (!gotProfileProp) {
			ServiceProfile prof = ApplicationRunner.getCurrentProfile();
			if (prof != null) {
				gotProfileProp = true;
				try {
					int sec = new Integer(prof.getProperty(thread.getName() + ".Interval")).intValue();
					if (sec > 0) {
						setCheckInterval(sec * 1000L);
					}
				} catch (Exception e) {
					// missing or invalid property: keep the current interval
				}
			}
		}
	}

	/**
	 * Ends the current wait, so that the next one uses the interval of a profile loaded since.
	 */
	public void profileLoaded() {
		synchronized (thread) {
			thread.notifyAll();
		}
	}

	public void stop() {
		// stopped is set under updateWaiters, the lock waitForUpdate checks it under.
		synchronized (updateWaiters) {
			stopped = true;
		}

		synchronized (thread) {
			thread.notifyAll();
		}
	}

	private static final Logger log() {
		if (log == null) {
			log = Logger.getLogger();
		}
		return log;
	}
}
