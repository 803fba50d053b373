/*
 * Holds one String, possibly null, with no constraint id; value(), getValue() and toString() all
 * return that string.
 */
package no.dravivio.common.val;

/**
 * A String value.
 */
public class AxxString extends AxxValue {

  private static final long serialVersionUID = 1L;

  private String value;

  public AxxString(String value) {
    // The cast picks the String constructor, since a bare null would match both protected
    // constructors of AxxValue.
    super((String) null);
    this.value = value;
  }

  public String value() {
    return value;
  }

  public Object getValue() {
    return value;
  }

  public String toString() {
    return value;
  }
}
