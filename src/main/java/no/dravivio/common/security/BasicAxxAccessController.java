/*
 * Supplies one shared IBasicAxxAccessController. It is built from a class named in the current
 * application profile, or else from this class. Its checks defer to the JVM AccessController on
 * the caller's stack, and isAllowed turns the throwing check into a yes or no answer.
 */
package no.dravivio.common.security;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;

public class BasicAxxAccessController implements IBasicAxxAccessController {
	private static volatile IBasicAxxAccessController bac = null;
	private static Logger log = Logger.getLogger();
	
    public static IBasicAxxAccessController getBasicAccessController() {
        if (null == bac) {
        	String cn = ApplicationRunner.getCurrentProfile().getProperty("SOOEMPlugin.AccessController");
            if (cn != null) {
                try {
                    // A class that cannot be loaded, has no public no-argument constructor or does
                    // not implement the interface all land in the catch and fall back to this
                    // class.
                    bac = (IBasicAxxAccessController)Class.forName(cn).newInstance();
                } catch (Exception e) {
                    log.info("Unable to instantiate IBasicAxxAccessController, classname: " + cn + ", using BasicAxxAccessController");
                    bac = new BasicAxxAccessController();
                }
            } else {
            	bac = new BasicAxxAccessController();
            }
        }
        return bac;
    }

	@Override
	public void checkPermission(Permission p) throws AccessControlException {
		AccessController.checkPermission(p);
	}

	@Override
	public boolean isAllowed(Permission p) {
        boolean allowed = false;
        try {
            checkPermission(p);
            allowed = true;
        }
        catch (AccessControlException ace) {
            // permission denied, allowed stays false
        }
        return allowed;
	}
}
