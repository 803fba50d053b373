package no.dravivio.common.val;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import no.dravivio.common.msg.EnvironmentException;

/**
 * This constraint class defines the enumeration values for an enum object.
 * It may also be used to mark certain enum values as obsolete or invalid
 * 
 * Enum values are identified and accessed using an integer. Enum values do
 * not have to be numbered seuentially, but the enum value number has to be unique
 * within the enum set.
 * An integer value always has a <i>label</i> and might have an <i>id</i> and a 
 * <i>description</i> associated with it. Objects may also be marked as invalid,
 * or as a warning.
 * An examle of a simple enum constraint is:	Option1|Option2|Option3.
 * An example of a more advanced enum constraint is:
 * <pre>
 *     Panteflush(0)[A flush for panting]{ID001}|
 *     Catalog1(1)|EmptyTank(2)[The tank needs to be emptied]
 * </pre>
 * A validator which walks through constraints can choose to do something to
 * invalid objects.
 * 
 */
public class AxxEnumConstraint extends AxxValueConstraint {

	static final long serialVersionUID = 1690554582555645604L;
	
	/**
	 * Sorted by value through EnumEntryComparator, so iteration and getAxxValueSet run in
	 * ascending value order. An entry whose value is already present is not added.
	 */
	private Collection<EnumEntry> entries = null;
	/**
	 * Cache built by getAxxValueSet. Every change to entries sets it to null so it is rebuilt. It
	 * is transient, so it is also rebuilt after deserialization.
	 */
	private transient AxxEnum[] valueSet = null;
	/**
	 * Starts as the shared immutable empty set.
	 */
	private Set<String> parentIds = Collections.emptySet();
	
	public final static String UNKNOWN_LABEL = "<Unknown>";
	public final static String INVALID_VALUE_PROBLEM = "Value not in enum set";

	/**
	 * Serializable because the TreeSet is serialized together with its comparator.
	 */
	private static final class EnumEntryComparator implements Comparator<EnumEntry>, Serializable {
		static final long serialVersionUID = -1585858975050063611L;
		public int compare(EnumEntry o1, EnumEntry o2) {
			return Integer.compare(o1.value, o2.value);
		}
	}

	public AxxEnumConstraint() {
		setEntries(new TreeSet<EnumEntry>(new EnumEntryComparator()));
	}

	/**
	 * Init constraint with identifier (unique within application environment)
	 * @param constraintId	the constraint identifier
	 */
	public AxxEnumConstraint(String constraintId) {
		super(constraintId);
		setEntries(new TreeSet<EnumEntry>(new EnumEntryComparator()));
	}
	
    void setParentIds(Set<String> parentIds) {
    	this.parentIds = parentIds;
    }
    
    Set<String> getParentIds() {
    	return parentIds;
    }
    
	/**
	 * Creates and returns a copy of the enum constraint. 
	 * 
	 * @return The constraint copy.
	 */
	public Object clone() {
		// Entries are cloned one by one, so state and problem description can change on the copy
		// without affecting this constraint. setEntries also drops the copied cache, whose AxxEnum
		// objects refer to this constraint.
		AxxEnumConstraint constraintClone = (AxxEnumConstraint) super.clone();
		TreeSet<EnumEntry> entriesClone = new TreeSet<EnumEntry>(new EnumEntryComparator());
		Iterator<EnumEntry> iter = entries.iterator();
		while (iter.hasNext()) {
			EnumEntry entry = iter.next();
			entriesClone.add((EnumEntry) entry.clone());
		}
		
		constraintClone.setEntries(entriesClone);

		return constraintClone;
	}
	
	/**
	 * Sets the set of enum value object contained in this constraint.
	 * This method is intended for internal usage of the enum constraint object.
	 * 
	 * @param entries
	 * 	The new object set
	 */
	protected void setEntries(Collection<EnumEntry> entries) {
		// Clearing the cache keeps getAxxValueSet in step with the new collection.
		this.entries = entries;
		this.valueSet = null;
	}
	
