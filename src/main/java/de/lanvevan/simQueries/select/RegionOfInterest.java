package de.lanvevan.simQueries.select;

import de.lanvevan.indexing.data.volume.DataVolume;

/**
 * This class represents an abstract region of interest for
 * a query.
 */
public abstract class RegionOfInterest {

	/**
	 * Returns the parent's volume from which this region of interest has
	 * been cut. By default, this method returns <code>null</code>.
	 */
	public DataVolume getParentVolume() {
		// Subclasses tied to a volume override this; callers that take the parent of an arbitrary
		// ROI must allow for null.
		return null;
	}
	
	/**
	 * Returns the ROI's file name, if there is one.
	 */
	public abstract String getFile();
	
	/**
	 * Returns the primary key of this region of interest, if it has been set.
	 * If no primary key has been set, -1 is returned.
	 */
	public abstract int getPrimaryKey();
	
	/**
	 * Sets the primary key of this region of interest. Afterwards, the method
	 * <code>getPrimaryKey()</code> should return the given value and an external agent
	 * may assume that this primary key is valid, i.e. that there is an associated ROI
	 * entry in the database index of the current program session.
	 */
	public abstract void setPrimaryKey(int primaryKey);

	/**
	 * Returns the <code>String</code> representation of this ROI.
	 */
	public abstract String toString();
}
