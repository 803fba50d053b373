package no.dravivio.common.expr;

/**
 * A leaf of the tree: a constant or a variable.
 */
public abstract class Value extends Expression {

	public Object evaluate() {
		return evaluate(null);
	}
}
