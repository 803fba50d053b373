package no.dravivio.common.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the application's thread pools and keeps them by name.
 */
public class AxxThreadPoolFactory
{
    private static Map<String, AxxThreadPool> pools = new HashMap<String, AxxThreadPool>();

    /**
     * @return the pool of that name, created with the given number of threads if there is none
     */
    public static synchronized AxxThreadPool create(String name, int threads)
    {
	AxxThreadPool pool = pools.get(name);
	if (pool == null)
	{
	    pool = new AxxThreadPool(name, threads);
	    pools.put(name, pool);
	}
	return pool;
    }
}
