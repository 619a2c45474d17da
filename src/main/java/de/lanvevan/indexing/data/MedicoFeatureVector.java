package de.lanvevan.indexing.data;

/**
 * A single feature vector.
 *
 */
public class MedicoFeatureVector extends MedicoDataObject {

	/**
	 * The feature values.
	 */
	public double[] values;

	/**
	 * Creates a feature vector of the given values under the given key.
	 */
	public MedicoFeatureVector(String key, double[] values) {
		setPrimaryKey(key);
		this.values = values;
	}

	/**
	 * Creates a feature vector of the given values under the given key for the given volume and ROI.
	 */
	public MedicoFeatureVector(String key, double[] values, int volumeID, int roiID) {
		this(key, values);
		setVolumeID(volumeID);
		this.roiID = roiID;
	}

	public double[] getValues() {
		return values;
	}

	public void setRoiID(int roiID) {
		this.roiID = roiID;
	}
}
