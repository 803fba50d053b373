package no.dravivio.common.db.xmldb.rdbms;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.xmldb.AxxResourceIterator;
import no.dravivio.common.msg.DatabaseException;

/**
 * Base for JDBC storage backends holding one connection per plugin. Subclasses supply schema
 * checks, create statements and the SQL operations, and SQLExceptions are wrapped in
 * DatabaseException.
 */
public abstract class AbstractStorageBackend<T> implements IStorageBackend<T> {
	/**
	 * Competance category for framework
	 */
	private static Logger fwCat = Logger.getLogger("common.db.fw.rdbms");

	/**
	 * JDBC connection
	 */
	private Connection connection;
	private Properties config;
	private String name;

	// second chance - hold connection params
	private String conUrl;
	private Properties conProps;

	/**
	 * JDBC connection closer-upper runnable.<br/>
	 * <p>
	 * Closes the connection on a separate thread.
	 * </p>
	 */
	private class Shutdown implements Runnable {
		/**
		 * Closed from the helper thread; the outer field is already cleared by then.
		 */
		private Connection conn;

		public Shutdown(Connection conn) {
			this.conn = conn;
		}

		public void run() {
			try {
				this.conn.close();
			} catch (SQLException e) {
				Logger.getLogger().error("Exception when closing connection asynchronously", e);
			}
		}
	}

	/**
	 * Stored and exposed only; the setter accepts any int.
	 */
	private int maxRowsInResultset = 10000;
	/**
	 * Set only when debug logging is enabled. A later connection made with debug on still logs its
	 * metadata once.
	 */
	private boolean logged = false;

	/**
	 * Get limit of rows retrieved by XPath queries
	 * 
	 * @return limit
	 * 
	 */
	public int getMaxRowsInResultset() {
		return this.maxRowsInResultset;
	}

	/**
	 * The path is ignored; the total resource count is returned.
	 */
	public int size(String path) throws DatabaseException {
		try {
			return getResourceCount();
		} catch (SQLException e) {
			throw new DatabaseException(e.getErrorCode(), e.getMessage(), e);
		}
	}

	public String getStorageId() {
		return getName();
	}

	public String getPluginId() {
		return getName();
	}

	/**
	 * Set limit of rows retrieved by XPath queries
	 * 
	 * @param l
	 *            limit
	 */
	public void setMaxRowsInResultset(int l) {
		this.maxRowsInResultset = l;
	}

	/**
	 * Configure plugin.
	 * <p>
	 * If overriding, call super.configure() first!
	 * </p>
	 * 
	 * @param conProp
	 *            connection properties
	 * @param cfg
	 *            plugin properties
	 */
	public void configure(Properties conProp, Properties cfg) {
		// first chance - connection
		this.conUrl = (String) cfg.get("connection.url");
		// Both fields must be set before createConnection, which reads them. They stay set, so
		// further connections can be opened later with the same parameters.
		this.conProps = conProp;
		try {
			this.connection = createConnection();
		} catch (SQLException e) {
			Logger.getLogger().error("Exception occurred when creating JDBC connection: " + this.conUrl, e);
			// Only this exact driver message becomes an IllegalStateException, which
			// DatabaseImpl.loadPlugins rethrows. Every other connection failure there exits the
			// process.
			if (e.getMessage().equals("The database is already in use by another process"))
				throw new IllegalStateException(e.getMessage());
			else
				throw new RuntimeException(e);
		}

		// then plugin config
		this.config = cfg;
		// Runs after the connection and config exist, so subclasses can use getConnection and
		// getConfig here.
		configure(cfg);
	}

