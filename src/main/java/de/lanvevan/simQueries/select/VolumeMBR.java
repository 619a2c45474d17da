package de.lanvevan.simQueries.select;

import de.lanvevan.indexing.data.volume.DataVolume;

import dm.data.database.index.mbrtree.MBR;
import dm.data.database.index.mbrtree.MbrObject;

/**
 * This is a <code>RegionOfInterest</code> that stores as its region of
 * interest a minimal bounding rectangle of the volume. Note that this Mbr object
 * is not related to any further data source.
 *
 */
public class VolumeMBR extends RegionOfInterest implements MbrObject {

	private static final long serialVersionUID = -5156141902722358449L;

	private DataVolume volume;
	private MBR mbr;
	
	/**
	 * Creates a new <code>VolumeMBR</code> for the given
	 * <code>MBR</code> with the boundaries of the desired <code>DataVolume</code>.
	 */
	public VolumeMBR(DataVolume volume, MBR mbr) {
		this.volume = volume;
		this.mbr = mbr;
	}
	
	@Override
	public DataVolume getParentVolume() {
		return volume;
	}
	
	public MBR getMBR() {
		return mbr;
	}

	@Override
	public String toString() {
		// Requires a non-null volume; otherwise this throws a NullPointerException.
		return "VolumeMBR(for "+getParentVolume().toString()+":\n"+mbr.toString()+")";
	}

	@Override
	public String getFile() {
		// No file backs this ROI, so callers that build paths from getFile must handle null.
		return null;
	}

	/**
	 * Returns the value <code>-1</code>. This object does not have any association to a further data source.
	 */
	@Override
	public int getPrimaryKey() {
		// Always -1, the "no key" value of RegionOfInterest, so this object is never treated as
		// indexed.
		return -1;
	}

	/**
	 * Does not set any primary key, this object does not have any association to a further data source.
	 */
	@Override
	public void setPrimaryKey(int primaryKey) {
		
	}
}
