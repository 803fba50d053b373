package no.dravivio.common.db;

/**
 * A database or backend could not be started.
 */
public class InitializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitializeException(String msg) {
		super(msg);
	}

	public InitializeException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
