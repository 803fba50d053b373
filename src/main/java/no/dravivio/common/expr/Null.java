/*
 * Leaf that evaluates to null for any variable map, a null map included.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class Null extends Value {

	public Object evaluate(Map vars) {
		return null;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
