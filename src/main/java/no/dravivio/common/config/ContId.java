package no.dravivio.common.config;

import java.io.Serializable;

/**
 * Simple basetype for identitifying a container. If an identifier contains
 * dots they will be converted to underscores.
 */
public class ContId implements Serializable, Comparable {

	private String id = null;

	/**
	 * @param id
	 *            Dots are converted to underscores
	 */
	public ContId(String id) {
		// After conversion, "a.b" and "a_b" are the same id. A null id throws
		// NullPointerException.
		this.id = id.replace('.', '_');
	}

	public ContId(ContId containerId) {
		this(containerId.id);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return id;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		// Compares against o.toString(), so any object is accepted. A null argument throws.
		return id.compareTo(o.toString());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if (o != null && o instanceof ContId) {
			return id.equals(o.toString());
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return id.hashCode();
	}

}
