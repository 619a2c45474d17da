/*
 * Turns query contexts and image volumes into feature objects: whole images become per-slice
 * thumbnails, volume masks become one grey-value histogram, and selected slices become PHOG
 * vectors. generateFeature parses a feature name such as "phogs0_1_8_2" into the parameter fields,
 * and generateSliceFeature then reads those fields for each slice, so the parse or explicit
 * assignment must come before the per-slice calls. The histogram helper, the PHOG extractor and
 * the parameter fields persist between calls, and each call overwrites them.
 */
package de.lanvevan.simQueries.generator;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.data.volume.DataVolume;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.simQueries.FeatureGenerator;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.select.SelectedSlice;
import de.lanvevan.simQueries.select.VolumeMask;

import experiments.fg.Phog3;

import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import ir.utils.ArrayUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Encodes the database information according to the given method.
 * 
 */
public class BasicFeatureGenerator implements FeatureGenerator {

	// FeatureGenerator options
	public static final int THUMBNAILS = 0;
	public static final int PHOGS = 1;
	public static final int HISTOGRAMS = 2;
	public static final int POLARHARMONIC = 3;
	public static final int VISWORDS = 4;
	
	/**
	 * Meaning depends on the feature type: width and height for thumbnails, the three PHOG
	 * arguments for phogs, the bin count for histograms; quantileCount -1 stands for
	 * DEFAULT_PHOG_QUANTILES.
	 */
	private int firstParam = 0,
		secondParam = 0,
		thirdParam = 0,
		quantileCount = -1;
	
	/**
	 * Replaced whenever the bin count or upper intensity bound needed differs from the current
	 * one, so it is rebuilt only when parameters change.
	 */
	private GreyValueHistogram gvh = new GreyValueHistogram(32);
	private Phog3 phog = new Phog3();
	
	/**
	 * Set only by the singular "histogram" prefix; it makes generateFeature average the per-slice
	 * histograms into one vector.
	 */
	private boolean merge = false;
	
	/**
	 * The number of grey value bins used for histograms.
	 */
	public static final int GLOBAL_GREY_VALUE_BINS = 100;
	/**
	 * Default number of quantiles for Phogs.
	 */
	public static final int DEFAULT_PHOG_QUANTILES = 2;
	
	@Override
	public MedicoDataObject generateFeatures(QueryContext qc) throws IOException {
		// Replaces any earlier list, so after the call it names exactly the one feature that was
		// generated.
		qc.relevantFeatures = new ArrayList<String>();
		DataVolume imgV = qc.queryImage;
		
		if (qc.regionOfInterest == null) {			//Images
			qc.relevantFeatures.add("thumbnails32_32");
			// queryImage must be an IMGVolume here, otherwise the cast throws ClassCastException.
			return generateFeature((IMGVolume)imgV, "thumbnails32_32");
		} else if (qc.regionOfInterest instanceof VolumeMask) {	//Complete ROI
			//TODO read precomputed histograms (probably also Poly-Histograms. If only a primary key is provided, it could be a mixture of these...
			qc.relevantFeatures.add("histogram100");
			// Example: a volume whose intensity range ends at 4095 forces a new 100-bin histogram
			// over 0..4095 instead of the current 32-bin one over 0..256.
			if (gvh.getBins() != GLOBAL_GREY_VALUE_BINS || gvh.getMax() != imgV.getIntensityRange()[1]) {
				gvh = new GreyValueHistogram(GLOBAL_GREY_VALUE_BINS, imgV.getIntensityRange()[1]);
			}
			// The primary key has the form "volumeKey,roiKey".
			return new MedicoFeatureVector(
					imgV.getPrimaryKey()+","+qc.regionOfInterest.getPrimaryKey(),
					gvh.getDoubleHistogram((VolumeMask)qc.regionOfInterest),
					qc.queryImage.getVolumeID(), qc.regionOfInterest.getPrimaryKey());
		} else if (qc.regionOfInterest instanceof SelectedSlice) {		//Slice
			MedicoDataObject mdo;
			qc.relevantFeatures.add("phogs0_1_8_2");
			SelectedSlice ss = (SelectedSlice)qc.regionOfInterest;
			// A region spans several slices: the first image comes from getImage, the rest from
			// getNextImage, each wrapped as one instance.
			if (ss.isRegion()) {
				MedicoMultiInstanceObject mio = new MedicoMultiInstanceObject(qc.queryImage.getVolumeID(),qc.regionOfInterest.getPrimaryKey());
				mio.setPrimaryKey(imgV.getPrimaryKey() +","+qc.regionOfInterest.getPrimaryKey());
				
				// Matches the name "phogs0_1_8_2"; quantileCount is reset to -1 because an earlier
				// call may have left another count, and -1 becomes 2 later.
				firstParam = 0; secondParam = 1; thirdParam = 8; quantileCount = -1;
				mdo = generateSliceFeature(null, ss.getImage(), PHOGS);
				mdo.setPrimaryKey(imgV.getPrimaryKey() + "-S" + ss.getSliceNr());
				((MedicoFeatureVector)mdo).setRoiID(qc.regionOfInterest.getPrimaryKey());
				mdo.setVolumeID(qc.queryImage.getVolumeID());
				mio.add(mdo);
				
				// Ends only when getNextImage throws NoSuchElementException; each instance is
				// keyed with getSliceNr() read after its image was fetched.
				while (true) {
					try {
						mdo = generateSliceFeature(null, ss.getNextImage(), PHOGS);
					} catch (NoSuchElementException e) {
						break;
					}
					mdo.setPrimaryKey(imgV.getPrimaryKey() + "-S" + ss.getSliceNr());
					((MedicoFeatureVector)mdo).setRoiID(qc.regionOfInterest.getPrimaryKey());
					mdo.setVolumeID(qc.queryImage.getVolumeID());
					mio.add(mdo);
				}
				
				return mio;
			} else {
				// Same fixed PHOG parameters as the region case, but the result is a single
				// vector.
				firstParam = 0; secondParam = 1; thirdParam = 8; quantileCount = -1;
				mdo = generateSliceFeature(null, ss.getImage(), PHOGS);	//TODO merge these into the ROI generator
				mdo.setPrimaryKey(imgV.getPrimaryKey() + "-S" + ss.getSliceNr());
				((MedicoFeatureVector)mdo).setRoiID(qc.regionOfInterest.getPrimaryKey());
				mdo.setVolumeID(qc.queryImage.getVolumeID());
				return mdo;
			}
		} else {
			throw new UnsupportedOperationException();
		}
	}
	
