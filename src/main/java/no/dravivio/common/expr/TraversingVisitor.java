/*
 * Walks an expression tree depth-first, left child before right, by routing each node type to one
 * of three protected hooks. Binary operators descend into both children, unary operators into
 * their argument, and leaves stop. A subclass that overrides one visit method must call super to
 * keep descending below that node.
 */
package no.dravivio.common.expr;

/**Traverses the expression tree, visiting the children of every node.
 */

public class TraversingVisitor implements ExpVisitor {

	public void visit(Add elt) {
		// The cast selects the protected BinaryOp overload; without it the call would resolve to
		// this same method and recurse forever.
		visit((BinaryOp) elt);
	}

	public void visit(And elt) {
		visit((BinaryOp) elt);
	}

	public void visit(Div elt) {
		visit((BinaryOp) elt);
	}

	public void visit(Equal elt) {
		visit((BinaryOp) elt);
	}

	public void visit(Sub elt) {
		visit((BinaryOp) elt);
	}

	public void visit(Greater elt) {
		visit((BinaryOp) elt);
	}

	public void visit(GreaterOrEq elt) {
		visit((BinaryOp) elt);
	}

	public void visit(Less elt) {
		visit((BinaryOp) elt);
	}

	public void visit(LessOrEq elt) {
		visit((BinaryOp) elt);
	}

	public void visit(Mul elt) {
		visit((BinaryOp) elt);
	}

	public void visit(Or elt) {
		visit((BinaryOp) elt);
	}

	public void visit(NotEqual elt) {
		visit((BinaryOp) elt);
	}

	public void visit(Not elt) {
		visit((UnaryOp) elt);
	}

	public void visit(Exist elt) {
		visit((UnaryOp) elt);
	}

	/**
	 * The tested expression, then the argument list.
	 */
	public void visit(In elt) {
		visit((UnaryOp) elt);
		for (Object arg : elt.getArgumentList()) {
			((Expression) arg).accept(this);
		}
	}

	public void visit(StringVal elt) {
		visit((Value) elt);
	}

	public void visit(Null elt) {
		visit((Value) elt);
	}

	public void visit(Variable elt) {
		visit((Value) elt);
	}

	public void visit(BoolVal elt) {
		visit((Value) elt);
	}

	public void visit(IntVal elt) {
		visit((Value) elt);
	}

	public void visit(LongVal elt) {
		visit((Value) elt);
	}

	public void visit(DoubleVal elt) {
		visit((Value) elt);
	}

	protected void visit(BinaryOp elt) {
		elt.getLeft().accept(this);
		elt.getRight().accept(this);
	}

	protected void visit(UnaryOp elt) {
		elt.getArg().accept(this);
	}

	/**
	 * Leaves have no children, so overriding this hook reaches every literal, variable and Null
	 * node.
	 */
	protected void visit(Value elt) {
	}

}
