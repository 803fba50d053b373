package no.dravivio.common.val;

import java.util.regex.Pattern;

import no.dravivio.common.Convertable;
import no.dravivio.common.config.ContId;

/**
 * Enum value class.
 * Enum values are identified using an integer.
 * The string value can be retrieved using a {@link AxxEnumConstraint}.
 */

public class AxxEnum extends AxxValue implements Comparable<AxxEnum>, Convertable {

	/**
	 * The enum value, referenced by an enum number.
	 */
	private int value;

	static final long serialVersionUID = 5357025098129879541L;

	/**
	 * Initilizes the enum value to 0 with 
	 * no constraint id and no constraint.
	 * 
	 * The constrint can be set afterwards by calling 
	 * {@link #setConstraint(AxxValueConstraint)} or 
	 * by constructing the object with {@link #AxxEnum(int,AxxEnumConstraint)}.
	 */
	public AxxEnum() {
		this(0);
	}

	/**
	 * Initialize the enum value but set no constraint id and no constraint.
	 * The constrint can be set afterwards by calling 
	 * {@link #setConstraint(AxxValueConstraint)} or 
	 * by constructing the object with {@link #AxxEnum(int,AxxEnumConstraint)}.
	 * 
	 * @param val	The value of the enum
	 */
	public AxxEnum(int val) {
		this(val, (String) null);
	}

	/**
	 * Initialize the enum value with the given constraint id and value. 
	 * The constraintId might be set null, for example if the referred constraint
	 * is placed under container relative to the property using this value.
	 * The constraint can be set afterwards by calling 
	 * {@link #setConstraint(AxxValueConstraint)} or 
	 * by constructing the object with {@link #AxxEnum(int,AxxEnumConstraint)}.
	 * 
	 * @param val	The value of this enum object
	 * @param constraintId	The identifier of this enum constraint
	 */
	public AxxEnum(int val, String constraintId) {
		super(constraintId);
		setValue(val);
	}

	public AxxEnum(int val, String constraintId, ContId containerId) {
		super(constraintId);
		setValue(val);
		setContainerId(containerId);
	}

	/**
	 * Initializes this Enum with the given value and constraint. 
	 * The constraint id for this Enum is taken as the id of the enum constraint object.
	 * 
	 * @param val	This Enum object's value
	 */
	public AxxEnum(int val, AxxEnumConstraint constraint) {
		// The constraint must not be null. Its id becomes this value's constraint id.
		this(val, constraint.getConstraintId());
		setConstraint(constraint);
	}

	/**
	 * Initilizes the enum with no constraint set. The constraint can be set later
	 * by calling {@link #setConstraint(AxxValueConstraint)}
	 * 
	 * @param constraintId	Id of the enum constraint
	 */
	public AxxEnum(String constraintId) {
		this(constraintId, null);
	}

	/**
	 * Starts from the constraint's default value, or from the first entry of its value set when
	 * there is no default. The value stays 0 when no constraint is found or it has no entries.
	 */
	public AxxEnum(String constraintId, ContId containerId) {
		super(constraintId);
		setContainerId(containerId);
		AxxEnumConstraint constr = (AxxEnumConstraint) getConstraint();
		AxxEnum defaultVal = null;
		if (constr != null) {
			defaultVal = (AxxEnum) constr.getDefaultValue();
			if (defaultVal == null) {
				AxxValue [] vset = constr.getAxxValueSet();
				if (vset != null && vset.length > 0)
					defaultVal = (AxxEnum) vset[0];
			}
			if (defaultVal != null)
				setValue(defaultVal.value());
		}		
	}
	
    /**
     * Builds a new constraint from constraintString. defaultVal is not checked against its values.
     */
    public static AxxEnum create(int defaultVal, String constraintString, String description) {
    	AxxEnumConstraint con = AxxEnumConstraint.create(constraintString, description);
        return new AxxEnum(defaultVal, con);
    }
	
	/**
	 * Returns the enum value.
	 * 
	 * @return 	The value of this enum object
	 */
	public final int value() {
		return value;
	}
	
	/**
	 * Returns  the ID associated with the enum value. If no ID has been
	 * set <code>null</code> is returned.
	 *  
	 * @return the ID of the enum, or <code>null</code>. 
	 */
	public String getId() {
		String id = null;
		AxxEnumConstraint constr = (AxxEnumConstraint) getConstraint();
		if (constr != null)
			id = constr.getId(this.value());
		return id;
	}

	/**
	 * Returns the label associated with the enum value.
	 * 
	 * @return The label of the enum object.
	 */
	public String getLabel() {
		String label = null;
		AxxEnumConstraint constr = (AxxEnumConstraint) getConstraint();
		if (constr != null) {
			label = constr.getLabel(this.value());
		} else
			label = "<Unknown Id:" + getConstraintId() + ">";
		return label;
	}

	/**
	 * Returns the description of this enum object.
	 * @return The description in the constraint. Returns null if constraint is null.
	 */
	public String getDescription() {
		String desc = null;
		AxxEnumConstraint constr = (AxxEnumConstraint) getConstraint();
		if (constr != null) {
			desc = constr.getDescription(this.value());
		}
		return desc;
	}

	
	/**
	 * Returns the integer value
	 * 
	 * @return 	The value of this enum object
	 */
	public Object getValue() {
		return new Integer(value());
	}

	/**
	 * Sets the enum value.
	 * 
	 * @param val	The new value of this enum object
	 */
	public void setValue(int val) {
		value = val;
	}
	
	public void setValue(Number val) {
		setValue(val.intValue());
	}
	
