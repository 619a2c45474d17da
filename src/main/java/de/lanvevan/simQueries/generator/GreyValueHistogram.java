package de.lanvevan.simQueries.generator;

import de.lanvevan.simQueries.select.VolumeMask;

import ir.descriptors.lmu.Histogram;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Represents a grey value histogram of a given number of bins.
 * 
 */
public class GreyValueHistogram {

	private int bins;
	/**
	 * The default range fits 8-bit grey values.
	 */
	private double max = 256;
	
	private Histogram h;
	
	/**
	 * Creates a new grey-value histogram for the given number of bins.
	 * The histogram computed thus will contain values in [0,256] for
	 * as much bins as requested.
	 * To use "the global default" for medical images, use 100 bins.
	 * 
	 * @param bins
	 */
	public GreyValueHistogram(int bins) {
		this.bins = bins;
		this.h = new Histogram(max, bins);
	}
	
	public GreyValueHistogram(int bins, double max) {
		this.bins = bins;
		this.max = max;
		this.h = new Histogram(max, bins);
	}
	
	/**
	 * Computes a <b>normalized</b> histogram over the given short[] image
	 * and returns it in double format.
	 * 
	 * @param img
	 * @return
	 */
	public double[] getDoubleHistogram(short[] img) {
		// h is reused, so each call clears it first.
		h.clear();
		for (int i=0; i<img.length; i++) {
			h.add(img[i], 1);
		}
		double[] hist = h.getData();
		// Dividing by the pixel count makes the bins sum to 1 when every value falls in a bin. An
		// empty image gives NaN bins.
		normalize(hist, img.length);
		return hist;
	}
	
	
	/**
	 * Creates a grey-value based histogram over the voxels
	 * selected by the given mask.
	 * The histogram bins and range are taken from the owning Histogram
	 * instance.
	 * The histogram is normalized on return, if any voxels were selected.
	 * 
	 * @param v
	 * @return the computed histogram, or an array of zeros of length 'bins', if no voxels there
	 * @throws NoSuchElementException
	 * @throws IOException 
	 */
	public double[] getDoubleHistogram(VolumeMask v) throws NoSuchElementException, IOException {
		h.clear();
		Iterator<Short> st = v.traverseSelection();
		long voxels = 0;
		
		while (st.hasNext()) {
			h.add(st.next(), 1);
			voxels++;
		}
		
		double[] hist = h.getData();
		// Skipped when no voxels are selected, to avoid 0/0.
		if (voxels > 0)
			normalize(hist, voxels);
		return hist;
	}
	
	/**
	 * Computes a <b>normalized</b> histogram over the given byte[] image
	 * and returns it in double format.
	 * 
	 * @param img
	 * @return
	 */
	public double[] getDoubleHistogram(byte[] img) {
		h.clear();
		for (int i=0; i<img.length; i++) {
			// The mask reads bytes as 0..255 instead of -128..127.
			h.add((img[i]&0xFF), 1);
		}
		double[] hist = h.getData();
		normalize(hist, img.length);
		return hist;
	}
	
	public int getBins() {
		return bins;
	}

	public void setBins(int bins) {
		this.bins = bins;
		// A new Histogram drops all counts.
		this.h = new Histogram(max, bins);
	}

	public double getMax() {
		return max;
	}

	/**
	 * Sets the maximum and creates a new Histogram.
	 * Usually, the call to this methods is highly inefficient
	 * (since we clear all the values), so be careful when you
	 * do this.
	 * 
	 * @param max
	 */
	public void setMax(double max) {
		this.max = max;
		// Same here, since every existing count is dropped.
		this.h = new Histogram(max, bins);
	}

	private void normalize(double[] hist, long divideBy) {
		for (int i=0; i<hist.length; i++) {
			hist[i] /= divideBy;
		}
	}
	
}
