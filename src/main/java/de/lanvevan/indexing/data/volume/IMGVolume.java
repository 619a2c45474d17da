package de.lanvevan.indexing.data.volume;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * A volume read from a volume file: a 16-bit TIFF stack. The voxel spacing is the image's
 * calibration; the offset (<code>offset=x,y,z</code>) and the ids are <code>key=value</code>
 * lines of the image's "Info" property. The offset of a mask is relative to the origin of
 * the volume it masks.
 *
 */
public class IMGVolume implements DataVolume {

	private String filename;
	private ImageStack stack;
	private int[] dimension;
	private double[] spacing;
	private double[] offset = {0, 0, 0};
	private double[] intensityRange = {Double.MAX_VALUE, -Double.MAX_VALUE};
	private Properties info = new Properties();
	private String primaryKey = null;
	private IMGVolume maskedVolume = null;

	/**
	 * Reads the volume from the given volume file.
	 * @throws IOException if the file cannot be read as an image
	 */
	public IMGVolume(String filename) throws IOException {
		ImagePlus imp = IJ.openImage(filename);
		if (imp == null) throw new IOException("Cannot read volume file "+filename);
		this.filename = filename;
		stack = imp.getStack();
		dimension = new int[]{imp.getWidth(), imp.getHeight(), imp.getStackSize()};
		Calibration cal = imp.getCalibration();
		spacing = new double[]{cal.pixelWidth, cal.pixelHeight, cal.pixelDepth};
		if (imp.getInfoProperty() != null) info.load(new StringReader(imp.getInfoProperty()));
		if (info.getProperty("offset") != null) {
			String[] parts = info.getProperty("offset").split(",");
			for (int i=0; i<offset.length; i++) offset[i] = Double.parseDouble(parts[i].trim());
		}
		for (int i=0; i<dimension[2]; i++) {
			for (short s : getPixels(i)) {
				intensityRange[0] = Math.min(intensityRange[0], s & 0xFFFF);
				intensityRange[1] = Math.max(intensityRange[1], s & 0xFFFF);
			}
		}
	}

	/**
	 * Returns the voxel values of the slice of number <code>slice</code> (counted from 0), row by row.
	 */
	public short[] getPixels(int slice) throws IOException {
		return (short[])stack.getPixels(slice+1);
	}

	/**
	 * Returns the number of slices.
	 */
	public int getSize() {
		return dimension[2];
	}

	/**
	 * Returns the slice scaled over the intensity range of the volume as 8-bit grey image.
	 */
	public Image getSlice(int sliceNr) {
		ImageProcessor ip = stack.getProcessor(sliceNr+1);
		ip.setMinAndMax(intensityRange[0], intensityRange[1]);
		return ip.createImage();
	}

	public int[] getDimension() {
		return dimension;
	}

	public double[] getSpacing() {
		return spacing;
	}

	public double[] getOffset() {
		return offset;
	}

	public short getVoxel(int[] voxelCoordinates) {
		for (int i=0; i<dimension.length; i++) {
			if (voxelCoordinates[i] < 0 || voxelCoordinates[i] >= dimension[i])
				throw new NoSuchElementException("Voxel "+Arrays.toString(voxelCoordinates)+" lies outside of "+this);
		}
		return ((short[])stack.getPixels(voxelCoordinates[2]+1))[voxelCoordinates[1]*dimension[0]+voxelCoordinates[0]];
	}

	/**
	 * Returns the coordinates of the voxel that holds the given real-world point.
	 */
	public int[] getVoxelCoordinates(double[] realWorldCoordinates) {
		int[] voxel = new int[3];
		for (int i=0; i<voxel.length; i++)
			voxel[i] = (int)Math.floor((realWorldCoordinates[i]-offset[i])/spacing[i]);
		return voxel;
	}

	/**
	 * Returns the coordinates of the voxel that holds the given point relative to the volume's origin.
	 */
	public int[] getVoxelCoordinates4RelativePoint(double[] relativeCoordinates) {
		int[] voxel = new int[3];
		for (int i=0; i<voxel.length; i++)
			voxel[i] = (int)Math.floor(relativeCoordinates[i]/spacing[i]);
		return voxel;
	}

	/**
	 * Returns the real-world position of the corner of the given voxel.
	 */
	public double[] getRealWorldCoordinates(int[] voxelCoordinates) {
		double[] point = new double[3];
		for (int i=0; i<point.length; i++)
			point[i] = offset[i]+voxelCoordinates[i]*spacing[i];
		return point;
	}

	public double[] getIntensityRange() {
		return intensityRange;
	}

	public String getSeriesID() {
		return info.getProperty("seriesID");
	}

	public String getStudyID() {
		return info.getProperty("studyID");
	}

	public String getPatientID() {
		return info.getProperty("patientID");
	}

	public String getAccesionNumber() {
		return info.getProperty("accessionNumber");
	}

	/**
	 * Returns the organ that this mask selects, or <code>null</code> for a volume that is no mask.
	 */
	public String getOrgan() {
		return info.getProperty("organ");
	}

	/**
	 * Returns the type of segment that this mask selects, or <code>null</code> if none is given.
	 */
	public String getSegmentType() {
		return info.getProperty("segmentType");
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * Sets the primary key; a numeric key is the volume's key in the index.
	 */
	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public int getVolumeID() {
		try {
			return Integer.parseInt(primaryKey);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Makes this volume the mask of the given volume.
	 */
	public void setMaskedVolume(IMGVolume maskedVolume) {
		this.maskedVolume = maskedVolume;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Two <code>IMGVolume</code>s are equal, iff they are read from the same file.
	 */
	public boolean equals(Object obj) {
		return obj instanceof IMGVolume && new File(((IMGVolume)obj).filename).getAbsolutePath().equals(new File(filename).getAbsolutePath());
	}

	public int hashCode() {
		return new File(filename).getAbsolutePath().hashCode();
	}

	public boolean equal(DataVolume volume) {
		return equals(volume);
	}

	public String toString() {
		return "IMGVolume("+filename+", "+Arrays.toString(dimension)
			+(maskedVolume==null?"":", mask of "+maskedVolume.getFilename())+")";
	}
}