	public Connection createConnection() throws SQLException {
		Connection rc = null;
		try {
			rc = DriverManager.getConnection(this.conUrl, this.conProps);
		} catch (SQLException e) {
			// These two vendor codes are rethrown with a hint about the configured database name.
			// SQLState and error code are kept, but the original exception is not attached as
			// cause.
			if (414 == e.getErrorCode() || 1044 == e.getErrorCode()) {
				throw new SQLException("Error creating connection; the exception had error code " + e.getErrorCode()
						+ ", for MySQL this might imply that a " + "database name mismatch - "
						+ "please review the database name " + " used in "
						+ System.getProperty("dravivio.common.db.config", "../res/config/persistence.xml")
						+ ", noting that database names in MySQL is case-sensitive", e.getSQLState(), e.getErrorCode());
			} else {
				throw e;
			}
		}
		if (null != rc && !this.logged) {
			DatabaseMetaData meta = rc.getMetaData();
			if (fwCat.isDebugEnabled()) {
				fwCat.debug("RDBMS plugin [" + this.name + "] connected." + "\nServer  : '"
						+ meta.getDatabaseProductName() + "' version " + meta.getDatabaseProductVersion()
						+ "\nDriver  : '" + meta.getDriverName() + "' version " + meta.getDriverVersion()
						+ "\nJDBC URL: '" + meta.getURL() + "'");
				this.logged = true;
			}
		}
		return rc;
	}

	protected abstract void configure(Properties cfg);

	/**
	 * Release resources, close connection
	 * 
	 * @param waitForCompletion
	 *            wait for close or not
	 */
	public void close(boolean waitForCompletion) {
		// Commits any pending transaction before closing. The field is cleared even if commit or
		// close fails, so a later open throws InitializeException.
		if (null != this.connection) {
			try {
				if (!this.connection.isClosed()) {
					// commit any open transactions
					if (!this.connection.getAutoCommit()) {
						this.connection.commit();
					}
					// Daemon thread, so JVM exit does not wait for the close to finish.
					if (waitForCompletion) {
						// close synchronously
						this.connection.close();
					} else {
						// close asynchronously
						Thread closeThread = new Thread(new Shutdown(this.connection),
								"JdbcTermination-" + getName());
						closeThread.setDaemon(true);
						closeThread.start();
					}
				}
			} catch (SQLException e) {
				Logger.getLogger().warn("Exception when closing connection for RDBMS plugin " + getName(), e);
				// A failed commit leaves the connection open, so its transaction is rolled back and
				// it is closed.
				try {
					if (!this.connection.getAutoCommit()) {
						this.connection.rollback();
					}
					this.connection.close();
				} catch (SQLException ce) {
				}
			}
			this.connection = null;
		}
	}

	/**
	 * Open connection and initialize schema
	 * 
	 * @return true for success
	 * 
	 * @throws SQLException
	 * @throws InitializeException
	 */
	public boolean open() throws SQLException, InitializeException {
		boolean rc = false;

		if (null == this.connection)
			throw new InitializeException("RdbmsPlugin (" + getName() + "): No JDBC connection!");
		if (this.connection.isClosed())
			throw new InitializeException("RdbmsPlugin (" + getName() + "): JDBC connection closed!");

		// The schema is created only when assertSchema reports it missing. The result is always
		// true or an exception is thrown.
		rc = assertSchema();
		if (!rc) {
			rc = createSchema();
			if (!rc)
				throw new InitializeException("RdbmsPlugins (" + getName() + "): " + "createSchema() returnes false");
		}

		return rc;
	}

	/**
	 * Create plugin schema
	 * 
	 * @return true for sucess
	 * @throws InitializeException
	 */
	private boolean createSchema() throws InitializeException {
		Logger.getLogger().info("Creating schema for plugin '" + getVersionString() + "/" + getName() + "'");

		boolean rc = false;

		String[] createStatements = getCreateStatements();

		// A null or empty statement array is an error, not a no-op. Statements run in array order,
		// and the first failure stops the rest.
		if (null != createStatements && 0 < createStatements.length) {
			Connection con = getConnection();

			for (int i = 0; i < createStatements.length; i++) {
				String create = createStatements[i];
				try (Statement stmt = con.createStatement()) {
					if (fwCat.isDebugEnabled())
						fwCat.debug(getName() + ": execute '" + create + "'");
					// true means the statement produced a result set rather than an update count.
					if (stmt.execute(create)) {
						java.sql.ResultSet rs = stmt.getResultSet();
						Logger.getLogger().info(getName() + ": Statement produces complex result "
								+ "- showing metadata");
						while (rs.next()) {
							Logger.getLogger().info(getName() + ": " + rs.getMetaData());
						}
					} else {
						if (fwCat.isDebugEnabled())
							fwCat.debug(getName() + ": update count = " + stmt.getUpdateCount());
					}
				} catch (SQLException se) {
					throw new InitializeException("Failed to execute statement: " + create, se);
				}
			}
			rc = true;
		} else {
			throw new InitializeException("RdbmsPlugin (" + getName() + "): No create statements!\n"
					+ "Cannot create schema!");
		}

		return rc;
	}

