/*
 * Maps bit positions 0 to 31 to labels, optional descriptions and enabled flags, and records
 * include and exclude rules between bits for AxxBitInteger values. Entries live in a set ordered
 * by bit value, so the list accessors and getLabel walk them from the lowest bit upward, and
 * setEnabled and isEnabled address entries by that one-based order. Rules attach only to an
 * existing entry with the matching bit value, so entries must be added first. getBitValue turns a
 * label back into its bit value for parsing label lists.
 */
package no.dravivio.common.val;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import no.dravivio.common.msg.EnvironmentException;

/**
 * Constraint concept: The set of legal values depends on the current state of
 * the constraint object.
 *
 * The constraint defines an extendable set of labels and bit positions. 
 *
 */
public class AxxBitIntegerConstraint extends AxxValueConstraint {

  private static final long serialVersionUID = -4429489277124115092L;

  /**
   * The set of possible values
   */
  private SortedSet<BitDescription> entries = new TreeSet<BitDescription>();


  public AxxBitIntegerConstraint() {

  }



  public AxxBitIntegerConstraint(String id){
    super(id);
  }

  @Override
  public void accept(IAxxValueConstraintVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public AxxValue createValue(Object defaultValue) {
    // The value keeps the default four-byte array; a non-null default that is not a Number throws
    // ClassCastException.
    AxxBitInteger value = new AxxBitInteger(getConstraintId(), getContainerId());
    if (defaultValue != null) {
      value.setValue((Number)defaultValue);
    }
    return value;

  }


  /**
   *
   * @param bitpos int
   * @param label String
   * @param description String
   */
  public void addValue(int bitpos, String label, String description) {
    if(bitpos >= 0 && bitpos < 32){
      // Math.pow gives the exact power of two for 0..31, e.g. bitpos 3 gives 8.
      long bitval =(long) Math.pow(2,bitpos);
      entries.add(new BitDescription(bitval, label, description));
    } else {
      throw new IllegalArgumentException("Bit position "+bitpos+" outside legal range [0..31]");
    }
  }



  public void addValue(int bitpos, String label) {
    addValue(bitpos, label, null);
  }


  public SortedSet<BitDescription> getEntries() {
    return Collections.unmodifiableSortedSet(entries);
  }


  /**
   * Joins the labels of all set bits with commas, in ascending bit order: with A at bit 0 and C at
   * bit 2, 5 gives "A,C". Bits without an entry are ignored, and no match gives "-- none --".
   */
  public String getLabel(long encoded_value) {
    StringBuffer bf = new StringBuffer();
    Iterator<BitDescription> i = entries.iterator();
    while (i.hasNext()) {
      BitDescription dscr = i.next();
      if ((encoded_value & dscr.bitval) != 0) {
        if (bf.length() > 0) {
          bf.append(",");
        }
        bf.append(dscr.label);
      }
    }
    if (bf.length() == 0) {
      bf.append("-- none --");
    }
    return bf.toString();
  }



  /**
   * The description is appended directly to the label with no separator.
   */
  public String[] getLabels() {
    int cnt = 0;
    String[] rc = new String[entries.size()];
    Iterator<BitDescription> i = entries.iterator();
    while (i.hasNext()) {
      BitDescription dscr = i.next();
      if(dscr.description != null){
        rc[cnt] = dscr.label + dscr.description;
      }
      else {
        rc[cnt] = dscr.label;
      }
      cnt++;
    }
    return rc;
  }



  public long[] getLabelValues() {
    int cnt = 0;
    long[] rc = new long[entries.size()];
    Iterator<BitDescription> i = entries.iterator();
    while (i.hasNext()) {
      BitDescription dscr = i.next();
      rc[cnt] = dscr.bitval;
      cnt++;

    }
    return rc;
  }

  public void setEnabled(int pos, boolean enabled){

    // pos is one-based over entries in ascending bit order, not a bit position, so pos 1 is the
    // lowest entry; 0 or a pos above the entry count throws ArrayIndexOutOfBoundsException.
    BitDescription description = (BitDescription) entries.toArray()[pos-1];
    description.setEnabled(enabled);
  }


  public void setAllEnabled(boolean enabled){

    Iterator<BitDescription> iter = entries.iterator();
    while (iter.hasNext()) {
      BitDescription bitDescription = iter.next();
      bitDescription.setEnabled(enabled);
    }
  }

  public boolean isEnabled(int pos) {
    BitDescription description = (BitDescription)entries.toArray()[pos-1];
    return description.isEnabled();
  }

  /**
   * Index i here matches index i of getLabels and getLabelValues, since all three walk the same
   * order.
   */
  public boolean[] getStateValueSet() {
    int cnt = 0;
    boolean[] stateSet = new boolean[entries.size()];
    Iterator<BitDescription> i = entries.iterator();
    while (i.hasNext()) {
      BitDescription dscr = i.next();
      stateSet[cnt] = dscr.enabled;
      cnt++;
    }
    return stateSet;
  }


  public static final class BitDescription implements Serializable, Cloneable,
                                                      Comparable<BitDescription>
  {
    private static final long serialVersionUID = 7763319592498421200L;
    final long bitval;

    final String label;

    String description;

    /**
     * Bit values (powers of two), kept sorted by the add methods so that isExcludedBy and
     * isIncludedBy can binary-search them; null until the first rule.
     */
    long[] excludedBits;

    /**
     * Same layout as excludedBits, read by isIncludedBy and getExclusionAffectedBits.
     */
    long[] includedBits;


    /**
     * Starts true; changed only through the enclosing constraint's setEnabled and setAllEnabled.
     */
    boolean enabled    = true;


    BitDescription(long val, String label) {
      this.bitval = val;
      this.label = label;
    }



    BitDescription(long val, String label, String description)
    {
      this.bitval = val;
      this.label = label;
      this.description = description;
    }


    protected Object clone(){
      try{
        // Object.clone copies fields shallowly, so the clone shares the excludedBits and
        // includedBits arrays.
        return super.clone();
      } catch(CloneNotSupportedException e){
        throw new EnvironmentException("Clone failed for AxxBitInteger$BitValue");
      }
    }


    private void addExcludedBit(int excludedBitpos){
      if(excludedBits == null){
        excludedBits = new long[]{(long)Math.pow(2,excludedBitpos)};
      } else {
        // Grows by one and re-sorts; a repeated position is stored twice.
        long[] newExcludedBits = new long[excludedBits.length+1];
        System.arraycopy(excludedBits, 0, newExcludedBits, 0, excludedBits.length);
        newExcludedBits[excludedBits.length] = (long)Math.pow(2,excludedBitpos);
        Arrays.sort(newExcludedBits);
        excludedBits = newExcludedBits;
      }
    }

    private void addIncludedBit(int includedBitpos) {
      if (includedBits == null) {
        includedBits = new long[] {
            (long) Math.pow(2, includedBitpos)};
      }
      else {
        long[] newIncludedBits = new long[includedBits.length + 1];
        System.arraycopy(includedBits, 0, newIncludedBits, 0, includedBits.length);
        newIncludedBits[includedBits.length] = (long) Math.pow(2, includedBitpos);
        Arrays.sort(newIncludedBits);
        includedBits = newIncludedBits;
      }
    }


    public String toString(){
      return label + "[" + bitval + "]";
    }


    private void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }


    public boolean isEnabled() {
      return enabled;
    }


    public boolean equals(Object obj){
      if(obj instanceof BitDescription){
        return (this.bitval == ((BitDescription)obj).bitval);
      }
      else {
        return false;
      }
    }


    public int compareTo(BitDescription o) {
      // Bit values are at most 2^31, so the difference fits in an int and its sign orders entries
      // ascending.
      return (int)(bitval - o.bitval);
    }


    public int hashCode() {
      if(label != null){
        return label.hashCode();
      } else {
        return 1;
      }
    }

  }

