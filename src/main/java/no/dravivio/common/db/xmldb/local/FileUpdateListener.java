package no.dravivio.common.db.xmldb.local;

/**
 * Is told of changes of a watched file: 0 created, 1 changed, 2 removed.
 */
public interface FileUpdateListener {

	public void fileChanged(String path, int change);
}
