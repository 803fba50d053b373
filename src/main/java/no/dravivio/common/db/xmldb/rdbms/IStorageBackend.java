package no.dravivio.common.db.xmldb.rdbms;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.db.IDataview;
import no.dravivio.common.db.InitializeException;

/**
 * A backend of the RDBMS database: a dataview over tables of a JDBC connection. Backends are
 * plug-ins that the application names in rdbms.properties.
 */
public interface IStorageBackend<T> extends IDataview<T> {

	public void setName(String name);

	public String getName();

	/**
	 * @param conProps the JDBC connection properties
	 * @param cfg the backend's properties, with connection.url and connection.class
	 */
	public void configure(Properties conProps, Properties cfg);

	/**
	 * Checks the connection and creates the schema if there is none.
	 */
	public boolean open() throws SQLException, InitializeException;

	public void postConfigure(Properties cfg);

	/**
	 * @return the names of the classes that this backend stores
	 */
	public String[] getSupportedClasses();

	public String getVersionString();

	public void close(boolean waitForCompletion);

	public int getResourceCount() throws SQLException;

	/**
	 * @return the object of a result row, given by column name
	 */
	public Object createObject(Map<String, Object> columns);
}
