package no.dravivio.common.expr;

import java.util.Map;

import no.dravivio.common.val.AxxString;
import no.dravivio.common.val.AxxValue;

public class Equal extends BinaryOp {

	public Equal(Expression left, Expression right) {
		super(left, right);
	}

	public Object evaluate(Map vars) {

		Boolean result = Boolean.FALSE;
		Object lval = left.evaluate(vars);

		// The right side is converted against the left value only when there is one. A null left
		// equals only a null right.
		if (lval != null) {
			Object rval = right.evaluateConverted(lval, vars);
			result = equals(lval, rval);
		} else {
			Object rval = right.evaluate(vars);
			result = (rval == null) ? Boolean.TRUE : Boolean.FALSE;
		}
		return result;
	}


	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Checks if two values are equal. Note that two Strings of different
	 * types, for example String and AxxString are equal if they have same
	 * value.
	 *
	 * @return TRUE if val1 is equal to val2
	 */
	static public Boolean equals(Object val1, Object val2) {

		Boolean result = null;

		if ((val1 instanceof AxxValue) &&
				(val2 instanceof AxxValue)) {
			AxxValue left = (AxxValue) val1;
			AxxValue right = (AxxValue) val2;
			Object lObj = left.getValue();
			Object rObj = right.getValue();
			result = Boolean.valueOf(lObj.equals(rObj));
		} else if ((val1 instanceof AxxString) &&
				(val2 instanceof String)) {

			String str1 = ((AxxString) val1).value();
			String str2 = (String) val2;
			result = Boolean.valueOf(str1.equals(str2));
		} else if (val1 instanceof Number && val2 instanceof Number) {
			// By value, as Greater compares them, so Integer 7 equals Long 7.
			result = Boolean.valueOf(Double.compare(((Number) val1).doubleValue(), ((Number) val2).doubleValue()) == 0);
		} else if (val1 == null) {
			result = Boolean.valueOf(val2 == null);
		} else {
			result = Boolean.valueOf(val1.equals(val2));
		}
		return result;
	}
}
