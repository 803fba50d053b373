package no.dravivio.common.db.xmldb;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.db.xmldb.rdbms.IStorageBackend;
import no.dravivio.common.msg.DatabaseException;

/**
 * A resource iterator over a JDBC result set that leaves the majority of the work
 * to the underlying JDBC drivers and SQL query engine.
 */
public class AxxResourceIterator<T> extends AbstractAxxIterator<T> {

	private ResultSet res;

	private final IStorageBackend<T> backend;

	private boolean done = false;

	/**
	 * Create a new <code>AxxResourceIterator</code> from the given <code>resultSet</code>.
	 * 
	 * @param resultSet The set of rows from the resultset.
	 * @param storageBackend The backend to be used for creating objects from the resultset rows. 
	 */
	public AxxResourceIterator(final ResultSet resultSet, final IStorageBackend<T> storageBackend) throws DatabaseException {
		res = resultSet;
		backend = storageBackend;
	}

	/** {@inheritDoc} */
	@SuppressWarnings({"unchecked"})
	public Object[] next_n(final int n) {
		List<T> list = new ArrayList<T>();
		int i = n;
		try {
			// Reads at most n rows, fewer if the result set runs out first; n <= 0 returns an
			// empty array.
			while (i--> 0) {
				if (!res.next()) {
					// Done is set only when next() finds no row, so hasNext stays true after the
					// last row until a later call reads past it, and that call returns an empty
					// array.
					done = true;
					break;
				}

				Map<String, Object> colMap = createMapFromCurrent(res);
				T value = (T) backend.createObject(colMap);
				list.add(value);
			}
		} catch(SQLException sqle) {
			throw new DatabaseException(sqle.getMessage(), sqle);
		}
		// The element type is erased, so the rows come back as the Object[] of AxxIterator.
		Object[] rc = list.toArray();
		return rc;
	}

	/** {@inheritDoc} */
	public boolean hasNext() {
		final boolean hasNext = !done;
		return hasNext;
	}

	/** {@inheritDoc} */
	public int size() {
		int rc = UNKNOWN_SIZE;
		//TODO calculate this somehow
		return rc;
	}

	public void close() {
		try {
			res.close();
		} catch(SQLException e) {}
	}


	/**
	 * One map per row, keyed by column name; if two columns share a name, the later column's value
	 * wins.
	 */
	private Map<String,Object> createMapFromCurrent(ResultSet rs) throws SQLException {
		Map<String,Object> map = new HashMap<String,Object>();
		ResultSetMetaData meta = rs.getMetaData();
		int colCount = meta.getColumnCount();
		// JDBC column indexes start at 1.
		for (int j=1; j <= colCount; j++) {
			String name = meta.getColumnName(j);
			Object value = rs.getObject(j);
			map.put(name,value);
		}
		return map;
	}

}
