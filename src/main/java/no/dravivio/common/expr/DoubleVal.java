/*
 * A constant number expression: evaluating it ignores the variable map and returns the held
 * Double, possibly null.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class DoubleVal extends Value {

	private final Double val;

	public DoubleVal(Double val) {
		this.val = val;
	}

	public Object evaluate(Map vars) {
		return val;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
