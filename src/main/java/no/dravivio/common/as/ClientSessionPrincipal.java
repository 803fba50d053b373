/*
 * A Principal identified by a client session id string. equals and hashCode depend only on that
 * id, so two instances with the same id are equal and act as the same set or map key. getName
 * returns the bare id, while toString wraps it as "ClientSessionId[id]".
 */
package no.dravivio.common.as;

import java.io.Serializable;
import java.security.Principal;

/**
 * Represents the user of a client session for a given server
 */
public class ClientSessionPrincipal
       implements Serializable, Principal {
    private static final long serialVersionUID = -3996068749577663136L;
    private final String id;
    
    public ClientSessionPrincipal(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "ClientSessionId[" + id + "]";
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ClientSessionPrincipal) {
            result = id.equals(((ClientSessionPrincipal) obj).id);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public String getName() {
        return id;
    }
}
