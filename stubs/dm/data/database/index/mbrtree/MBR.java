/*
 * Stand-in written for this project: the outside data-mining library is served by no registry.
 * It holds only the members that this project calls.
 */
package dm.data.database.index.mbrtree;

import java.util.Arrays;

/**
 * A minimal bounding rectangle, given by its lower and its upper corner.
 */
public class MBR {

	private double[] lower;
	private double[] upper;

	/**
	 * Creates the rectangle between the given corners.
	 */
	public MBR(double[] lower, double[] upper) {
		this.lower = lower;
		this.upper = upper;
	}

	@Override
	public String toString() {
		return "MBR("+Arrays.toString(lower)+" - "+Arrays.toString(upper)+")";
	}
}