	@Override
	public MedicoDataObject[] generateFeatures(IMGVolume imgVol, String[] loadForTheseFeatures) throws IOException {
		// One entry per requested name, in the same order; each entry is a multi-instance object,
		// or a single averaged vector for a "histogram" name.
		MedicoDataObject[] objects = new MedicoDataObject[loadForTheseFeatures.length];
		for (int i=0; i<loadForTheseFeatures.length; i++) {
			objects[i] = generateFeature(imgVol, loadForTheseFeatures[i]);
		}
		return objects;
	}
	
	private MedicoDataObject generateFeature(IMGVolume imgV, String feature) throws IOException {
		MedicoDataObject mo;
		int genFeatType;
		merge = false;
		String feat = feature;
		
		// "histograms" must be tested first because "histogram" is its prefix; "histograms64"
		// gives 64-bin per-slice histograms, "histogram100" gives 100 bins merged into one vector.
		if (feat.startsWith("histograms")) {
			firstParam = Integer.parseInt(feat.substring(10));
			genFeatType = HISTOGRAMS;
			if (gvh.getBins() != firstParam || gvh.getMax() != imgV.getIntensityRange()[1]) {
				gvh = new GreyValueHistogram(firstParam, imgV.getIntensityRange()[1]);
			}
		} else if (feat.startsWith("histogram")) {
			firstParam = Integer.parseInt(feat.substring(9));
			genFeatType = HISTOGRAMS;
			if (gvh.getBins() != firstParam || gvh.getMax() != imgV.getIntensityRange()[1]) {
				gvh = new GreyValueHistogram(firstParam, imgV.getIntensityRange()[1]);
			}
			merge = true;
		} else if (feat.startsWith("phogs")) {
			// Trace for "phogs0_1_8_2": underscores at 6, 8 and 10 give 0, 1 and 8, and the text
			// after index 10 gives quantileCount 2; without a fourth part quantileCount stays -1.
			int underscore = feat.indexOf('_', 6);
			firstParam = Integer.parseInt(feat.substring(5, underscore));
			int nextUnderscore = feat.indexOf('_', underscore+1);
			secondParam = Integer.parseInt(feat.substring(underscore+1, nextUnderscore));
			int lastUnderscore = feat.indexOf('_',nextUnderscore+1);
			if (lastUnderscore == -1) lastUnderscore = feat.length();
			thirdParam = Integer.parseInt(feat.substring(nextUnderscore+1,lastUnderscore));
			// an optional fourth part gives the number of quantiles
			if (lastUnderscore + 1 < feat.length()) {
				quantileCount = Integer.parseInt(feat.substring(lastUnderscore+1));
			} else {
				quantileCount = -1;
				feat += "_"+DEFAULT_PHOG_QUANTILES;
			}
			genFeatType = PHOGS;
		} else if (feat.startsWith("thumbnails")) {
			// Accepts "thumbnails32x32" or "thumbnails32_32": the separator at index 12 splits
			// width "32" from height "32".
			int cross = feat.indexOf('x',11);
			if (cross == -1) cross = feat.indexOf('_',11);
			firstParam = Integer.parseInt(feat.substring(10,cross));	// width
			secondParam = Integer.parseInt(feat.substring(cross+1));	//height
			genFeatType = THUMBNAILS;
		} else throw new IllegalArgumentException("Feature type '"+feature+"' unknown");
	
		// One instance per slice keyed "volumeKey-S<i>"; the whole object uses "-1" in the ROI
		// position of the "volume,roi" key.
		MedicoMultiInstanceObject mio = new MedicoMultiInstanceObject();
		for (int i=0; i<imgV.getSize(); i++) {
			mo = generateSliceFeature(imgV.getPixels(i), imgV.getSlice(i), genFeatType);
			mo.setPrimaryKey(imgV.getPrimaryKey() + "-S" + i);
			mo.setVolumeID(imgV.getVolumeID());
			mio.add(mo);
		}
		mio.setPrimaryKey(imgV.getPrimaryKey() + ",-1");
		mio.setVolumeID(imgV.getVolumeID());
		
		//Use averaging of histograms
		if (merge && genFeatType == HISTOGRAMS) {
			// The vector length comes from the first instance; the bins are summed and then scaled
			// by 1/slices, so two slices with 0.2 and 0.4 in a bin give 0.3.
			double[] values = new double[((MedicoFeatureVector)mio.instances().get(0)).getValues().length]; 
				
			for (Iterator<MedicoFeatureVector> iterator = mio.iterator(); iterator.hasNext();) {
				MedicoFeatureVector mfv = iterator.next();
				ArrayUtils.add(values, mfv.values);
			}
			ArrayUtils.mul(values, 1.0/mio.size());
			return new MedicoFeatureVector(imgV.getPrimaryKey() + ",-1", values, imgV.getVolumeID(), -1);
		}
		return mio;
	}

