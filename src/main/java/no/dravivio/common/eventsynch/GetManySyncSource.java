package no.dravivio.common.eventsynch;

import java.util.List;
import java.util.Set;

/**
 * Retrieving events for receiver getting synchronized, this interface should be
 * implemented.
 */
public interface GetManySyncSource {

	/**
	 * Get all Syncable objects from this source with SeqNo that is found
	 * in the set seq.
	 * @param seq - a set containing all the seq to return
	 * @return a list of events found with given sequence numbers.
	 */
	public List<Syncable> getMany(Set<SeqNo> seq) throws SyncException;
}