	/**
	 * Assert schema
	 * 
	 * @return true for "exists"
	 * @throws SQLException
	 */
	public abstract boolean assertSchema() throws SQLException;

	/**
	 * Get schema create statements
	 * 
	 * @return create statements
	 */
	protected abstract String[] getCreateStatements();

	public Connection getConnection() {
		return this.connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Properties getConfig() {
		return this.config;
	}

	public String getVendor() {
		Properties p = getConfig();
		String url = (String) p.get("connection.url");
		String vendor = getVendor(url);
		return vendor;
	}

	public static String getVendor(String url) {
		String vendor = null;
		if (url != null && !url.equals("")) {
			int start = url.indexOf(':');
			if (start != -1) {
				start++;
				int end = url.indexOf(':', start);
				if (end != -1) {
					vendor = url.substring(start, end);
				}
			}
		}
		return vendor;
	}

	/**
	 * Delete values in the data source under XPath selected path
	 * 
	 * @param path
	 *            selection path
	 * @param value
	 *            value
	 * @return true for success
	 * @throws SQLException
	 * @throws IllegalArgumentException
	 */
	protected abstract boolean deleteSql(String path, Object value) throws SQLException, IllegalArgumentException;

	/**
	 * Delete values in the data source under XPath selected path
	 * 
	 * @param path
	 *            selection path
	 * @param value
	 *            value
	 * @return true for success
	 */
	public boolean delete(String path, Object value) {
		try {
			return deleteSql(path, value);
		} catch (SQLException e) {
			throw new DatabaseException(e.getErrorCode(), e.getMessage(), e);
		}
	}

	/**
	 * Insert value in the data source under XPath selected path
	 * 
	 * @param path
	 *            selection path
	 * @param value
	 *            value
	 * @param overwrite
	 *            true if existing values should be replaced
	 * @return true for success
	 * @throws SQLException
	 * @throws IllegalArgumentException
	 */
	protected abstract boolean insertSql(String path, Object value, boolean overwrite) throws SQLException,
			IllegalArgumentException;

	/**
	 * Insert value in the data source under XPath selected path
	 * 
	 * @param path
	 *            selection path
	 * @param value
	 *            value
	 * @param overwrite
	 *            true if existing values should be replaced
	 * @return true for success
	 * @throws DatabaseException
	 * @throws IllegalArgumentException
	 */
	public boolean insert(String path, Object value, boolean overwrite) throws DatabaseException,
			IllegalArgumentException {
		try {
			return insertSql(path, value, overwrite);
		} catch (SQLException e) {
			throw new DatabaseException(e.getErrorCode(), e.getMessage(), e);
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Run a query, stripping an optional "sql:" prefix first.
	 * 
	 * @param sql
	 *            SELECT statement
	 * @return A ResultSet
	 */
	protected ResultSet querySql(String sql) throws SQLException, IllegalArgumentException {
		ResultSet rc = null;

		// "sql:select 1" becomes "select 1"; anything else is passed unchanged.
		if (sql.startsWith("sql:")) {
			sql = sql.substring("sql:".length());
		}
		rc = doQuery(sql);

		return rc;
	}

	public AxxIterator<T> query(String query) throws DatabaseException, IllegalArgumentException {
		try {
			ResultSet resultSet = querySql(query);
			AxxIterator<T> rc = new AxxResourceIterator<T>(resultSet, this);
			return rc;
		} catch (SQLException e) {
			// Unlike the other wrappers, no vendor error code is passed on.
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	/**
	 * Do sql query
	 * 
	 * @param query
	 *            sql query
	 * @return resultset
	 * @throws SQLException
	 * @throws IllegalArgumentException
	 */
	protected abstract ResultSet doQuery(String query) throws SQLException, IllegalArgumentException;

	/**
	 * Retrieve a single value
	 * 
	 * @param path
	 *            location in the dataview
	 * @return value
	 * @throws DatabaseException
	 */
	public T get(String path) throws DatabaseException {
		// The cast to T is unchecked, so a wrong type surfaces at the caller, not here.
		@SuppressWarnings("unchecked")
		T value = null;

		try {
			value = (T) getSql(path);
		} catch (SQLException e) {
			throw new DatabaseException(e.getErrorCode(), e.getMessage(), e);
		} catch (IOException e) {
			throw new DatabaseException(e.getMessage(), e);
		}

		return value;
	}

	/**
	 * Get value
	 * 
	 * @param path
	 *            location in the dataview
	 * @return parsed value
	 * @throws SQLException
	 * @throws IOException
	 */
	protected abstract Object getSql(String path) throws SQLException, IOException, DatabaseException;

	public StringBuffer getMessage(SQLException ex) {
		StringBuffer sb = new StringBuffer();
		sb.append("SQLState: " + ex.getSQLState());
		sb.append("Message: " + ex.getMessage());
		sb.append("Vendor: " + ex.getErrorCode());
		return sb;
	}

	/**
	 * Compose a string for this database connection
	 * 
	 * @return explanation
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		boolean addUnconnected = true;

		sb.append("[");
		sb.append(getName());
		sb.append("] ");
		sb.append(getVersionString());

		try {
			if (null != this.connection) {
				if (!this.connection.isClosed()) {
					sb.append(" - connected to: ");
					sb.append(this.connection.toString());
					addUnconnected = false;
				}
			}
		} catch (SQLException e) {
			// do nothing
		}

		if (addUnconnected)
			sb.append(" - not connected.");

		return sb.toString();
	}

	/**
	 * Get resultset value as string
	 * 
	 * @param rs
	 *            map resultset
	 * @param colName
	 *            column name
	 * @return value (empty string if no value found)
	 */
	protected String getString(Map<String, Object> rs, String colName) {
		// Exact key first, then upper-case, so a column keyed "NAME" is found by "name". A
		// non-String value throws ClassCastException.
		String s = (String) rs.get(colName);
		s = (s == null) ? (String) rs.get(colName.toUpperCase()) : s;
		if (s == null)
			s = "";
		return s;
	}

	/**
	 * Get resultset value as long
	 * 
	 * @param rs
	 *            map resultset
	 * @param colName
	 *            column name
	 * @return value (0L if no value found)
	 */
	protected long getLong(Map<String, Object> rs, String colName) {
		Number l = (Number) rs.get(colName);
		if (null == l)
			l = ((Number) rs.get(colName.toUpperCase()));
		// A missing column and a stored zero both give 0.
		return (l == null) ? 0L : l.longValue();
	}

	/**
	 * Get resultset value as int
	 * 
	 * @param rs
	 *            map resultset
	 * @param colName
	 *            column name
	 * @return value (0 if no value found)
	 */
	protected int getInt(Map<String, Object> rs, String colName) {
		Number l = (Number) rs.get(colName);
		if (null == l)
			l = ((Number) rs.get(colName.toUpperCase()));
		// Narrowing keeps the low 32 bits: 4294967297L gives 1.
		return (l == null) ? 0 : l.intValue();
	}

	/**
	 * Get resultset value as short
	 * 
	 * @param rs
	 *            map resultset
	 * @param colName
	 *            column name
	 * @return value (0 if no value found)
	 */
	protected short getShort(Map<String, Object> rs, String colName) {
		Number l = (Number) rs.get(colName);
		if (null == l)
			l = ((Number) rs.get(colName.toUpperCase()));
		// Narrowing keeps the low 16 bits: 65537 gives 1.
		return (l == null) ? 0 : l.shortValue();
	}

}
