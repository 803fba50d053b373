/*
 * Declares one visit overload per node class of the expression tree. Nodes implement accept as
 * visitor.visit(this), so the compiler picks the overload that matches the node's own class.
 */
package no.dravivio.common.expr;

/**
 * Visits the nodes of an expression tree.
 */
public interface ExpVisitor {
	void visit(Add elt);
	void visit(And elt);
	void visit(Div elt);
	void visit(Equal elt);
	void visit(Exist elt);
	void visit(Greater elt);
	void visit(GreaterOrEq elt);
	void visit(In elt);
	void visit(Less elt);
	void visit(LessOrEq elt);
	void visit(Mul elt);
	void visit(NotEqual elt);
	void visit(Not elt);
	void visit(Or elt);
	void visit(Sub elt);
	void visit(BoolVal elt);
	void visit(DoubleVal elt);
	void visit(IntVal elt);
	void visit(LongVal elt);
	void visit(StringVal elt);
	void visit(Null elt);
	void visit(Variable elt);
}
