package no.dravivio.common.val;

import no.dravivio.common.config.ConfigContainerImpl;

/**
 * The container of the type "constraints". An enum constraint with parent ids gets the entries of
 * its parents that it does not define itself.
 */
public class ConstraintRepositoryImpl extends ConfigContainerImpl<AxxValueConstraint> {

  public ConstraintRepositoryImpl() {
    super();
  }

  public AxxValueConstraint get(Object id) {
    AxxValueConstraint con = super.get(id);
    if (con instanceof AxxEnumConstraint && !((AxxEnumConstraint) con).getParentIds().isEmpty()) {
      AxxEnumConstraint merged = (AxxEnumConstraint) con.clone();
      for (String parentId : merged.getParentIds()) {
        AxxValueConstraint parent = get(parentId);
        if (parent instanceof AxxEnumConstraint) {
          for (AxxEnumConstraint.EnumEntry entry : ((AxxEnumConstraint) parent).getEntries()) {
            merged.addEntry((AxxEnumConstraint.EnumEntry) entry.clone());
          }
        }
      }
      con = merged;
    }
    return con;
  }
}
