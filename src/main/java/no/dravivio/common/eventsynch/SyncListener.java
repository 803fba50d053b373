package no.dravivio.common.eventsynch;

import java.util.List;

/**
 * Receives synchronized events, in sequence order.
 */
public interface SyncListener {

	public void handleEvents(List<Syncable> events, String name);

	/**
	 * Events of the named type were lost.
	 */
	public void lostEvents(String name);
}