	/**
	 * Set the value using the label, the id or the number as text.
	 * The value is left unchanged if it cannot be resolved or
	 * no constraint is attached.
	 *
	 * @param val The label or id of the enum.
	 */
	public void setValue(String val) {
		AxxEnumConstraint con = (AxxEnumConstraint)getConstraint();
		if(con != null){
			// Label or id is tried first, and the text is read as a number only when neither
			// matches. Because -1 means "not found", the value -1 is never set through this
			// method.
			int ival = con.getValue(val);
			if(ival == -1){
				try {
					ival = Integer.parseInt(val);
				} catch(NumberFormatException nfe){
					// Could not parse enum value. Just leave ival with -1.
				}
			}
			if(ival != -1){
				setValue(ival);
			}
		}
	}
	
	/**
	 * Compares two {@link AxxEnum} objects for equality. An enum can be set to equal 
	 * several different enum values. Therfore the constraint set on the enum values is
	 * also compared. That is possible by matchng either constraintId or reference to the constraint.
	 * 
	 * @param o	Another {@link AxxEnum} object.
	 * @return		<code>true</code> if this {@link AxxEnum} object's value is equal 
	 * 				to the value of the specified object and
	 * 				the {@link AxxEnumConstraint} object, 
	 * 				<code>false</code> otherwise.
	 */
	public boolean equals(Object o) {
		boolean result = false;
		if (this == o) {
		    result = true;
		} else {
		    if (o instanceof AxxEnum) {
		        AxxEnum obj = (AxxEnum) o;
		        // Equal values are needed first. Then the constraint ids decide when both have
		        // one. Otherwise this object's dynamic constraint, or else its constraint, is
		        // compared with the other's constraint. With none of these set, distinct objects
		        // are not equal.
		        if (value == obj.value) {
		            if (obj.getConstraintId() != null && getConstraintId() != null) {
		                result = obj.getConstraintId().equals(getConstraintId());
		            } else {
		                if (getDynamicConstraint() != null) {
		                    result = getDynamicConstraint().equals( obj.getConstraint() );
		                } else {
		                    if (getConstraint() != null) {
		                        result = getConstraint().equals( obj.getConstraint() );
		                    }
		                }
		            }
		        }
		    }
		}
		return result;
	}

	/**
	 * @return The int value of this enum object
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Equal objects always share the value, so this agrees with equals.
		return value();
	}
	
	/**
	 * Returns a string representation of this object.
	 * 
	 * @return	Returns the enum label 
	 * 			pairet witt the underlying enumeration value 
	 *          in a parenthesis if label is found. Example:		
	 * <pre>
	 * Catalog1(257)
	 * </pre>
	 * 			Otherwize, the enumeration value gies:
	 * <pre>
	 * 257
	 * </pre>
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String label = null;
		// If the label lookup throws, only the number is printed.
		try {
			label = getLabel();
		} catch (IllegalArgumentException iae) {}

		StringBuffer sb = new StringBuffer();
		if (label == null) {
			sb.append(value());
		} else {
			sb.append(label).append("(").append(value()).append(")");
		}
		return  sb.toString();
	}

	//
	// Comparison methods
	// 
	
	/**
	 * Compares this object with the specified object for order. Returns a
	 * negative integer, zero, or a positive integer as this object is less
	 * than, equal to, or greater than the specified object.
	 * @throws ClassCastException if the o argument can't be cast to AxxEnum.
	 */
	public int compareTo(Object o, boolean byString) {
		// byString orders by label text instead of by number.
		if(byString){
			return getLabel().compareTo(((AxxEnum)o).getLabel());
		} else {
			return compareTo((AxxEnum)o); 
		}
	}
	
	public int compareTo(AxxEnum o) {
		int thisVal = value();
		int anotherVal = o.value();
		return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
	}

    /**
     * Converts a Number, keeping this constraint and container id. Converts "label(value)" text into a value of
     * a new standalone constraint, not this one. Converts any other text by matching the id or
     * label of this constraint's entries. Returns null for other types or when nothing matches.
     */
    public Object createValue(Object value){
    	AxxEnum convertedVal = null;
    	if(value instanceof Number){
    		int enumVal = ((Number)value).intValue();
    		convertedVal = new AxxEnum(enumVal, getConstraintId(), getContainerId());
    		convertedVal.setConstraint(getDynamicConstraint());
    	} else if(value instanceof String){
    		// A string on the form: label(value)
			if(Pattern.matches("[^(]+[(][0-9]+[)]", (String)value)){
				AxxEnumConstraint enumCon = AxxEnumConstraint.create((String)value, null);
    			convertedVal = enumCon.getAxxValueSet()[0];
    		} else {    		
	    		// Check id
	    		AxxEnumConstraint con = (AxxEnumConstraint)getConstraint();
	    		if(con != null){
	    			// Try to find the value by the id
	    			AxxEnum [] valueSet = con.getAxxValueSet();
	    			for(int i = 0; i < valueSet.length; i++){
	    				if(value.equals(valueSet[i].getId())){
	    					convertedVal = valueSet[i];
	    					break;
	    				}
	    			}
	    			if(convertedVal == null){
		    			for(int i = 0; i < valueSet.length; i++){
		    				if(value.equals(valueSet[i].getId())){
		    					convertedVal = valueSet[i];
		    					break;
		    				}
		    			}
	    			}
	    			// A matching label takes precedence over a matching id
	    			for(int i = 0; i < valueSet.length; i++){
	    				if(value.equals(valueSet[i].getLabel())){
	    					convertedVal = valueSet[i];
	    					break;
	    				}
	    			}
	    		}
    		}
    	}
    	return convertedVal;
    }    
}
