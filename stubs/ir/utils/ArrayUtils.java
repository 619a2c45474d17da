/*
 * Stand-in written for this project: the outside image-retrieval library is served by no registry.
 * It holds only the members that this project calls.
 */
package ir.utils;

/**
 * In-place arithmetic on arrays.
 */
public class ArrayUtils {

	/**
	 * Adds <code>b</code> to <code>a</code>, value by value.
	 */
	public static void add(double[] a, double[] b) {
		for (int i=0; i<a.length; i++) a[i] += b[i];
	}

	/**
	 * Multiplies each value of <code>a</code> by <code>f</code>.
	 */
	public static void mul(double[] a, double f) {
		for (int i=0; i<a.length; i++) a[i] *= f;
	}
}
