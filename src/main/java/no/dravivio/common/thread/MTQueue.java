package no.dravivio.common.thread;

import java.util.LinkedList;

/**
 * A queue shared by several threads. remove() waits for an element and returns null once the
 * queue is stopped.
 */
public class MTQueue
{
    private LinkedList<Object> list = new LinkedList<Object>();
    private boolean stopped = false;

    public synchronized void add(Object o)
    {
	list.add(o);
	notify();
    }

    public synchronized Object remove()
    {
	while (list.isEmpty() && !stopped)
	{
	    try
	    {
		wait();
	    }
	    catch (InterruptedException e)
	    {
		return null;
	    }
	}
	return stopped ? null : list.removeFirst();
    }

    public synchronized void stop()
    {
	stopped = true;
	notifyAll();
    }

    public synchronized int size()
    {
	return list.size();
    }
}