	private MedicoDataObject generateSliceFeature(short[] slicePixels, Image sliceImage, int genFeatType) {
		MedicoDataObject mo;
		switch (genFeatType) {
		// drawImage scales the slice to firstParam x secondParam; the ColorProcessor pixels are
		// packed ARGB ints, so 32x32 yields 1024 values.
		case THUMBNAILS:
			// The image is scaled to firstParam x secondParam.
			BufferedImage miniBi = new BufferedImage(firstParam, secondParam, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2dMini = miniBi.createGraphics(); g2dMini.drawImage(
					sliceImage,
					0,0,firstParam,secondParam,null); g2dMini.dispose();	//drawing
			ImageProcessor ipr = new ColorProcessor(miniBi);

			int[] pixelsT = (int[])ipr.getPixels();
			double[] doubles = new double[pixelsT.length];
			for (int j=0; j<doubles.length; j++) {
				doubles[j] = pixelsT[j];
			}
			
			mo = new MedicoFeatureVector(null, doubles);
			break;
		case PHOGS:
			// PHOGs are computed on the slice at its native size, redrawn into an ARGB image.
			int[] dims = new int[]{sliceImage.getWidth(null), sliceImage.getHeight(null)};
		
			BufferedImage bi = new BufferedImage(dims[0], dims[1], BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bi.createGraphics(); g2d.drawImage(
					sliceImage,
					0,0,null); g2d.dispose();	//drawing
			
			//compute quantiles
			if (quantileCount == -1) quantileCount = DEFAULT_PHOG_QUANTILES;
			// Evenly spaced quantile bounds: for 2 quantiles, step 0.5 gives {0, 0.5, 1.0}; the
			// last bound is set to exactly 1.0. The default then stays in quantileCount.
			double[] quant = new double[quantileCount + 1];
			double step = 1.0 / quantileCount;
			for (int i=0; i<quantileCount; i++) {
				quant[i] = step * i;
			}
			quant[quantileCount] = 1.0;
			phog.setQuantiles(quant);
			
			//compute a PHOG
			double[] vals = phog.makePhog(firstParam, secondParam, thirdParam, bi);
			mo = new MedicoFeatureVector(null, vals);
			break;
		case HISTOGRAMS:
			// Converts to 8-bit grey without scaling; clone gives each vector its own array,
			// separate from the histogram that the next slice reuses.
			ImageProcessor proc = new ColorProcessor(sliceImage);
			ByteProcessor byP = (ByteProcessor)proc.convertToByte(false);
			byte[] byte_pixels = (byte[])byP.getPixels();
			double[] hist = gvh.getDoubleHistogram(byte_pixels).clone();
			mo = new MedicoFeatureVector(null, hist);
			break;
		// POLARHARMONIC and VISWORDS fall through to default, so they throw
		// IllegalArgumentException like any unknown option.
		case POLARHARMONIC:
			//TODO find library with Polar Harmonic Transform
		case VISWORDS:
			//TODO find library with visual bag-of-words / flat histogram approach
		default:
			throw new IllegalArgumentException("Feature option '"+genFeatType+"' unknown");
		}
		return mo;
	}
	
}
