/*
 * Holds an integer type and an optional info text beside the source. For a source that prints as
 * "cfg", type 2 and info "size", toString gives "Update 2 of cfg: size"; when info is null, the
 * part after the colon is left out.
 */
package no.dravivio.common.update;

import java.util.EventObject;

/**
 * A change of an Updatable: 1 appeared, 2 changed, 3 gone.
 */
public class UpdateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int type;
	private String info;

	public UpdateEvent(Object source, int type, String info) {
		super(source);
		this.type = type;
		this.info = info;
	}

	public String toString() {
		return "Update " + type + " of " + getSource() + (info != null ? ": " + info : "");
	}
}
