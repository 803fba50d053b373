package no.dravivio.common.expr;

import java.util.Map;

/**
 * Whether the argument, such as a variable, has a value.
 */
public class Exist extends UnaryOp {

	public Exist(Expression arg) {
		super(arg);
	}

	public Object evaluate(Map vars) {
		return Boolean.valueOf(arg.evaluate(vars) != null);
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
