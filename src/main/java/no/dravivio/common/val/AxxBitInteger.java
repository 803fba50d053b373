/*
 * Holds an unsigned integer of up to 32 bits as a little-endian byte array, whose bits an
 * AxxBitIntegerConstraint names as labelled flags. Numbers and comma-separated label lists come in
 * through setValue and createValue, and single bits through setBitPos and clearBitPos. value()
 * reassembles the bytes into the long that getValue, compareTo and equals use. With a constraint,
 * toString renders the set bits as labels; without one it prints the raw bytes.
 */
package no.dravivio.common.val;

import no.dravivio.common.Convertable;
import no.dravivio.common.config.ContId;

import org.apache.commons.lang.StringUtils;

public class AxxBitInteger extends AxxValue implements Comparable, Convertable {


  private static final long serialVersionUID = -852949090612035742L;

  /**
   * Byte 0 is least significant. The length is four unless sized from constraint labels or
   * replaced via setValue(byte[]), and it limits how many bytes setValue(long) and value() touch.
   */
  private byte[] value = new byte[4];



  public AxxBitInteger() {
    this(0);

  }


  public AxxBitInteger(long lVal) {
    this(lVal,(String)null);
  }

  /**
   * Constructor
   * @param lVal long
   * @param cid String
   */
  public AxxBitInteger(long lVal, String cid) {
    super(cid);
    setValue(lVal);
  }
	
	public AxxBitInteger(long lVal, String cid, ContId contId) {
		super(cid);
		setValue(lVal);
		setContainerId(contId);
	}

	public AxxBitInteger(String cid, ContId contId) {
		super(cid);
		setContainerId(contId);
	}

  public AxxBitInteger(long lVal, AxxBitIntegerConstraint constr) {
    super(constr);
    setValue(lVal);
  }

  public AxxBitInteger(String cid) {
		super(cid);
		AxxBitIntegerConstraint constr = (AxxBitIntegerConstraint)getConstraint();
		if(constr != null){
			long[] values = constr.getLabelValues();
			if(values.length > 0){
				long max = max(values);
				// For a highest label value 2^k, numberOfTrailingZeros gives k, so k/8+1 bytes
				// hold it: highest bit 10 (value 1024) yields 2 bytes. No value is set here, so
				// the bytes stay zero.
				value = new byte[Long.numberOfTrailingZeros(max) / 8 + 1];
			}
		}
  }

	/**
	 * Needs a non-empty array; the caller checks the length first.
	 */
	private static long max(long[] t){
		long maximum = t[0];  
		for (int i = 1; i < t.length; i++) {      
			if (t[i] > maximum) {
				maximum = t[i];          
			}
		}
		return maximum;
	}

  public Object getValue() {
    return value();
  }


  public byte[] byteValue(){
    return value;
  }

  public void setValue(byte [] array){
    value = array;
  }

  /**
   * Only as many low bytes as the array holds are written, and higher bits are lost; 6534433
   * (0x63B521) in four bytes becomes 0x21, 0xB5, 0x63, 0x00.
   */
  public void setValue(long lVal) {

    if(value.length >= 1){
      value[0] = (byte) ((lVal & 0xFFL) >> 0);
    }
    if(value.length >= 2){
      value[1] = (byte) ((lVal & 0xFF00L) >> 8);
    }
    if(value.length >=3){
      value[2] = (byte) ((lVal & 0xFF0000L) >> 16);
    }
    if(value.length >=4){
      value[3] = (byte) ((lVal & 0xFF000000L) >> 24);
    }
  }
	
	public void setBitPos(int pos){
		// Make sure pos-th bit exists in byte array
		if(value.length * 8 > pos){
			// Bit 10 lands in byte 1 at offset 2, so that byte is OR-ed with 4.
			int index = pos / 8;
			int offset = pos % 8;
			byte orVal = (byte) (1 << offset);
			value[index] |= orVal;
		}
	}
	
	public void clearBitPos(int pos){
		// Make sure pos-th bit exists in byte array
		if(value.length * 8 > pos){
			int index = pos / 8;
			int offset = pos % 8;
			byte andVal = (byte) ~(1 << offset);
			value[index] &= andVal;
		}
	}


  public void setValue(Number val){
    setValue(val.longValue());
  }

