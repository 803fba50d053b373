package no.dravivio.common.cache;

/**
 * This interface defines a validity stamp to be used in <i>CachedValidityIterator</i>s 
 */
public interface ValidityStamp {

    /**
     * Compare two stamps for value equality.  
     * @see Object#equals
     * @param obj   Object to compare against
     * @return true if the stamps have the same validity
     */
    public abstract boolean equals(Object obj);
}
