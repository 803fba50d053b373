package no.dravivio.common.eventsynch;

/**
 * An event source could not be read.
 */
public class SyncException extends Exception {

	private static final long serialVersionUID = 1L;

	public SyncException(String msg) {
		super(msg);
	}

	public SyncException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
