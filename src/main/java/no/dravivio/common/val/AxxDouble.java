/*
 * Wraps a double that can be tied to an AxxDoubleConstraint and moves it to a legal value when a
 * constraint is applied through setConstraint or the constraint-id constructor. Each change after
 * construction goes through setValue(double) or clears oval, so the boxed Double cached by
 * getValue matches the current value.
 */
package no.dravivio.common.val;

import no.dravivio.common.Convertable;

public class AxxDouble extends AxxValue
    implements Convertable, Comparable<AxxDouble> {


  private static final long serialVersionUID = -3008588950950037145L;
  private double value;
  /**
   * Transient, so it is null after deserialization and getValue rebuilds it.
   */
  private transient Double oval;

  public AxxDouble(double val, AxxDoubleConstraint constraint) {
    super(constraint);
    setValue(val);
  }
  /**
   * Constructor
   * @param cid String
   */
  public AxxDouble(String cid) {
    super(cid);
		AxxDoubleConstraint constr = (AxxDoubleConstraint)getConstraint();
		if(constr != null){
			// value is still 0 here, so the value starts at whatever the constraint returns as
			// legal for 0.
			value = constr.getLegalValue(value);
		}
	}

  /**
   * Constructor
   * @param val double
   * @param cid String
   */
  public AxxDouble(double val, String cid) {
    super(cid);
    setValue(val);
  }

  public AxxDouble(double val) {
    this(val, (String)null);
  }

  public AxxDouble() {
    this(0);
  }

	public static AxxDouble create(double defaultVal, String constraintString, String description) {
		AxxDoubleConstraint cons = AxxDoubleConstraint.create(constraintString, description);
		return new AxxDouble(defaultVal, cons);
	}

  public Object getValue() {
    if (oval==null) {
      oval = new Double(value);
    }
    return oval;
  }

  public void setValue(double val) {
    this.value = val;
    oval = null;
  }

  public void setValue(Number val){
    setValue(val.doubleValue());
  }

  public void setValue(String str) {
    setValue(Double.parseDouble(str));
  }

  public int value() {
    // Truncates toward zero: 2.7 gives 2, -2.7 gives -2.
    return (int)value;
  }

  public double doubleValue() {
    return value;
  }

	public Object createValue(Object value){
		if(value instanceof Number){
			// The new value carries no constraint id.
			return new AxxDouble(((Number)value).doubleValue());
		} else if(value instanceof String){
		double doubleVal = Double.parseDouble((String)value);
		return new AxxDouble(doubleVal);
		}
		// Unparsable strings throw NumberFormatException above; other types give null.
		return null;
	}


	public String toString(){
    return String.valueOf(value);
  }


  public boolean equals(Object o){
    boolean result = false;
    if(o != null){
      try {
        AxxDouble aint = (AxxDouble)o;
        // Uses ==, so NaN never equals itself while 0.0 equals -0.0; non-AxxDouble arguments fall
        // into the catch and yield false.
        result = ((value == aint.value) && java.util.Objects.equals(getConstraintId(), aint.getConstraintId()));
      }catch(ClassCastException cce){
        //Ignore - We have a different object so result is already false
      }
    }
    return result;
  }

	public void setConstraint(AxxValueConstraint con){
		// con must be a non-null AxxDoubleConstraint; the value is adjusted before the constraint
		// is stored.
		AxxDoubleConstraint doubleCon = (AxxDoubleConstraint)con;
		if(!doubleCon.isLegal(value)){
			value = doubleCon.getLegalValue(value);
			oval = null;
		}
		super.setConstraint(con);
	}
	


  public int compareTo(final AxxDouble o) {
    // A NaN on either side makes diff NaN, so both tests fail and 0 is returned.
    double diff = this.value-o.value;
    if(diff < 0) return -1;
    if(diff > 0) return 1;
    return 0;
  }
}
