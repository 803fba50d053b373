/*
 * True when Greater.compare gives zero or a negative sign, so equal values match. A side without a
 * value yields false, not null.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class LessOrEq extends BinaryOp {

	public LessOrEq(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		Integer c = Greater.compare(left, right, vars);
		return Boolean.valueOf(c != null && c.intValue() <= 0);
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