	/*
	 * We return a reference to the entries collection. It is not safe to
	 * modify the entries collections directly, use add/remove methods.  
	 */
	protected Collection<EnumEntry> getEntries() {
		return entries;
	}
	
	/**
	 * Factory method that builds an enum constraint from its
	 * string representation.
	 * 
	 * @param constraintString	The confguration expression
	 * @param description		The description of the constraint.
	 * 
	 * @throws NullPointerException	If configuration expression is null
	 * @throws NumberFormatException  If illegal value for default values
	 * 
	 * @return The new enum constraint.
	 */
	public static AxxEnumConstraint create(String constraintString, String description) {
		if (constraintString == null)
			throw new NullPointerException("The constraint expression cannot be null");

		AxxEnumConstraint cons = new AxxEnumConstraint();
		cons.setDescription(description);
		// The first element gets value 0 unless a value is given; each
		// following element gets the previous value plus one.
		StringTokenizer st = new StringTokenizer(constraintString, "|");
		int entryValue = 0;
		while (st.hasMoreTokens()) {
			String element = st.nextToken();
			String label = element;
			String descr = null;
			String id = null;
			// Each element has the form label(value)[description]{id}, and each part is optional.
			// The label is the text before '(' or, without a value, the text before '[' or else
			// before '{'. Otherwise the whole element is the label. Example: "A|B(5)|C[x]{c1}"
			// gives A=0, B=5, and C=6 with description x and id c1.
			int valueStartIdx = element.indexOf('(');
			int valueEndIdx = element.indexOf(')');
			int descrStartIdx = element.indexOf('[');
			int descrEndIdx = element.indexOf(']');
			int idStartIdx = element.indexOf('{');
			int idEndIdx = element.indexOf('}');

			if (valueStartIdx != -1 && valueEndIdx != -1) { // Value given
				// Value text that is not a number throws NumberFormatException.
				entryValue = Integer.parseInt(element.substring(valueStartIdx + 1, valueEndIdx));
				label = element.substring(0, valueStartIdx); // the label ends
																// before the
																// value.
			}
			if (descrStartIdx != -1 && descrEndIdx != -1) { // There's some
															// description
															// (problem or just
															// simple
															// description)
				descr = element.substring(descrStartIdx + 1, descrEndIdx);
				if (valueStartIdx == -1)
					label = element.substring(0, descrStartIdx); // the label ends
															// before the description
			}
			if (idStartIdx != -1 && idEndIdx != -1) { // Id given
				id = element.substring(idStartIdx + 1, idEndIdx);
				if (valueStartIdx == -1 && descrStartIdx == -1)
					label = element.substring(0, idStartIdx);
			}
			// A repeated value is dropped. Example: "A(1)|B(1)" keeps only A.
			cons.addValue(entryValue, label, descr, id);
			entryValue++;
		}

		return cons;
	}
	
	/**
	 * Returns a list of enum values generated by this object
	 * 
	 * @return	All enum values
	 */
	public AxxEnum[] getAxxValueSet() {
		// Built lazily. The cached array itself is returned, so writes to it are seen by later
		// callers.
		if (this.valueSet == null) {
			AxxEnum[] valueSet = new AxxEnum[entries.size()];
			int j = 0;
			Iterator<EnumEntry> i = entries.iterator();
			while (i.hasNext()) {
				EnumEntry item = i.next();
				// Each AxxEnum refers to this constraint directly.
				valueSet[j++] = new AxxEnum(item.value, this);
			}
			this.valueSet = valueSet;
		}
		return this.valueSet;
	}

	/**
	 * Checks if this constraint contains the value.
	 * 
	 * @return 	<code>true</code> if the value is a valid value of this constraint
	 * 			and <code>false</code> otherwize
	 */
	public boolean containsValue(int value) {
		Iterator<EnumEntry> i = entries.iterator();
		while (i.hasNext()) {
			EnumEntry item = i.next();
			if (item.value == value)
				return true;
		}
		return false;
	}

