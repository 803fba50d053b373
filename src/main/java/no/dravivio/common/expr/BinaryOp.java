/*
 * Base of operators over two operand expressions, set once at construction and read through the
 * getters.
 */
package no.dravivio.common.expr;

public abstract class BinaryOp extends Operator {

	protected Expression left;
	protected Expression right;

	public BinaryOp(Expression left, Expression right) {
		this.left = left;
		this.right = right;
	}

	public Expression getLeft() {
		return left;
	}

	public Expression getRight() {
		return right;
	}
}
