package no.dravivio.common.db.xmldb.local;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.as.SingletonRegister;
import no.dravivio.common.thread.AxxThread;

/**
 * Sniffs for changes in the file. When it detects one, it notifies
 * {@link no.dravivio.common.db.xmldb.local.FileUpdateListener}'s.
 */
public class FileWatcher implements Runnable {
	private boolean discoverNew = false;

	private static HashMap watchers = new HashMap();
	private HashMap toWatch;
	private Set listeners;
	private String path;

	

	/**
	 * A single shared daemon thread sweeps every watcher; the first watcher created starts it.
	 */
	private static FileWatcherChain thrd = null;

	private class FileWatcherChain extends AxxThread {
		/** property name for sniff interval */
		public static final String PROPERTY_SNIFF_INTERVAL = "dravivio.common.db.local.sniff";
		/** default value for sniff interval */
		public static final int SNIFF_INTERVAL = 40000;
		
		private ArrayList runnables = null;
		private boolean stop = false;
		private int sniffInterval = SNIFF_INTERVAL;

		public FileWatcherChain() {
			super("FileWatcherChain");
			String s = System.getProperty(PROPERTY_SNIFF_INTERVAL);
			if (null != s) {
				try {
					sniffInterval = Integer.parseInt(s);
				} catch (NumberFormatException nfe) {
					Logger.getLogger().error("Property not an integer: " + PROPERTY_SNIFF_INTERVAL +" ( " + s + ")" );
				}
			}
			runnables = new ArrayList();
			setDaemon(true); //make sure we always die if everything else dies.
			// The thread starts as soon as it is constructed.
			start();
		}

		public void addWatcher(FileWatcher watcher) {
			synchronized (runnables) {
				runnables.add(watcher);
				super.setName("FileWatcherChain (" + runnables.size() + " in chain)");
			}
		}

		public void run() {
			//main loop.
			while (!stop) {
				//sleep
				try {
					synchronized (this) {
						wait(sniffInterval);
					}
				} catch (InterruptedException e) {
					//you woke up too early.
				}

				//work (each runnable is a FileWatcher sniffing OS/File activity).
				if (!stop) {
					// Copying the list under the lock lets watchers be added during a sweep.
					// Watchers then run one after another on this thread, so a slow listener
					// delays all of them.
					FileWatcher[] watchers = null;
					synchronized (runnables) {
						watchers = new FileWatcher[runnables.size()];
						runnables.toArray(watchers);
					}
					for (int i=0; i<watchers.length; i++) {
						FileWatcher watcher = watchers[i];
						watcher.run();
					}
				}
			}
		}

		public void stopNow() {
			// The flag is set before waking the thread, so the loop exits without doing another
			// sweep.
			stop = true;
			synchronized (this) {
				notifyAll();
			}
		}
	}

	private class WatchData {
		public long original_time;
		public long original_sz;
		public boolean present;
		public String name;
	}

	private static int count = 0;
	
	protected FileWatcher(String name) {
		path = name;
		//create a tree set
		listeners = new TreeSet(new Comparator() {
					public int compare(Object o1, Object o2) {
						if (o1 instanceof Comparable && o2 instanceof Comparable) {
							return ((Comparable)o1).compareTo(o2);
						}
						return o1==o2 ? 0 : Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
					}
				});
		//create a hash map
		toWatch = new HashMap();
		ensureThread();
		// A watcher stays in the shared chain; nothing here ever removes it.
		thrd.addWatcher(this);
		count++;
	}

	private void ensureThread() {
		if (null == thrd) {
			thrd = new FileWatcherChain();
			// Cleanup stops the shared thread, which halts every watcher, not just this one.
			SingletonRegister.getInstance().add(new ICleanUp() {
				public void cleanUp() {
					FileWatcher.this.stop();
				}
			});
		}
	}

	/**
	 * Add a name to the list of files that is sniffed.
	 * @param name file name.
	 */
	public void addFile(String name) {
		WatchData data = new WatchData();
		data.name = name;
		File f = new File(name);
		// For a missing file, length and lastModified return 0 and present is false.
		data.original_sz = f.length();
		data.original_time = f.lastModified();
		data.present = f.exists();
		synchronized (toWatch) {
			toWatch.put(name,data);
		}
	}

	/**
	 * Remove a name to the list of files that is sniffed.
	 * @param name file name.
	 */
	public void removeFile(String name) {
		synchronized (toWatch) {
			toWatch.remove(name);
		}
	}

	/**
	 * Add a {@link no.dravivio.common.db.xmldb.local.FileUpdateListener} to the list of clients that are
	 * notified of changes in the files this class sniff on.
	 * @param fil the client.
	 */
	public void addUpdateListener(FileUpdateListener fil) {
		synchronized (listeners) {
			listeners.add(fil);
		}
	}

