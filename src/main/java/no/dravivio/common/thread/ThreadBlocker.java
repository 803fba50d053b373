package no.dravivio.common.thread;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Lets at most max callers past block() at once, admitted in arrival order. Each admitted caller
 * must call finished() from the same thread to free its slot.
 */
public class ThreadBlocker implements Runnable
{
	static Category cat = Category.getInstance("common.thread.ThreadBlocker");
	
	public class ThreadBlockEntry
	{
		public static final int BLOCKED = 0;
		public static final int RUNNING = 1;
		public static final int FINISHED = 2;
		
		private int state = BLOCKED;
		private Thread thread;
		public ThreadBlockEntry(Thread thread)
		{
			this.thread = thread;
		}
		
		public boolean isBlocked()
		{
			return state == BLOCKED;
		}
		
		public void setState(int s)
		{
			state = s;
		}
		
		public Thread getThread()
		{
			return thread;
		}
	}
	
	private boolean keepRunning = true;
	private Hashtable runningThreads = new Hashtable();
	private List pending = new LinkedList();
	private int max;
	
	public ThreadBlocker(String name, int maxRunning)
	{
		this(name, maxRunning, Thread.currentThread().getThreadGroup());
	}

	public ThreadBlocker(String name, int maxRunning, ThreadGroup threadGroup)
	{
		// At least one caller is admitted.
		max = Math.max(maxRunning, 1);
		// The dispatcher is a daemon, so it never keeps the JVM alive.
		Thread thread = new Thread(threadGroup, this, name);
		thread.setDaemon(true);
		thread.start();
	}
	
	private ThreadBlockEntry createEntry(Thread t) 
	{
		return new ThreadBlockEntry(t);
	}
	
	public int getMaxRunning()
	{
		return max;
	}
	
	public void stop()
	{
		keepRunning = false;
		// Wakes the dispatcher so it sees keepRunning false. Callers still waiting in block() are
		// not released.
		synchronized (pending) {
			pending.notifyAll();
		}
	}

	public int getPending()
	{
		return pending.size();
	}

	public int getRunning()
	{
		return runningThreads.size();
	}
	
	public void block()
			throws InterruptedException
	{
		boolean dbg = cat.isDebugEnabled();
		ThreadBlockEntry entry = createEntry(Thread.currentThread());
		add(entry);
		try {
			synchronized (entry) {
				// The dispatcher sets RUNNING and notifies while holding this same lock. An
				// admission that happens before wait() is therefore seen here and not lost.
				if (entry.isBlocked()) {
					if (dbg) cat.debug("Wait");
					entry.wait();
					if (dbg) cat.debug("Wait finished");
				}
			}
		} catch (InterruptedException ie) {
			// An interrupted caller does not run, so its entry leaves the queue or frees its slot.
			finished();
			throw ie;
		}
	}
	
	public void block(long timeout)
			throws InterruptedException
	{
		boolean dbg = cat.isDebugEnabled();
		ThreadBlockEntry entry = createEntry(Thread.currentThread());
		add(entry);
		synchronized (entry) {
			if (entry.isBlocked()) {
				if (dbg) cat.debug("Wait");
				// On timeout or interrupt, the entry stays pending and may still be admitted
				// later. finished() is still needed to free it or take it out of pending.
				entry.wait(timeout);
				if (dbg) cat.debug("Wait finished");
			}
		}
	}
	
	public void finished()
	{
		ThreadBlockEntry entry = null;		
		Thread t = Thread.currentThread();
		// The dispatcher moves an entry from pending to runningThreads while it holds the pending
		// lock, so both are searched under that lock and the entry is found in one of them.
		synchronized (pending) {
			// remove from runningThreads
			synchronized (runningThreads) {
				// Keyed by the current thread, so only the thread that blocked can release its slot.
				entry = (ThreadBlockEntry)runningThreads.remove(Thread.currentThread());
			}
			if (entry != null) {
				entry.setState(ThreadBlockEntry.FINISHED);
			} else {
				// find in pending and remove
				synchronized (pending) {
					boolean found = false;
					Iterator iter = pending.iterator();
					while (!found && iter.hasNext())
					{
						ThreadBlockEntry e = (ThreadBlockEntry)iter.next(); 
						if (t.equals(e.getThread())) {
							found = true;
							iter.remove();
						}
					}
				}
			}
		}
		
		synchronized (pending) {
			// notify thread to execute next
			pending.notify();
		}
	}
	
	private void add(ThreadBlockEntry entry)
	{
		synchronized (pending) {
			pending.add(entry);
			pending.notify();
		}
	}
	
	public void run() 
	{
		while (keepRunning) {
			synchronized (pending) {
				try {
					// Waits until there is both a pending entry and a free slot, or until stop().
					while (keepRunning
							&& (pending.isEmpty() || runningThreads.size() >= max)) {
						if (cat.isDebugEnabled()) cat.debug("pending.wait()");
						pending.wait();
					}
					synchronized (runningThreads)
					{
						Iterator iter = pending.iterator();
						while(iter.hasNext() && runningThreads.size() < max) {
							ThreadBlockEntry entry = (ThreadBlockEntry)iter.next();
							runningThreads.put(entry.thread, entry);
							iter.remove();
							
							synchronized (entry) {
								// notify thread to execute
								entry.setState(ThreadBlockEntry.RUNNING);
								if (cat.isDebugEnabled()) cat.debug("entry.notify()");
								entry.notify();
								if (cat.isDebugEnabled()) cat.debug("entry.notify() finished");
							}
						}
					}
				} catch (InterruptedException e) {
					cat.error("Caught exeption", e);
				}
			}
		}
	}
}
