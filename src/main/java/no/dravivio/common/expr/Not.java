package no.dravivio.common.expr;

import java.util.Map;

public class Not extends UnaryOp {

	public Not(Expression arg) {
		super(arg);
	}

	public Object evaluate(Map vars) {

		// Any result that is not true, including null, yields TRUE.
		return Boolean.TRUE.equals(arg.evaluate(vars))
			   ? Boolean.FALSE
			   : Boolean.TRUE;
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