	public void removeUpdateListener(FileUpdateListener fil) {
		synchronized (listeners) {
			listeners.remove(fil);
		}
	}

	/**
	 * Fire an update to the listeners
	 */
	private void fireUpdate(String target, int change) {
		// Listeners run on the chain thread while it holds both this lock and the toWatch lock.
		synchronized(listeners) {
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				FileUpdateListener l = (FileUpdateListener)it.next();
				l.fileChanged(target,change);
			}
		}
	}

	/**
	 * method used internally by the file wachter chain at each time interval.
	 * Only to be used internal!
	 */
	public void run() {
			synchronized (toWatch) {
				Iterator it = toWatch.keySet().iterator();
				while (it.hasNext()) {
					WatchData data = (WatchData)toWatch.get(it.next());
					File file = new File(data.name);
					// Change codes passed to listeners: 0 created, 1 changed, 2 removed.
					if (!data.present && file.exists()) {
						data.present = true;
						data.original_time = file.lastModified();
						data.original_sz = file.length();
						fireUpdate(data.name,0); // created
						// The new size and time are recorded first, so a created file does not
						// also report a change in the same sweep.
						continue;
					}

					
					if (data.present) {
						if (!file.exists()) {
							data.present = false;
							data.original_time = -1;
							data.original_sz = -1;
							fireUpdate(data.name,2); // removed
						} else {
							long newDate = file.lastModified();
							long newSize = file.length();
							// A change is a newer timestamp or any difference in size; an older
							// timestamp with the same size is not reported.
							if (data.original_time < newDate || data.original_sz > newSize || data.original_sz < newSize) {
								data.original_time = newDate;
								data.original_sz = newSize;
								fireUpdate(data.name,1); // changed
							}
						}
					}
				}

				// Discovery runs inside the toWatch lock and re-enters it through addFile on the
				// same thread. Files it finds are recorded as already present, so no created event
				// is fired for them.
				if (discoverNew) {
					executeDiscovery(path);
				}
			}
	}


	private void executeDiscovery(String root) {
		File f = new File(root);
		if (f.exists()) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				for (int i=0; files != null && i<files.length; i++) {
					// Only hidden files are skipped; hidden directories are still descended into.
					executeDiscovery(files[i].getAbsolutePath());
				}
			} else if (null == toWatch.get(f.getAbsolutePath())) {
				//this is a file.
				//make sure it does not start with a . which indicates hidden file
				if (!f.getName().startsWith(".")) {
					addFile(f.getAbsolutePath());
				}
			}
		}
	}



	/**
	 * Grab File Watcher by path
	 */
	public static FileWatcher getFileWatcher(String path) {
		// One watcher per exact path string, so two spellings of the same path get separate
		// watchers.
		FileWatcher rc = (FileWatcher) watchers.get(path);
		if (null == rc) {
			rc = new FileWatcher(path);
			watchers.put(path,rc);
		}

		return rc;
	}


	/**
	 * test method
	 */
	public static void main(String[] args)
	{
		if(0 == args.length) {
			System.out.println("usage:  " + FileWatcher.class.getName() + " <filename>");
			return;
		}

		for (int i = 0; i < args.length; i++) {
			System.out.println("Watching: " + args[i]);
			FileUpdateListener ful = new FileUpdateListener() {
				public void fileChanged(String path, int f) {
					switch (f) {
					case 0 :
						System.out.print("Created: ");
						break;
					case 2 :
						System.out.print("Removed: ");
						break;
					case 1 :
						System.out.print("Changed: ");
						break;
					default:
						System.out.print("" + f + "?: ");
					}
					System.out.println(path);
				}
			};
			addFileUpdateListener(args[i],ful);

		}
		System.out.println("--------\n" + watchers + "\n-----");

		// Keeps the JVM running, because the watcher thread is a daemon.
		while (true) {
			try {
                 Thread.sleep(1000);
			}
			catch (InterruptedException e) {
                 e.printStackTrace();
			}

		}
	}


	/**
	 * Add a {@link no.dravivio.common.db.xmldb.local.FileUpdateListener} to the list of clients that are
	 * notified of changes in the files this class sniff on.
	 * @param pathToFile path name.
	 * @param fil the client.
	 */
	public static void addFileUpdateListener(String pathToFile, FileUpdateListener fil) {
		FileWatcher fw = getFileWatcher(pathToFile);
		fw.addFile(pathToFile);
		fw.addUpdateListener(fil);
	}

	public void stop() {
		if (null != thrd) {
			thrd.stopNow();
		}
	}

	public void setDiscoverNew(boolean dt) {
		 discoverNew = dt;
	}

	public boolean getDiscoverNew() {
		return discoverNew;
	}
}
