/*
 * Abstract base for operator nodes with a single operand, held in the protected arg field.
 */
package no.dravivio.common.expr;

public abstract class UnaryOp extends Operator {

	protected Expression arg;

	public UnaryOp(Expression arg) {
		this.arg = arg;
	}

	public Expression getArg() {
		return arg;
	}
}
