package no.dravivio.common.val;

import java.io.Serializable;

import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ContId;

/**
 * A typed value with a constraint. The constraint is attached to the value, or else found by its
 * id in the container of the ConfigManager's type "constraints" that the container id names
 * (DEFAULT when none is set).
 */
public abstract class AxxValue implements Serializable {

  private static final long serialVersionUID = 1L;

  private String constraintId;
  private AxxValueConstraint constraint;
  private ContId containerId;

  protected AxxValue(String constraintId) {
    this.constraintId = constraintId;
  }

  protected AxxValue(AxxValueConstraint constraint) {
    this(constraint == null ? null : constraint.getConstraintId());
    this.constraint = constraint;
  }

  public abstract Object getValue();

  public String getConstraintId() {
    return constraintId;
  }

  /**
   * @return the attached constraint, else the one found by id, else null
   */
  public AxxValueConstraint getConstraint() {
    if (constraint != null || constraintId == null) {
      return constraint;
    }
    BaseService service = ServiceLocator.getInstance().lookup(ConfigManager.class.getSimpleName(), false);
    if (!(service instanceof ConfigManager) || !service.isReady()) {
      return null;
    }
    String cont = containerId == null ? "DEFAULT" : containerId.toString();
    ConfigContainer repository = ((ConfigManager) service).getContainer(ConfigManager.TYPE_CONSTRAINTS, cont, false);
    return repository == null ? null : (AxxValueConstraint) repository.get(constraintId);
  }

  public void setConstraint(AxxValueConstraint constraint) {
    this.constraint = constraint;
  }

  /**
   * @return the constraint attached to this value, not one found by id
   */
  public AxxValueConstraint getDynamicConstraint() {
    return constraint;
  }

  public ContId getContainerId() {
    return containerId;
  }

  public void setContainerId(ContId containerId) {
    this.containerId = containerId;
  }
}
