/*
 * A constant boolean expression: evaluating it ignores the variables and returns the held value,
 * possibly null.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class BoolVal extends Value {

	private final Boolean val;

	public BoolVal(Boolean val) {
		this.val = val;
	}

	public Object evaluate(Map vars) {
		return val;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
