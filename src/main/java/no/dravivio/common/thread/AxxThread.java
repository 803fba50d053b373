/*
 * A thread that records the access control context of the code constructing it and runs its work
 * through doPrivileged with that context. Constructors without a group put threads in one shared
 * static group. run wraps safeRun, and any Throwable escaping the work is logged as fatal instead
 * of propagating.
 */
package no.dravivio.common.thread;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.apache.log4j.Logger;

public class AxxThread extends Thread 
{
	private static Logger log = Logger.getLogger("common.AxxThread");
	private AccessControlContext accessContext;
	private static ThreadGroup axxThreadGroup = new ThreadGroup("AxxThreadGroup");
	
	public AxxThread()
	{
		super(axxThreadGroup, (Runnable) null);
		init();
	}

	public AxxThread(Runnable target)
	{
		super(axxThreadGroup, target);
		init();
	}

	public AxxThread(String name)
	{
		super(axxThreadGroup, name);
		init();
	}

	public AxxThread(ThreadGroup group, Runnable target)
	{
		super(group, target);
		init();
	}

	public AxxThread(Runnable target, String name)
	{
		super(axxThreadGroup, target, name);
		init();
	}

	public AxxThread(ThreadGroup group, String name)
	{
		super(group, name);
		init();
	}

	public AxxThread(ThreadGroup group, Runnable target, String name)
	{
		super(group, target, name);
		init();
	}

	public AxxThread(ThreadGroup group, Runnable target, String name, long stackSize)
	{
		super(group, target, name, stackSize);
		init();
	}

	/**
	 * Called from every constructor, so the context is that of the thread running the constructor,
	 * not of the new thread.
	 */
	private void init() {
		accessContext = AccessController.getContext();
	}

	public void run() {
		try {
			if (accessContext != null) {
				PrivilegedAction action = new PrivilegedAction()
									{
										public Object run()
										{
											safeRun(); 
											return null;
										}
									};

				AccessController.doPrivileged(action, accessContext);
			} else {
				safeRun();
			}
		} catch (Throwable t) {
			String name = getName();
			log.fatal("Thread " + name + " got uncaught exception, terminated", t);
		}
	}

	/**
	 * Runs the target through Thread.run. A subclass overrides this rather than run to keep the
	 * privileged wrapper and the logging.
	 */
	public void safeRun() {
		super.run();
	}

	public static ThreadGroup getDefaultThreadGroup() {
		return axxThreadGroup;
	}
}
