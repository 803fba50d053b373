package no.dravivio.common.expr;

import java.util.Map;

public class Or extends BinaryOp {

	public Or(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		// Short-circuits: the right side is evaluated only when the left is false.
		Boolean result = (Boolean) left.evaluate(vars);
		if (!result.booleanValue()) {
			result = (Boolean) right.evaluate(vars);
		}
		return result;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
