package no.dravivio.common.cache;

/**
 * An item of a CacheMap with the validity stamp it was stored with.
 */
public class CacheEntry<E> {

    private ValidityStamp stamp;
    private E item;

    public CacheEntry(ValidityStamp stamp, E item) {
	this.stamp = stamp;
	this.item = item;
    }

    public ValidityStamp getStamp() {
	return stamp;
    }

    public E getItem() {
	return item;
    }
}
