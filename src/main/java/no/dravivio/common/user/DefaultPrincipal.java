/*
 * Immutable, serializable principal identified by a user name and compared by name against any
 * Principal.
 */
package no.dravivio.common.user;

import java.io.Serializable;
import java.security.Principal;

/**
 * A default implementation of the <code>Principal</code> interface.
 */
public final class DefaultPrincipal implements Principal, Serializable {
	final static long serialVersionUID = 1839403278081042298L;

    /**
     * @serial the user name
     */
    private final String name;

    public DefaultPrincipal(String name) {
	this.name = name;
    }

    public boolean equals(Object another) {
	// Matches any Principal implementation with an equal name. A null name throws
	// NullPointerException here and in hashCode.
	return another instanceof Principal && this.name.equals(((Principal) another).getName());
    }

    public int hashCode() {
	return this.name.hashCode();
    }

    public String toString() {
	return this.name.toString();
    }

    public String getName() {
	// Returns a fresh copy, not the stored string.
	return new String(this.name);
    }
}
