package no.dravivio.common.cache;

/**
 * Makes the current validity stamp of a key.
 */
public interface ValidityStampFactory {

    public ValidityStamp createStamp(Object key);
}
