package no.dravivio.common.expr;

import java.util.Map;

public class Not extends UnaryOp {

	public Not(Expression arg) {
		super(arg);
	}

	public Object evaluate(Map vars) {

		// Compares by identity with Boolean.TRUE, so any other result, including null, yields
		// TRUE.
		return (arg.evaluate(vars) == Boolean.TRUE)
			   ? Boolean.FALSE
			   : Boolean.TRUE;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
