/*
 * Narrows the number constraint so that a value must also be a multiple of a step size (default
 * 1), checked after scaling by 10000. It also makes the start value the default value or the given
 * argument, rather than an element of the set.
 */
package no.dravivio.common.val;

public class AxxDoubleStepConstraint extends AxxDoubleConstraint {

	private static final long serialVersionUID = -4223730943265886966L;
	private double stepSize = 1;
    private boolean mandatory = true;

	public AxxDoubleStepConstraint(String cid) {
		super(cid);
	}

	public AxxDoubleStepConstraint(String cid, Boolean mandatorySteps) {
		super(cid);		
		mandatory = mandatorySteps;
	}
	
	public boolean isMantadoryStepSize(){
		return mandatory;
	}
	
	public double getStepSize() {
		return stepSize;
	}

	public void setStepSize(double stepSize) {
		this.stepSize = stepSize;
	}

	/**
	 * Parses the set into con, then parses its step with Double.parseDouble.
	 */
	public void parseDoubleConstraint(AxxDoubleStepConstraint con, String str, String step) throws NumberFormatException {
		AxxDoubleConstraint.parseDoubleConstraint(con, str);
		con.stepSize = Double.parseDouble(step);
	}
	
	public boolean isLegal(double val) {
		if (super.isLegal(val)) {
			// Both sides are scaled by 10000 and rounded. Example: step 0.25 with val 1.5 gives
			// 15000 % 2500 == 0.
			return Math.round(val * 10000) % Math.round(stepSize * 10000) == 0;
		}
		return false;
	}
	
	/**
	 * Returns the default value when one is set, else the argument; createValue passes 0.
	 */
	double getLegalValue(double value){
		AxxDouble def = (AxxDouble)getDefaultValue();
		if(def != null){
			value = def.doubleValue();
		}
		return value;
	}
}
