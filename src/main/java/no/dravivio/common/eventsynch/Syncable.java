package no.dravivio.common.eventsynch;

/**
 * An event with a sequence number.
 */
public interface Syncable {

	public long getSequenceNumber();
}
