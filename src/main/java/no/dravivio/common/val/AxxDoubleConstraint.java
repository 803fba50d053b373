/*
 * Holds a set of allowed numbers as single values and closed ranges, kept sorted by lower then
 * upper bound, and checks values against them; an empty set allows every value. Text such as
 * "1|3..5|..0|10.." is parsed into elements through create, parseIntegerConstraint and
 * parseDoubleConstraint, with open range ends marked by the long MIN and MAX bounds. getLegalValue
 * picks the start value that createValue uses, and toString writes the set back in a similar
 * pipe-separated form.
 */
package no.dravivio.common.val;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class AxxDoubleConstraint
    extends AxxValueConstraint
{
    private static final long serialVersionUID = 3899260861084712926L;
    
    /**
     * Elements are ordered by DoubleConElt.compareTo, and the TreeSet treats elements that compare
     * as 0 as the same. So once Single(3) is present, a second Single(3) or a Range(3,3) is not
     * added.
     */
    protected java.util.SortedSet values;

    /**
     * Long bounds used as markers for open range ends; they are compared with double starts and
     * ends after widening.
     */
    public static final long MAX = Long.MAX_VALUE;
    public static final long MIN = Long.MIN_VALUE;

    public AxxDoubleConstraint(String cid)
    {
        super(cid);
        values = new java.util.TreeSet();
    }
    
    public AxxDoubleConstraint() {
        values = new java.util.TreeSet();
    }

    /**
     * A null string gives an empty constraint, which isLegal treats as allowing every value; the
     * description is set in both cases.
     */
    public static AxxDoubleConstraint create(String constraintString, String description)
    {
        AxxDoubleConstraint cons = null;
        if (constraintString != null) {
            cons = AxxDoubleConstraint.parseIntegerConstraint(constraintString);
        } else {
            cons = new AxxDoubleConstraint();
        }
        cons.setDescription(description);
        return cons;
    }

    public void addValue(long val)
    {
        values.add(new Single(val));
    }

    public boolean isLegal(int val)
    {
        return isLegal((double) val);
    }
    
    public AxxValue createValue(Object defaultValue){
    	// Without a value, this constraint's legal start value, as the AxxDouble(String) constructor
    	// takes from the constraint it finds.
    	AxxDouble value = new AxxDouble(getLegalValue(0), getConstraintId());
    	value.setContainerId(getContainerId());
    	if(defaultValue != null){
    		value.setValue((Number)defaultValue);
    	};
    	return value;
    }

    /**
     * Legal when there are no elements; otherwise the walk over the sorted set stops at the first
     * element that matches.
     */
    public boolean isLegal(double val)
    {
        boolean legal = values.size() == 0;
        Iterator i = values.iterator();
        while (i.hasNext()) {
            DoubleConElt elt = (DoubleConElt) i.next();
            if (elt.matches(val)) {
                legal = true;
                break;
            }
        }
        return legal;
    }
    
    /**
     * The argument is ignored here; AxxDoubleStepConstraint overrides this method to return the
     * argument when no default is set.
     */
    double getLegalValue(double value){
    	return getLegalValue();
    }

    /**
     * Uses the default value when one is set. Otherwise takes the first element: a Single's value,
     * or a Range's start, or its end if the start is open; fully open ranges are skipped, and 0 is
     * returned if nothing fits. Example: "..10|20" sorts Range(MIN,10) first and yields 10.
     */
    double getLegalValue(){
    	double legal = 0;
    	
    	AxxDouble def = (AxxDouble)getDefaultValue();
    	if(def == null){
    		Iterator<DoubleConElt> i = values.iterator();
            while (i.hasNext()) {
                DoubleConElt elt = i.next();
                if(elt instanceof Single){
                	Single s = (Single)elt;
                	legal = s.val;
                	break;
                } else {
                	Range r = (Range)elt;
                	if(r.start != MIN){
                		legal = r.start;
                		break;
                	} else if(r.end != MAX){
                		legal = r.end;
                		break;
                	}
                }
            }
    	} else 
    		legal = def.doubleValue();
    		
    	return legal;
    }

    public void addRange(double start, double end)
    {
        values.add(new Range(start, end));
    }

    public java.util.Iterator getElements()
    {
        return values.iterator();
    }

    public double getMinValue()
    {
        double result = MIN;
        // The first element has the smallest min because the set is sorted by min first; an empty
        // set gives MIN.
        DoubleConElt first = values.isEmpty() ? null : (DoubleConElt) values.first();
        if (first != null) {
            result = first.min();
        }
        return result;
    }

    /**
     * Returns the largest max of the elements. Returns MAX when the set is empty.
     */
    public double getMaxValue()
    {
        // Starting at MIN lets any element's max replace it, and every element is scanned since
        // sorting is by min first. Example: "0..10|5" sorts as 0..10, 5 and gives 10.
        double result = values.isEmpty() ? MAX : MIN;
        for (Iterator i = values.iterator(); i.hasNext();) {
            result = Math.max(result, ((DoubleConElt) i.next()).max());
        }
        return result;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        Iterator i = values.iterator();
        while (i.hasNext()) {
            DoubleConElt item = (DoubleConElt) i.next();
            sb.append(item);
            if (i.hasNext()) {
                sb.append('|');
            }
        }
        return sb.toString();
    }

    public void accept(IAxxValueConstraintVisitor visitor)
    {
        visitor.visit(this);
    }

    public abstract class DoubleConElt
        implements Comparable, java.io.Serializable
    {

        public abstract boolean matches(double val);

        public abstract double min();

        public abstract double max();

        /**
         * Orders by min, then by max, and reduces the double difference to -1, 0 or 1 so that
         * fractional differences are not lost to truncation. Example: 2 against 1..5 gives 1,
         * since 2 > 1.
         */
        public final int compareTo(Object o)
        {
            DoubleConElt e = (DoubleConElt) o;
            double result = min() - e.min();
            if (result == 0.0) {
                result = max() - e.max();
            }
            return result < 0 ? -1 : result > 0 ? 1 : 0;
        }
    }

    public final class Single
        extends DoubleConElt
    {
    	static final long serialVersionUID = 8449185392486145686L;

        private final double val;

        public Single(double val)
        {
            super();
            this.val = val;
        }

        public boolean matches(double val)
        {
            return this.val == val;
        }

        public String toString()
        {
            return String.valueOf(val);
        }

        public double min()
        {
            return val;
        }

        public double max()
        {
            return val;
        }

    }

    public final class Range
        extends DoubleConElt
    {
    	static final long serialVersionUID = -5598158851787829271L;

    	private final double start;
        private final double end;

        public Range(double start, double end)
        {
            super();
            this.start = start;
            this.end = end;
        }

        public boolean matches(double val)
        {
            return start <= val && val <= end;
        }

        public double min()
        {
            return start;
        }

        public double max()
        {
            return end;
        }

        /**
         * Leaves out open ends, so a range from MIN to 5 prints as "..5.0".
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            if (start != Long.MIN_VALUE) {
                sb.append(start);
            }
            sb.append("..");
            if (end != Long.MAX_VALUE) {
                sb.append(end);
            }
            return sb.toString();
        }
    }

    public static final AxxDoubleConstraint parseIntegerConstraint(String str)
        throws NumberFormatException
    {
        AxxDoubleConstraint con = new AxxDoubleConstraint();
        parseDoubleConstraint(con, str);
        return con;
    }

    public static void parseDoubleConstraint(AxxDoubleConstraint con, String str)
        throws NumberFormatException
    {
        // Splits on pipes, spaces, commas, semicolons and line breaks. A token containing a dot is
        // a range; any other token is a single whole number parsed with Long.parseLong.
        java.util.StringTokenizer st = new java.util.StringTokenizer(str, "| ,;\n\r");
        while (st.hasMoreTokens()) {
            boolean isRange = false;
            long n1 = 0;
            long n2 = 0;
            String elt = st.nextToken();
            isRange = elt.indexOf('.') != -1;
            if (!isRange) {
                n1 = Long.parseLong(elt);
                con.addValue(n1);
            } else {
                String del = ".";
                // Returns the dots as tokens, so "3..7" yields "3", ".", ".", "7". A leading dot,
                // as in "..7", gives an open start, and a missing number after the dots, as in
                // "3..", ends in NoSuchElementException and gives an open end.
                StringTokenizer exp = new StringTokenizer(elt, del, true);
                String s = exp.nextToken();
                if (s.indexOf(del) != -1) {
                    n1 = Long.MIN_VALUE;
                    s = skipToNonDelim(exp, del);
                    n2 = Long.parseLong(s);
                } else {
                    n1 = Long.parseLong(s);
                    try {
                        s = skipToNonDelim(exp, del);
                        n2 = Long.parseLong(s);
                    }
                    catch (NoSuchElementException nsee) {
                        n2 = Long.MAX_VALUE;
                    }
                }
                con.addRange(n1, n2);
            }
        }
    }

    /**
     * Returns the next token that is not one of the delimiter characters; throws
     * NoSuchElementException when the tokens run out.
     */
    private static final String skipToNonDelim(StringTokenizer st, String delim)
        throws NoSuchElementException
    {
        String s;
        do {
            s = st.nextToken();
        } while (delim.indexOf(s) != -1);
        return s;
    }

    /**
     * Prints the constraint parsed from "2", then its XML form written by ConstraintXmlWriter.
     */
    public static void main(String args[])
        throws Exception
    {
        String s = "2";
        AxxDoubleConstraint con = AxxDoubleConstraint.parseIntegerConstraint(s);
        System.out.println(con);
        StringWriter sw = new StringWriter();
        ConstraintXmlWriter writer = new ConstraintXmlWriter(sw, "test");
        writer.visit(con);
        writer.close();
        System.out.println(sw.getBuffer());
    }

}
