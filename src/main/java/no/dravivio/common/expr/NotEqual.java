/*
 * Negates a new Equal over the same operands, so null and conversion handling follow Equal. The
 * cast needs Equal to return a non-null Boolean.
 */
package no.dravivio.common.expr;

import java.util.Map;

public class NotEqual extends BinaryOp {

	public NotEqual(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		return Boolean.valueOf(!((Boolean) new Equal(left, right).evaluate(vars)).booleanValue());
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
