/*
 * Constant leaf holding an Integer that evaluate returns unchanged, ignoring the variable map.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class IntVal extends Value {

	private final Integer val;

	public IntVal(Integer val) {
		this.val = val;
	}

	public Object evaluate(Map vars) {

		return val;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}


}
