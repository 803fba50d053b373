/*
 * Constant leaf that returns its Long, which may be null, whatever variable map evaluate gets.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class LongVal extends Value {

	private final Long val;

	public LongVal(Long val) {
		this.val = val;
	}

	public Object evaluate(Map vars) {
		return val;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