  /**
   * Targets the entry whose bit value is 2^bitpos; with no such entry the rule is silently
   * dropped. addExcludeRule(1, 3) stores 8 in the excluded list of the entry with value 2.
   */
  public void addExcludeRule(int bitpos, int excludedBitpos) {
    // Find existing bit
    Iterator<BitDescription> iter = entries.iterator();
    while(iter.hasNext()) {
      BitDescription item = iter.next();
      if (Math.pow(2,bitpos) == item.bitval)
        item.addExcludedBit(excludedBitpos);
    }
  }


  public void addIncludeRule(int bitpos, int includedBitpos) {
    // Find existing bit
    Iterator<BitDescription> iter = entries.iterator();
    while (iter.hasNext()) {
      BitDescription item = iter.next();
      if (Math.pow(2, bitpos) == item.bitval)
        item.addIncludedBit(includedBitpos);
    }
  }


  /**
   * Both arguments are bit values, not positions: after addExcludeRule(1, 3), isExcludedBy(8, 2)
   * is true while isExcludedBy(3, 1) is false.
   */
  public boolean isExcludedBy(long affectedPos, long affectingPos) {
    boolean isExcluded = false;
    Iterator<BitDescription> iter = entries.iterator();
    while(iter.hasNext()) {
      BitDescription item = iter.next();
      if(item.bitval == affectingPos) {
        if(item.excludedBits != null && Arrays.binarySearch(item.excludedBits, affectedPos) >= 0){
          isExcluded = true;
          break;
        }
      }
    }
    return isExcluded;
  }


