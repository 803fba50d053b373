/*
 * Membership test that evaluates the target and then checks each list expression in order. Each
 * list expression is converted against the target's value with evaluateConverted and then compared
 * using Equal.equals.
 */
package no.dravivio.common.expr;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class In extends UnaryOp {

	private final List expressionList;

	public In(Expression expression, List expressions) {
		super(expression);
		this.expressionList = expressions;
	}

	public List getArgumentList() {
		return this.expressionList;
	}


	public Object evaluate(Map vars) {

		Boolean result = Boolean.FALSE;
		Expression target = getArg();
		Object targetObj = target.evaluate(vars);


		Iterator iter = expressionList.iterator();
		while (iter.hasNext()) {
			Expression elt = (Expression) iter.next();
			Object eltObj = elt.evaluateConverted(targetObj, vars);

			// The first match returns TRUE without evaluating the remaining list expressions, and
			// an empty list yields FALSE.
			if (Equal.equals(targetObj, eltObj).booleanValue()) {
				result = Boolean.TRUE;
				break;
			}
		}
		return result;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
