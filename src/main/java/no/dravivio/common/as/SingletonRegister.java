package no.dravivio.common.as;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;

/**
 * Singleton container for all internal classes requiring that their clean up methods
 * are called on application shutdown - the exact collaboration is defined by the implementation. 
 * <p>
 * The typical case where this comes in handy is whenever any singleton instance
 * spawn any kind of new threads. In order to support a graceful application shutdown, 
 * the spawned thread(s) need to be stopped gracefully before restarting the application.
 * <p>
 * Implementing clean up methods should explicitly register their delegate by calling 
 * the {@link #add(ICleanUp)} method providing a reference to themselves.
 */
public class SingletonRegister implements ICleanUp {

    /**
     * Created eagerly, one instance per class loader.
     */
    private static SingletonRegister instance = new SingletonRegister();
    private List<ICleanUp> singletons = new ArrayList<ICleanUp>();
    private static Logger log = Logger.getLogger();

    private SingletonRegister() {
		// Prevent instantiation
	}

    public static SingletonRegister getInstance() {
        return instance;
    }

    /**
     * Add delegate.
     * @param singleton Delegate object responsible for handling clean up.
     */
    public synchronized void add(ICleanUp singleton) {
        singletons.add(singleton);
    }

    /**
     * Relay call to all delegates registered, in reverse order of registration.
     */
    @Override
    public synchronized void cleanUp() {
        // Reversed in place, so later registrations are cleaned up first. Each delegate is removed
        // even if its cleanUp throws. One failure does not stop the rest, and the register ends up
        // empty, so a second call does nothing.
        Collections.reverse(singletons);
        Iterator<ICleanUp> iter = singletons.iterator();
        while (iter.hasNext()) {
            ICleanUp elt = iter.next();
            try {
                elt.cleanUp();
            } catch (Exception e) {
                log.error("Failed cleaning up singleton " + elt.getClass().getName(), e);
            } finally {
                iter.remove();
            }
        }
    }
}