  /**
   * Mirrors isExcludedBy over the include lists, also taking bit values.
   */
  public boolean isIncludedBy(long affectedPos, long affectingPos) {
    boolean isIncluded = false;
    Iterator<BitDescription> iter = entries.iterator();
    while (iter.hasNext()) {
      BitDescription item = iter.next();
      if (item.bitval == affectingPos) {
        if (item.includedBits != null && Arrays.binarySearch(item.includedBits, affectedPos) >= 0) {
          isIncluded = true;
          break;
        }
      }
    }
    return isIncluded;
  }


  /**
   * Collects every entry whose include list contains this bit, plus all the bits that entry
   * includes, then expands each new value in turn. Each recursive call gets the values found on
   * this level and above, so no value is expanded twice on one path. The result may repeat values.
   */
  public long[] getExclusionAffectedBits(long bit, List<Long> oldAffected) {
    // Example: if the entry with value 2 includes [1, 4], a call for bit 1 with null collects [2,
    // 1, 4]. Each recursive call then finds only values already seen, so the result is [2, 1, 4],
    // with the queried bit included. An empty array means no entry includes the bit.
    long[] bits = new long[0];
    List<Long> affected = new ArrayList<Long>();
    List<Long> recursiveAffected = new ArrayList<Long>();
    Iterator<BitDescription> iter = entries.iterator();
    while(iter.hasNext()){
      BitDescription item = iter.next();
      if(item.includedBits != null && Arrays.binarySearch(item.includedBits, bit) >= 0){
        affected.add(item.bitval);
        for(int i = 0; i < item.includedBits.length; i++){
          affected.add(item.includedBits[i]);
        }
      }

    }

    List<Long> seen = new ArrayList<Long>(affected);
    if (oldAffected != null) {
      seen.addAll(oldAffected);
    }
    for(int i = 0; i < affected.size(); i++){
      Long aff = affected.get(i);
      // Values the caller has already seen are neither returned again nor expanded.
      if(oldAffected == null || !oldAffected.contains(aff)){
        recursiveAffected.add(aff);
        long[] affBits = getExclusionAffectedBits(aff.longValue(), seen);
        for(int b = 0; b < affBits.length; b++){
          recursiveAffected.add(affBits[b]);
        }
      }
    }

    if (recursiveAffected.size() > 0) {
      bits = new long[recursiveAffected.size()];
      for(int i = 0; i < recursiveAffected.size(); i++) {
        bits[i] = recursiveAffected.get(i).longValue();
      }
    }

    return bits;
  }


  /**
   * Returns the first exact label match in ascending bit order; an unknown label yields 0, so
   * OR-ing it in AxxBitInteger.createValue adds no bits.
   */
  public long getBitValue(String label){
    long value = 0;
    for (Iterator<BitDescription> iterator = entries.iterator(); iterator.hasNext();) {
      BitDescription desc = iterator.next();
      if(desc.label.equals(label)){
        value = desc.bitval;
        break;
      }
    }
    return value;
  }
}
