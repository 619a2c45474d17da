/*
 * Stand-in written for this project: the outside image-retrieval library is served by no registry.
 * It holds only the members that this project calls.
 */
package ir.descriptors.lmu;

import java.util.Arrays;

/**
 * A histogram of equal-width bins over [0, max]. Values outside that range are not counted.
 */
public class Histogram {

	private double max;
	private double[] data;

	/**
	 * Creates an empty histogram of <code>bins</code> bins over [0, max].
	 */
	public Histogram(double max, int bins) {
		this.max = max;
		this.data = new double[bins];
	}

	/**
	 * Sets all bins to zero.
	 */
	public void clear() {
		Arrays.fill(data, 0);
	}

	/**
	 * Adds <code>weight</code> to the bin of <code>value</code>; the bin of <code>max</code> is the last one.
	 */
	public void add(double value, double weight) {
		if (value < 0 || value > max) return;
		int bin = (int)(value / max * data.length);
		data[Math.min(bin, data.length-1)] += weight;
	}

	/**
	 * Returns the bin sums; the array is the histogram's own, so a later change shows in it.
	 */
	public double[] getData() {
		return data;
	}
}
