package no.dravivio.common.expr;

import java.util.Map;

public class Greater extends BinaryOp {

	public Greater(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		Integer c = compare(left, right, vars);
		return Boolean.valueOf(c != null && c.intValue() > 0);
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Compares the left value with the right one converted to its type: numbers by their double
	 * value, others as Comparable.
	 * 
	 * @return the sign of the comparison, or null when a side has no value
	 */
	static Integer compare(Expression left, Expression right, Map vars) {
		Object lval = left.evaluate(vars);
		Object rval = lval == null ? null : right.evaluateConverted(lval, vars);
		if (rval == null) {
			return null;
		}
		if (lval instanceof Number && rval instanceof Number) {
			return Integer.valueOf(Double.compare(((Number) lval).doubleValue(), ((Number) rval).doubleValue()));
		}
		return Integer.valueOf(((Comparable) lval).compareTo(rval));
	}
}
