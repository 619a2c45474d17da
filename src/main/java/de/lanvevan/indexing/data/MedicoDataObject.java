package de.lanvevan.indexing.data;

/**
 * The feature representation of a volume or of a region of interest, with the keys that
 * tie it to the index.
 *
 */
public abstract class MedicoDataObject {

	private String primaryKey = null;
	/**
	 * -1 means the object belongs to no volume of the index.
	 */
	private int volumeID = -1;
	/**
	 * -1 means the object belongs to no region of interest.
	 */
	protected int roiID = -1;

	/**
	 * Returns the key of this object, or <code>null</code> if none has been set.
	 */
	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * Returns the key of the volume this object belongs to, or -1.
	 */
	public int getVolumeID() {
		return volumeID;
	}

	public void setVolumeID(int volumeID) {
		this.volumeID = volumeID;
	}

	/**
	 * Returns the key of the region of interest this object belongs to, or -1.
	 */
	public int getROIID() {
		return roiID;
	}
}
