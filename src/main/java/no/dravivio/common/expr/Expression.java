package no.dravivio.common.expr;

import java.util.Map;

import no.dravivio.common.Convertable;

/**
 * A node of an expression tree, evaluated against a map of variables.
 */
public abstract class Expression {

	public abstract Object evaluate(Map vars);

	public abstract void accept(ExpVisitor visitor);

	/**
	 * Evaluates this expression and converts the result to the type of the target, when the target
	 * is a Convertable that can make a value of it.
	 */
	public Object evaluateConverted(Object target, Map vars) {
		Object result = evaluate(vars);
		if (target instanceof Convertable) {
			Object converted = ((Convertable) target).createValue(result);
			if (converted != null) {
				result = converted;
			}
		}
		return result;
	}
}
