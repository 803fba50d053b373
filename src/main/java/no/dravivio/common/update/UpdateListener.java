/*
 * Single-method listener that is handed an UpdateEvent carrying the source, the change type and
 * the info text.
 */
package no.dravivio.common.update;

public interface UpdateListener {

	void updated(UpdateEvent evt);
}
