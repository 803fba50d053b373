/*
 * Subtracts the right operand from the left after unwrapping AxxValue operands to their plain
 * values. The left operand's type picks the arithmetic, and the right operand is narrowed to that
 * type. For example, Integer 7 minus Long 2 gives Integer 5. Integer 7 minus Double 2.5 gives
 * Double 4.5, because a Double right side first widens the left.
 */
package no.dravivio.common.expr;

import java.util.Map;

import no.dravivio.common.val.AxxValue;

public class Sub extends BinaryOp {

	public Sub(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {
		Object result = null;
		Object lval = left.evaluate(vars);
		Object rval = right.evaluate(vars);
		if (lval instanceof AxxValue) {
			lval = ((AxxValue) lval).getValue();
		}
		if (rval instanceof AxxValue) {
			rval = ((AxxValue) rval).getValue();
		}
		// A Double right operand makes it a Double operation, as in Java.
		if (rval instanceof Double && lval instanceof Number) {
			lval = Double.valueOf(((Number) lval).doubleValue());
		}
		if (lval instanceof Long) {
			// The right side is truncated to a long here, so Long 10 minus Float 2.9 gives Long 8.
			result = Long.valueOf(((Long) lval).longValue() - ((Number) rval).longValue());
		} else if (lval instanceof Integer) {
			result = Integer.valueOf(((Integer) lval).intValue() - ((Number) rval).intValue());
		} else if (lval instanceof Double) {
			result = Double.valueOf(((Double) lval).doubleValue() - ((Number) rval).doubleValue());
		} else {
			// Reached when the left is null, or is a Number other than Long, Integer or Double,
			// such as a Float whose right side is not a Double.
			throw new IllegalArgumentException("Cannot subtract " + rval + " from " + lval);
		}
		return result;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