	/**
	 * Checks if the given value is valid as set by {@link #setValid(int, boolean)}.
	 * By default, all entries will be marked as valid (true). 
	 * 
	 * @return 	If the value is among set values and the value is 
	 * 			<code>true</code> if the value is marked as valid and <code>false</code> otherwize 
	 * 			Returns <code>false</code> if the value is unknown (not among set values).
	 */
	public boolean isValid(int value) throws IllegalArgumentException {
		// Unknown values count as invalid. Warning entries count as valid.
		boolean isValid = false;
		if (containsValue(value)) {
			EnumEntry item = getEntry(value);
			isValid = (item.state != EnumEntry.STATE_INVALID);
		} // Unknown values are considered invalid.		
		return isValid;
	}

    /**
     * Checks if the given value is a warning value as set by {@link #setWarning(int, String)}. 
     * Unknown values and values that are out of enum's known values are not warnings. 
     * 
     * @return  If the value is among set values and the value is a warning,
     *          <code>true</code> if the value is marked as warning and <code>false</code> otherwise.
     *          Returns <code>false</code> if the value is unknown (not among set values).
     */
    public boolean isWarning(int value) throws IllegalArgumentException {
        boolean isWarning = false;
        if (containsValue(value)) 
            isWarning = getEntry(value).state == EnumEntry.STATE_WARNING;
        return isWarning;
    }
	
	/**
	 * Sets or resets the 'valid' flag for the enum value whose value equals the given <code>value</code>.
     * 
     * To reverse the (warning or invalid) state of the entry, call this method with <code>true</code>
     * to reset the state to valid and non-warning.
	 * 
     * @param valid valid flag to set. If <b>false</b>, then also warning flag is cleared. 
	 * 
	 * @throws IllegalArgumentException	in case an enum value with given value argument is not 
	 * 									among defined enum values.
	 */
	public void setValid(int value, boolean valid) throws IllegalArgumentException {
		EnumEntry item = getEntry(value);
		// true clears a warning as well. The problem description is left unchanged either way.
		item.state = valid ? EnumEntry.STATE_OK : EnumEntry.STATE_INVALID;
	}

	/**
	 * Sets a warning for the enum value whose value equals the given <code>value</code>.
     * Reverse this by calling setValid(value, true).
	 * 
	 * @param invalidDescription	The description to be set on the enum entry.
	 * 
	 * @throws IllegalArgumentException	in case an enum value with given value argument is not 
	 * 									among defined enum values.
	 */
	public void setWarning(int value, String invalidDescription) {
		EnumEntry item = getEntry(value);
		item.state = EnumEntry.STATE_WARNING;
		item.problemDescription = invalidDescription;
	}

    /**
     * Gets the label for the given enum value.
     * 
     * @param value A value in the set of values in this constraint.
     * 
     * @return The label for the given value or 
     *         {@value #UNKNOWN_LABEL} if value is not in this set.
     */
	public String getLabel(int value) {
		// An unknown value gives UNKNOWN_LABEL instead of an exception.
		String label;
		try {
			EnumEntry item = getEntry(value);
			label = item.label;
		} catch (IllegalArgumentException iae) {
			label = UNKNOWN_LABEL;
		}
		return label;
	}

	/**
	 * Gets the id for the given enum value.
	 * 
	 * @param value A value in the set of values in this constraint.
	 * 
	 * @return The id for the given value or <code>null</code> if the 
	 *         value is not in the set of values in this constraint.
	 */
	public String getId(int value) {
		String id = null;
		try {
			EnumEntry item = getEntry(value);
			id = item.id;
		} catch (IllegalArgumentException iae) {
			// The value is not among the known values
		}
		return id;
	}
	
