package no.dravivio.common.expr;

import java.util.Map;

/**
 * The value of a variable in the map the tree is evaluated against.
 */
public class Variable extends Value {

	private final String name;

	public Variable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object evaluate(Map vars) {
		return vars == null ? null : vars.get(name);
	}

	public void accept(ExpVisitor visitor) {
		visitor.visit(this);
	}
}
