package no.dravivio.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.thread.AxxThread;

/**
 * A service that will instantiate any java class with a main
 * method and invoke it with the given arguments when started.
 * The method is invoked in a separate thread.
 * 
 * Parameters:
 * mainclass	- full class name of the class to invoke
 * separator  	- Separator string (default is "," ) to split up the arguments
 * arguments	- App arguments. String to split into an array by the separator.
 *  (if omitted, no args will be passed)
 * 
 */
public class ExternalMainClassService extends DefaultBaseService {

	Logger log;

	public final static String PROP_MAINCLASS	= "mainclass";
	public final static String PROP_SEPARATOR	= "separator";
	public final static String PROP_ARGUMENTS	= "arguments";

	/**
	 * The args array is wrapped in an Object[] so main receives it as its single String[]
	 * parameter.
	 */
	class Runner implements Runnable{
		private Method main;
		private String[] args;
		public Runner(Method main, String[] argStrings){
			this.main = main;
			this.args = argStrings;
		}
		public void run(){
			try  {
				main.invoke(null,new Object[]{args});
			} catch(Exception e){
				// Any reflection failure, including an exception thrown by main itself, ends only
				// the runner thread. startup has already returned by then.
				throw new EnvironmentException("Failed to execute main method", e);
			}
		}
	}

	public void startup() {
		log = Logger.getLogger("common.util.ExternalMainClass." + getName());
		String clsName = getProperties().getProperty(PROP_MAINCLASS);
		// The separator defaults to a comma. StringTokenizer treats each character of sep as a
		// delimiter and drops empty tokens, e.g. "a,,b" gives {"a","b"}.
		String sep = getProperties().getProperty(PROP_SEPARATOR, ",");
		String args = getProperties().getProperty(PROP_ARGUMENTS);
		if (null != clsName) {
			try {
				Class cls = Class.forName(clsName);
				Method main = cls.getMethod("main", new Class[] { String[].class });

				// Without an arguments property, main gets an empty array, not null.
				String[] argStrings = new String[0];
				if (null != args) {
					List list = new ArrayList();
					StringTokenizer st = new StringTokenizer(args, sep);
					while (st.hasMoreTokens()) {
						list.add(st.nextToken());
					}
					argStrings = new String[list.size()];
					list.toArray(argStrings);
				}

				// As a daemon, a main that never returns does not keep the JVM alive, and startup
				// does not wait for it.
				AxxThread t = new AxxThread(new Runner(main, argStrings), getName() + "-runner");
				t.setDaemon(true);
				t.start();
			}
			catch (ClassNotFoundException e) {
				log.warn("Mainclass not found: " + clsName);
			}
			catch (SecurityException e) {
				log.warn(" SecurityException:" + e.getMessage(), e);
			}
			catch (NoSuchMethodException e) {
				log.warn("No 'main' method in class: " + clsName);
			}
		} else {
			log.warn("No mainclass specified for service: " + getName());
		}
	
		// A missing mainclass property, class or main method is only logged, and the service still
		// starts.
		super.startup();
	}

}
