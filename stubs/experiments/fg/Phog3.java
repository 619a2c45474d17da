/*
 * Stand-in written for this project: the outside feature-generation code is served by no registry.
 * It holds only the members that this project calls.
 */
package experiments.fg;

import java.awt.image.BufferedImage;

/**
 * A pyramid histogram of oriented gradients (PHOG) with the gradients split into bands of magnitude.
 */
public class Phog3 {

	private double[] quantiles = {0, 1};

	/**
	 * Sets the bounds of the magnitude bands as ascending fractions of the image's largest
	 * gradient magnitude, from 0 to 1; n+1 bounds give n bands.
	 */
	public void setQuantiles(double[] quantiles) {
		this.quantiles = quantiles;
	}

	/**
	 * Computes the PHOG of the given image for the pyramid levels <code>firstLevel</code> to
	 * <code>lastLevel</code>. Level l splits the image into 2^l x 2^l cells; each cell gets, for
	 * each magnitude band, a histogram of the gradient orientations in [0, pi) of
	 * <code>bins</code> bins, weighted by the magnitudes. The whole vector sums to 1, unless
	 * the image has no gradient.
	 */
	public double[] makePhog(int firstLevel, int lastLevel, int bins, BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		double[][] grey = new double[h][w];
		for (int y=0; y<h; y++) {
			for (int x=0; x<w; x++) {
				int rgb = image.getRGB(x, y);
				grey[y][x] = ((rgb>>16 & 0xFF) + (rgb>>8 & 0xFF) + (rgb & 0xFF)) / 3.0;
			}
		}
		double[][] magnitude = new double[h][w];
		int[][] orientation = new int[h][w];
		double maxMagnitude = 0;
		for (int y=0; y<h; y++) {
			for (int x=0; x<w; x++) {
				double gx = grey[y][Math.min(x+1, w-1)] - grey[y][Math.max(x-1, 0)];
				double gy = grey[Math.min(y+1, h-1)][x] - grey[Math.max(y-1, 0)][x];
				magnitude[y][x] = Math.sqrt(gx*gx + gy*gy);
				double angle = Math.atan2(gy, gx);
				if (angle < 0) angle += Math.PI;
				orientation[y][x] = Math.min((int)(angle / Math.PI * bins), bins-1);
				maxMagnitude = Math.max(maxMagnitude, magnitude[y][x]);
			}
		}
		int bands = quantiles.length - 1;
		int length = 0;
		for (int l=firstLevel; l<=lastLevel; l++) length += (1<<l) * (1<<l) * bands * bins;
		double[] phog = new double[length];
		double sum = 0;
		int levelStart = 0;
		for (int l=firstLevel; l<=lastLevel; l++) {
			int cells = 1<<l;
			for (int y=0; y<h; y++) {
				for (int x=0; x<w; x++) {
					int band = 0;
					while (band < bands-1 && magnitude[y][x] >= quantiles[band+1] * maxMagnitude) band++;
					int cell = (y * cells / h) * cells + x * cells / w;
					phog[levelStart + (cell * bands + band) * bins + orientation[y][x]] += magnitude[y][x];
					sum += magnitude[y][x];
				}
			}
			levelStart += cells * cells * bands * bins;
		}
		if (sum > 0) {
			for (int i=0; i<phog.length; i++) phog[i] /= sum;
		}
		return phog;
	}
}
