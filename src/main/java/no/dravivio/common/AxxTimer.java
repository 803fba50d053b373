package no.dravivio.common;

import javax.swing.SwingUtilities;

/**
 * This is a simple one time thread that will perform a 
 * callback when it's time has expired. 
 * Example can be:
 * <code>
 * AxxTimer timer = new AxxTimer(new Runnable() {
 * 		public void run()
 *      {
 *      	doTimeout();
 *      }
 * }, 1000);
 * 
 * timer.start();
 * 
 * </code>
 * This timer is useful when the runnable performs something that has to be run from within the 
 * SwingThread. The runnable is automatically set in this thread.
 * @See #start()
 * @See javax.swing.SwingUtilities
 */
public class AxxTimer extends Thread
{
	private int delay;
	private Runnable callback;
	/**
	 * Checked only once, after the sleep; cancelling after the callback has been queued does not
	 * stop it.
	 */
	private boolean cancel = false;
	private boolean started = false;
	/**
	 * Creates a new timer runnning the callback after delay millis
	 * @param run the callback, called with <tt>javax.swing.SwingUtilities.invokeLater(run)</tt>
	 * @param delay the number of milliseconds before this thread will execute the callback
	 */
	public AxxTimer(Runnable run, int delay)
	{
		this.delay = delay;
		callback = run;
	}
	/**
	 * The callback of this timer will not be run 
	 */
	public void cancel()
	{
		cancel = true;
	}
	/**
	 * Starts this thread, which will delay for delay ms + the time needed to
	 * be put in the event queue
	 * @See java.lang.Thread#start()
	 */
	public synchronized void start()
	{
		started = true;
		super.start();
	}
	/** 
	 * Checks if this timer is still pending or 
	 * if it has been started.
	 * @return is the timer started
	 */
	public boolean isStarted()
	{
		return started;
	}
	/**
	 * The thread, that is automatically started
	 * @See #start()
	 */
	public void run()
	{
		try 
		{
			// Interruption or any other exception ends the thread silently without running the
			// callback.
			sleep(delay);
			if( cancel ) return;
			// The callback runs on the Swing event thread, so the total delay is the sleep plus
			// the wait in the event queue.
			javax.swing.SwingUtilities.invokeLater(new Runnable () {
				public void run()
				{
					callback.run(); 
				}
			});
		}
		catch( Exception e ) {}
	}
}
