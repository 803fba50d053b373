/*
 * Builds a readable infix string from an expression tree by visiting each node and appending to
 * one shared buffer. Leaves print their evaluated value, strings in single quotes, variables by
 * name and null as NULL. Operators go through op, which tracks nesting depth so that only the
 * outermost binary operator is printed without parentheses. Text accumulates across accept calls
 * until reset clears the buffer, and toString reads it.
 */
package no.dravivio.common.expr;

public class ExpPrinter implements ExpVisitor {

	private StringBuffer sb;

	public ExpPrinter() {
		sb = new StringBuffer();
	}

	public void reset() {
		sb.setLength(0);
	}

	/**
	 * Retuns the resulting String from the visits to this Visitor
	 */
	public String toString() {
		return sb.toString();
	}

	public void visit(Add elt) {
		op(elt, "+");
	}

	public void visit(And elt) {
		op(elt, "and");
	}

	public void visit(Div elt) {
		op(elt, "/");
	}

	public void visit(Equal elt) {
		op(elt, "==");
	}

	public void visit(Exist elt) {
		op(elt, "exists ");
	}

	public void visit(Greater elt) {
		op(elt, ">");
	}

	public void visit(GreaterOrEq elt) {
		op(elt, ">=");
	}

	public void visit(In elt) {
		elt.getArg().accept(this);
		sb.append(" in (");
		// The In arguments are separated by commas and do not pass through op, so In itself adds
		// no parentheses and does not change depth.
		for (int i = 0; i < elt.getArgumentList().size(); i++) {
			sb.append(i > 0 ? ", " : "");
			((Expression) elt.getArgumentList().get(i)).accept(this);
		}
		sb.append(")");
	}

	public void visit(Less elt) {
		op(elt, "<");
	}

	public void visit(LessOrEq elt) {
		op(elt, "<=");
	}

	public void visit(Mul elt) {
		op(elt, "*");
	}

	public void visit(NotEqual elt) {
		op(elt, "!=");
	}

	public void visit(Not elt) {
		op(elt, "!");
	}

	public void visit(Or elt) {
		op(elt, "or");
	}

	public void visit(Sub elt) {
		op(elt, "-");
	}

	public void visit(BoolVal elt) {
		sb.append(elt.evaluate(null));
	}

	public void visit(DoubleVal elt) {
		sb.append(elt.evaluate(null));
	}

	public void visit(IntVal elt) {
		sb.append(elt.evaluate(null));
	}

	public void visit(LongVal elt) {
		sb.append(elt.evaluate(null));
	}

	public void visit(StringVal elt) {
		sb.append("'").append(elt.evaluate(null)).append("'");
	}

	public void visit(Null elt) {
		sb.append("NULL");
	}

	public void visit(Variable elt) {
		sb.append(elt.getName());
	}

	/**
	 * Nesting depth of the operator being printed; the outermost one gets no parentheses.
	 */
	private int depth = 0;

	/**
	 * Only the outermost operator gets no parentheses. Add(a, Mul(b, c)) prints "a +  ( b * c ) ".
	 */
	private void op(Operator elt, String name) {
		// depth is shared across the recursive accept calls, and the decrement at the end restores
		// it so that sibling subtrees see the same level.
		boolean outer = depth++ == 0;

		if (elt instanceof BinaryOp) {
			if (outer == false) {
				sb.append(" ( ");
			}

			Expression left = ((BinaryOp) elt).getLeft();
			Expression right = ((BinaryOp) elt).getRight();
			left.accept(this);
			sb.append(" ").append(name).append(" ");
			right.accept(this);

			if (outer == false) {
				sb.append(" ) ");
			}
		} else {
			sb.append(name);
			((UnaryOp) elt).getArg().accept(this);
		}
		depth--;
	}
}
