package no.dravivio.common.security;

import java.security.AccessControlException;
import java.security.Permission;

/**
 * Checks permissions of the current code.
 */
public interface IBasicAxxAccessController {

	void checkPermission(Permission p) throws AccessControlException;

	boolean isAllowed(Permission p);
}
