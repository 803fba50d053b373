/*
 * Abstract base for operator nodes; it adds nothing to Expression, and UnaryOp extends it.
 */
package no.dravivio.common.expr;

public abstract class Operator extends Expression {
}
