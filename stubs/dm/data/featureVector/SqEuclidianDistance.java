/*
 * Stand-in written for this project: the outside data-mining library is served by no registry.
 * It holds only the member that this project calls.
 */
package dm.data.featureVector;

/**
 * The squared Euclidean distance of two value vectors.
 */
public class SqEuclidianDistance {

	/**
	 * Returns the sum of the squared differences of the values of <code>a</code> and <code>b</code>.
	 */
	public double distance(double[] a, double[] b) {
		double sum = 0;
		for (int i=0; i<a.length; i++) {
			double d = a[i] - b[i];
			sum += d * d;
		}
		return sum;
	}
}
