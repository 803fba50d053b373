/*
 * One visit overload per constraint kind, as the XML writer implements.
 */
package no.dravivio.common.val;

public interface IAxxValueConstraintVisitor {

  void visit(AxxDoubleConstraint constraint);

  void visit(AxxEnumConstraint constraint);

  void visit(AxxBitIntegerConstraint constraint);
}
