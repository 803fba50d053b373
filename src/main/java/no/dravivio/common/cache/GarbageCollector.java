package no.dravivio.common.cache;

import java.util.Iterator;

import no.dravivio.common.thread.AxxThread;

/**
 * Removes the expired entries of one cache every second, on a daemon thread of its own.
 */
public class GarbageCollector implements Runnable {

  private static final long INTERVAL = 1000;

  private AxxCache cache;
  private volatile boolean running = true;
  private Thread thread;

  public GarbageCollector(AxxCache cache) {
    this.cache = cache;
    thread = new AxxThread(this, "GarbageCollector-" + cache.getCacheId());
    thread.setDaemon(true);
    thread.start();
  }

  public void run() {
    while (running) {
      try {
        Thread.sleep(INTERVAL);
      } catch (InterruptedException e) {
        // stopCache
      }
      for (Iterator iter = cache.getExpiredEntries().iterator(); running && iter.hasNext();) {
        cache.removeEntry((AxxCacheEntry) iter.next());
      }
    }
  }

  /**
   * Empties the cache.
   */
  public void flush() {
    cache.flush();
  }

  /**
   * Stops the removal of expired entries.
   */
  public void stopCache() {
    running = false;
    thread.interrupt();
  }
}
