/*
 * Holds, as a lazily created singleton, the set of all lines from every class.repository resource
 * the class loader can see. getInstance builds it on first call under the class lock, and
 * construction reads every resource at once. Duplicate lines collapse in the set, and a resource
 * that cannot be read is logged while the others still load.
 */
package no.dravivio.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * A class which hold all lines found in the class.repository resources
 */

public class ClassRepository
{
	private static Logger log = Logger.getLogger();
	private static ClassRepository repository;
	private Set<String> files = new HashSet<String>();
	
	private ClassRepository()
	{
		load();
	}
	
	public static synchronized ClassRepository getInstance()
	{
		if( repository == null )
		{
			repository = new ClassRepository();
		}
		return repository;
	}
	public Set<String> getFiles()
	{
		// The live set is returned, not a copy.
		return files;
	}
	
	private void load()
	{
		
		ClassLoader classLoader = getClass().getClassLoader();
		// A class loaded by the bootstrap loader has no class loader, so the thread's context
		// loader is used.
		if( classLoader == null )
		{
			classLoader = Thread.currentThread().getContextClassLoader();
		}
		if( classLoader != null )
		{
			try
			{
				// Returns every resource of this name on the path, for example one per jar.
				Enumeration<URL> iter = classLoader.getResources("class.repository");
				while(iter.hasMoreElements()) {
					URL o = iter.nextElement();
                    if( log.isDebugEnabled() )
                    {
						log.debug("Load class file:" + o);
					}
					loadUrl(o);
				}				
			}
			catch( Exception e )
			{
				log.warn("Could not find: class.repository", e);
			}
		} 
	}
	
	private void loadUrl(URL url)
	{
		// Try-with-resources closes the stream even if reading fails; lines are kept as read,
		// without trimming.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream())))
		{
			String line = null;
			while((line = br.readLine()) != null)
			{
				files.add(line);
			}
		}
		catch (IOException e)
		{
			log.error("Was not able to read from url", e);
		}
	}
}
