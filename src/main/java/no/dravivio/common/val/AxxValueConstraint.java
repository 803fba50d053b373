package no.dravivio.common.val;

import java.io.Serializable;

import no.dravivio.common.config.ContId;

/**
 * The legal values of a typed value, with an id, a description and a default value.
 */
public abstract class AxxValueConstraint implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  private String constraintId;
  private String description;
  private AxxValue defaultValue;
  private ContId containerId;

  public AxxValueConstraint() {
  }

  public AxxValueConstraint(String id) {
    this.constraintId = id;
  }

  public String getConstraintId() {
    return constraintId;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public AxxValue getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(AxxValue defaultValue) {
    this.defaultValue = defaultValue;
  }

  public ContId getContainerId() {
    return containerId;
  }

  public void setContainerId(ContId containerId) {
    this.containerId = containerId;
  }

  public abstract void accept(IAxxValueConstraintVisitor visitor);

  /**
   * @return a value of this constraint, set from the given value where it is not null
   */
  public abstract AxxValue createValue(Object defaultValue);

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }
}