	/**
	 * Returns the value that is associated with the label or id.
	 * 
	 * @param label		The label of the enum value.
	 *                  It is also possible to use the id as label.
	 * 
	 * @return	 The value of the field, -1 if value not found.
	 */
	public int getValue(String label) {
		// In ascending value order, the first entry whose id or label matches wins. A null label
		// throws NullPointerException.
		int result = -1;
		Iterator<EnumEntry> i = entries.iterator();
		while (i.hasNext()) {
			EnumEntry item = i.next();
			// Match either against id or label.
			if (label.equals(item.id) || label.equals(item.label) ) {
				result = item.value;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns the labels of all enum values.
	 * 
	 * @return Returns all known enum values labels.
	 */
	public String[] getLabels() {
		String[] labels = new String[entries.size()];
		int j = 0;
		Iterator<EnumEntry> i = entries.iterator();
		while (i.hasNext()) {
			EnumEntry item = i.next();
			labels[j++] = item.label;
		}
		return labels;
	}
	
	public String getDescription(int value) {
		String description;
		try {
			EnumEntry item = getEntry(value);
			description = item.description;
		} catch (IllegalArgumentException iae) {
			// An unknown value gives UNKNOWN_LABEL as its description.
			description = UNKNOWN_LABEL;
		}
		return description;
	}
	
	public String getProblemDescription(int value) {
		String problem;
		try {
			EnumEntry item = getEntry(value);
			problem = item.problemDescription;
		} catch (IllegalArgumentException iae) {
			problem = INVALID_VALUE_PROBLEM;
		}
		return problem;
	}
	
	/**
	 * Sets the problem description of an enum entry
	 * @param value	The entry to change problem description
	 * @param msg	The new enum problem description.
	 * 
	 * @throws IllegalArgumentException	 if the the given enum value is not known.
	 */
	public void setProblemDescription(int value, String msg) {
		EnumEntry item = getEntry(value);
		item.problemDescription = msg;
	}

	/**
	 * Returns the enum representation of this enum. 
	 * 
	 * @return	A string representation of the enum configuration of this enum. Example:
	 * Enum( label1(value1), label2(value2) )[ default=value2 ]
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (getConstraintId() != null) {
			sb.append(getConstraintId()).append(":");
		}
		sb.append("Enum( ");
		AxxValue [] vs = getAxxValueSet();
		for (int i=0; i<vs.length; ++i) {
			AxxEnum obj = (AxxEnum) vs[i];
			sb.append(obj.getLabel()).append("(");
			sb.append(obj.value()).append(")");
			if (i+1 < vs.length) {	// Not the last, put comma
				sb.append(", ");
			}
		}
		sb.append(" )"); 
		// Example result: "c1:Enum( A(0), B(5) )[ default=5 ]".
		AxxEnum defaultVal = (AxxEnum) getDefaultValue();
		if (defaultVal != null) {
			sb.append("[ default=").append(defaultVal.value());
			sb.append(" ]");
		}
		return sb.toString();
	}
	
	/**
	 * Adds a new item to the enum collection.
	 * New item marked as valid.
	 * 
	 * @param	value	The new value to add
	 * @param	label	The label of the new value
	 */
	public void addValue(int value, String label, String description) {
		addEntry(new EnumEntry(value, label, description, null, true, null));
		this.valueSet = null;
	}
	
	/**
	 * Adds a new valid item to the enum collection.
	 * 
	 * @param	value	The new value to add
	 * @param	label	The label of the new value
	 */
	public void addValue(int value, String label, String description, String id) {
		addEntry(new EnumEntry(value, label, description, id, true, null));
		this.valueSet = null;
	}
	
	/**
	 * Adds a new valid or invalid item to the enum collection.
	 *
	 * @param	value	The new value to add
	 * @param	label	The label of the new value
	 */
	public void addValue(int value, String label, String description, String id, boolean valid, String invalidDescription) {
		addEntry(new EnumEntry(value, label, description, id, valid, invalidDescription));
		this.valueSet = null;
	}

	/**
	 * Removes the given value from the enum collection.
	 * 
	 * @param	value	the value to remove
	 */
	public void removeValue(int value) {
		if (containsValue(value)) {
			EnumEntry entry = getEntry(value);
			entries.remove(entry);
			// Removing the entry that holds the default value also clears the default.
			this.valueSet = null;
			// If the removed entry is the default value, we remove the 
			// default value.
			AxxEnum currentDefault = (AxxEnum) getDefaultValue();
			if (currentDefault != null ) {
				if (currentDefault.value() == entry.value)
					setDefaultValue(null);
			}
		}
	}
	
	/**
	 * Every add path ends here. An entry whose value is already present is silently not added.
	 */
	void addEntry(EnumEntry entry) {
		entries.add(entry);
		this.valueSet = null;
	}
	
	/* Search (linearly) for an enum value within all defined entries. */
	private final EnumEntry getEntry(int value) throws IllegalArgumentException {
		// Linear scan. Throws IllegalArgumentException for unknown values, which the label, id and
		// description getters turn into fallbacks.
		Iterator<EnumEntry> i = entries.iterator();
		while (i.hasNext()) {
			EnumEntry item = i.next();
			if (item.value == value)
				return item;
		}
		throw new IllegalArgumentException(getConstraintId() + ": The enum item with value " + 
				value + " not found in constraint");
	}
	
	/**
	 * Enum collection entry class.
	 * An entry covers one enum value, the label associated with it
	 * and optionally information considering the state of the enum 
	 * value and associated information.
	 */
	static final class EnumEntry implements java.io.Serializable, Cloneable {
		static final long serialVersionUID = 1183387957042844366L;

        /**
         * Entry is ok (default state).
         */
        public static final int STATE_OK = 0;
        /**
         * Entry is a warning state.
         */
        public static final int STATE_WARNING = 1;
        /**
         * Entry is invalid state.
         */
        public static final int STATE_INVALID = 2;
        /**
		 * The value associated with the enum item
		 */
		final int value;	
		
		/**
		 * The label associated with the enum item
		 */
		final String label;
		
		/**
		 * The description associated with the enum item
		 */		
		final String description;
		
		/**
		 * The id associated with this enum value
		 */
		final String id;
		
		/**
		 * The state of the enum value.
		 * 
		 * @see EnumEntry#STATE_INVALID
		 * @see EnumEntry#STATE_OK
		 * @see EnumEntry#STATE_WARNING
		 */
		int state;

		/**
		 * If the enum is marked as valid then this is the problem description
		 * else the reason why it is invalid. 
		 */
		String problemDescription;

		/**
		 * valid false sets STATE_INVALID. STATE_WARNING is set only through setWarning.
		 */
		EnumEntry(int value, String label, String description, String id, boolean valid, String invalidDescription) {
			this.value = value;
			this.label = label;
			this.description = description;
			this.id = id;
			this.state = valid ? STATE_OK : STATE_INVALID;
			this.problemDescription = invalidDescription;
		}
		
		public Object clone() {
			try {
				return super.clone();
			}
			catch (CloneNotSupportedException e) {
				// Not reachable, since EnumEntry implements Cloneable.
				throw new EnvironmentException("Should not be possible...");
			}
		}
	}


	public void accept(IAxxValueConstraintVisitor visitor) {
		visitor.visit(this);
	}
	
    public AxxValue createValue(Object defaultValue){
    	// Starts from the value chosen by the AxxEnum constructor. A Number, an AxxEnum or a
    	// String then overwrites it, except that a String matching nothing leaves it as is.
    	AxxEnum value = new AxxEnum(this.getConstraintId(), getContainerId());
    	if(defaultValue instanceof Number){
    		value.setValue((Number)defaultValue);
    	} else if(defaultValue instanceof AxxEnum){
    		// Only the number is taken from an AxxEnum, not its constraint.
    		value.setValue(((Number)((AxxEnum)defaultValue).getValue()));
    	} else if(defaultValue instanceof String){
    		value.setValue((String)defaultValue);
    	}
    	return value;
    }
}
