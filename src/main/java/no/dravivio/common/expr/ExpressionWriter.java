package no.dravivio.common.expr;

import java.util.Iterator;
import java.util.List;

/**
 * Writes an expression tree as SQL-like text.
 * Think twice before considering modifications
 * and write tests first.
 */
public class ExpressionWriter implements ExpVisitor {

	protected StringBuffer sb;

	public ExpressionWriter() {
		sb = new StringBuffer();
	}

	public String toString() {
		return sb.toString();
	}

	public void visit(Add elt) {
		elt.getLeft().accept(this);
		sb.append(" + ");
		elt.getRight().accept(this);
	}

	public void visit(And elt) {
		elt.getLeft().accept(this);
		sb.append(" AND ");
		elt.getRight().accept(this);
	}

	//Value
	public void visit(BoolVal elt) {
		sb.append(elt.evaluate());
	}

	public void visit(Div elt) {
		operand(elt.getLeft(), additive(elt.getLeft()));
		sb.append(" / ");
		operand(elt.getRight(), additive(elt.getRight()) || elt.getRight() instanceof Mul || elt.getRight() instanceof Div);
	}

	public void visit(Equal elt) {
		elt.getLeft().accept(this);
		// SQL style: equality is written as a single "=".
		sb.append("=");
		elt.getRight().accept(this);
	}

	public void visit(Exist elt) {
		sb.append("EXISTS ");
		elt.getArg().accept(this);
	}

	public void visit(Greater elt) {
		elt.getLeft().accept(this);
		sb.append(">");
		elt.getRight().accept(this);
	}

	public void visit(GreaterOrEq elt) {
		elt.getLeft().accept(this);
		sb.append(">=");
		elt.getRight().accept(this);
	}

	public void visit(Variable elt) {
		sb.append(elt.getName());
	}

	//Value
	public void visit(IntVal elt) {
		sb.append(elt.evaluate());
	}

	//Value
	public void visit(LongVal elt) {
		sb.append(elt.evaluate());
	}

	//Value
	public void visit(DoubleVal elt) {
		sb.append(elt.evaluate());
	}

	public void visit(In elt) {
		elt.getArg().accept(this);
		sb.append(" IN (");
		List list = elt.getArgumentList();
		Iterator iter = list.iterator();
		// A separator goes only between items. An empty list writes "x IN ()".
		while (iter.hasNext()) {
			Expression exp = (Expression) iter.next();
			exp.accept(this);
			if (iter.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append(")");
	}

	public void visit(Less elt) {
		elt.getLeft().accept(this);
		sb.append("<");
		elt.getRight().accept(this);
	}

	public void visit(LessOrEq elt) {
		elt.getLeft().accept(this);
		sb.append("<=");
		elt.getRight().accept(this);
	}

	public void visit(Mul elt) {
		operand(elt.getLeft(), additive(elt.getLeft()));
		sb.append(" * ");
		operand(elt.getRight(), additive(elt.getRight()) || elt.getRight() instanceof Div);
	}

	public void visit(NotEqual elt) {
		elt.getLeft().accept(this);
		sb.append("!=");
		elt.getRight().accept(this);
	}

	public void visit(Not elt) {
		sb.append("NOT ");
		Expression exp = elt.getArg();
		operand(exp, exp instanceof And);
	}

	public void visitNotEqual(Not elt) {

	}

	public void visit(Or elt) {
		// OR is always parenthesised, so an OR nested under AND keeps its grouping: a AND (b OR c).
		sb.append("(");
		elt.getLeft().accept(this);
		sb.append(" OR ");
		elt.getRight().accept(this);
		sb.append(")");
	}

	public void visit(StringVal elt) {
		// A quote in the text is doubled, as in SQL.
		sb.append("'" + String.valueOf(elt.evaluate()).replace("'", "''") + "'");
	}

	public void visit(Sub elt) {
		elt.getLeft().accept(this);
		sb.append(" - ");
		operand(elt.getRight(), additive(elt.getRight()));
	}

	public void visit(Null elt) {
		sb.append("NULL");
	}

	/**
	 * Writes an operand in parentheses where the text would group it otherwise than the tree: a
	 * sum under a product, the right side of a difference or quotient, an AND under NOT.
	 */
	private void operand(Expression exp, boolean group) {
		if (group) {
			sb.append("(");
		}
		exp.accept(this);
		if (group) {
			sb.append(")");
		}
	}

	private static boolean additive(Expression exp) {
		return exp instanceof Add || exp instanceof Sub;
	}
}
