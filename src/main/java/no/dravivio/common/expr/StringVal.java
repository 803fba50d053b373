/*
 * Constant leaf that returns its String unchanged and ignores the map, so Value.evaluate() with no
 * map gives the same result.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class StringVal extends Value {

	private final String val;

	public StringVal(String val) {
		this.val = val;
	}

	public Object evaluate(Map vars) {
		return val;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
