package no.dravivio.common.update;

/**
 * Something that the UpdateMonitor checks for changes.
 */
public interface Updatable {

	/**
	 * @return 0 no change, 1 appeared, 2 changed, 3 gone
	 */
	int checkUpdated();

	void fireUpdate(int type);
}
