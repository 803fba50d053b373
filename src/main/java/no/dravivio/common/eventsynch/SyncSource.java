package no.dravivio.common.eventsynch;

/**
 * The source of the events that a SyncManager synchronizes: it tells the last sequence number
 * and gives an event again by its number.
 */
public interface SyncSource {

	/**
	 * @return the last sequence number, or -2 if the source has no such event type
	 */
	public long getLast() throws SyncException;

	public Syncable get(long seqNo) throws SyncException;
}
