package de.lanvevan.simQueries.select;

import de.lanvevan.indexing.data.volume.DataVolume;

/**
 * This interface defines the method that must be implemented to generate a <code>RegionOfInterest</code>
 * instance as the <i>cut</i> from a given <code>DataVolume</code>.
 * 
 */
public interface VolumeCutter {

	/**
	 * Generates the <code>RegionOfInterest</code> from the given <code>DataVolume</code>
	 * according to the implementation of this <code>VolumeCutter</code>.
	 */
	public RegionOfInterest getVolumeCut(DataVolume volume);
}
