/*
 * Divides two evaluated operands after unwrapping AxxValue wrappers. The left operand's numeric
 * type sets the result type unless the right operand is a Double, which promotes the quotient to
 * Double; any other left type throws IllegalArgumentException.
 */
package no.dravivio.common.expr;

import java.util.Map;

import no.dravivio.common.val.AxxValue;

public class Div extends BinaryOp {

	public Div(Expression left, Expression right) {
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

		// Integer and Long division truncate toward zero: Integer 7 / Long 2 gives Integer 3,
		// while Integer 7 / Double 2.0 gives Double 3.5.
		if (lval instanceof Integer) {
			result = new Integer(
					((Integer) lval).intValue() /
					((Number) rval).intValue());
		} else if (lval instanceof Double) {
			result = new Double(
					((Double) lval).doubleValue() /
					((Number) rval).doubleValue());
		} else if (lval instanceof Long) {
			result = new Long(
					((Long) lval).longValue() /
					((Number) rval).longValue());
		} else {
			throw new IllegalArgumentException("Cannot divide" +
					lval + " by " + rval);
		}
		return result;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