  public void setValue(String val) {
    AxxBitIntegerConstraint con = (AxxBitIntegerConstraint) getConstraint();
    if (con != null) {
      // -1 marks a failed parse, so unparsable or negative strings leave the value unchanged, as
      // does a missing constraint.
      long lVal = -1;
      try {
        lVal = Long.parseLong(val);
      }catch(NumberFormatException nfe){}

      if(lVal > -1){
        setValue(lVal);
      }
    }
  }


  public final long value(){
    long tmp = 0;

    if(value.length == 1){
      tmp = (value[0] & 0xFF);
    }else if(value.length == 2){
      tmp = ((value[1] & 0xFF)<<8) | (value[0] & 0xFF);
    }else if(value.length == 3){
      tmp = ((value[2] & 0xFF)<<16) | ((value[1] & 0xFF)<<8) | (value[0] & 0xFF);
    }else if(value.length == 4){
      // The top byte is widened to long before the 24-bit shift, so bytes of 0x80 and above stay
      // positive; arrays of any other length, including empty, give 0.
      tmp = ((value[3] & (long)0xFF)<<24) | ((value[2] & (long)0xFF)<<16) | ((value[1] & 0xFF)<<8) | (value[0] & 0xFF);
    }
    return tmp;
  }

  public String toString() {
    AxxBitIntegerConstraint cstr = (AxxBitIntegerConstraint) getConstraint();
    if (cstr != null) {
      return cstr.getLabel(value());
    }
    else {
      // No constraint!
      StringBuilder sb = new StringBuilder("(no constraint) - value: (");
      // Bytes print as signed values, low byte first: 6534433 shows as (33,-75,99,0).
      for(int i = 0; i < value.length; i++){
        sb.append(value[i]);
        if(i < (value.length -1)){
          sb.append(",");
        }
      }
      sb.append(")");
      return sb.toString();
    }
  }


  public Object createValue(Object value){
    AxxBitInteger convertedVal;
    if (value instanceof Number) {
      long bitVal = ((Number)value).longValue();
      convertedVal = new AxxBitInteger(bitVal, getConstraintId(), getContainerId());
      convertedVal.setConstraint(getDynamicConstraint());
    }
    else if (value instanceof String) {
      AxxBitIntegerConstraint con = (AxxBitIntegerConstraint) getConstraint();
      if(con != null){
        // Unknown labels give bit value 0 and add nothing: with A at bit 0 and C at bit 2, "A,C"
        // yields 1|4 = 5.
        String[] labels = StringUtils.split((String)value, ",");
        convertedVal = new AxxBitInteger(0, con);
        for(int i = 0; i < labels.length; i++){
          String label = labels[i];
          long bitValue = con.getBitValue(label);
          // Bitwise or existing value with value from label
          convertedVal.setValue(convertedVal.value() | bitValue);
        }
      }
      else {
        convertedVal =null;
      }
    }
    else {
      convertedVal =null;
    }
    return convertedVal;
  }


  public int compareTo(Object other)
  {
    // value() is never negative, so the order is numeric; a non-AxxBitInteger argument throws
    // ClassCastException.
    long thisVal = this.value();
    long anotherVal = ((AxxBitInteger)other).value();
    return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
  }

	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (this == o)
			result = true;
		else if (null != o) {
			if (o instanceof AxxBitInteger) {
				AxxBitInteger obj = (AxxBitInteger) o;
				boolean constraintIdEquals = checkEquals(getConstraintId(), obj.getConstraintId());
				boolean dynamicConstraintEquals = checkEquals(getDynamicConstraint(), obj.getDynamicConstraint());
				// getValue boxes value(), so arrays of different lengths holding the same number
				// count as equal.
				boolean valueEquals = checkEquals(getValue(), obj.getValue());
				if (constraintIdEquals && dynamicConstraintEquals && valueEquals)
					result = true;
			}
			else
				result = false;
		}
		return result;
	}
	
	// Private helper method to ease readable of equals()
	private boolean checkEquals(Object thisObject, Object otherObject){
		if (thisObject == null)
			return otherObject == null;
		if (otherObject == null)
			return false;
		return thisObject.equals(otherObject);
	}


  public static void main(String[] args)
  {
    AxxBitInteger tst = new AxxBitInteger();
    tst.setValue(6534433L);
    System.out.println(tst);
  }

}
