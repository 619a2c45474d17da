package de.lanvevan.indexing.data.volume;

import java.awt.Image;

/**
 * A 3-D image volume: a stack of slices with its geometry in real-world coordinates.
 *
 */
public interface DataVolume {

	/**
	 * Returns the slice of number <code>sliceNr</code> (counted from 0) as grey image.
	 */
	public Image getSlice(int sliceNr);

	/**
	 * Returns the number of voxels along x, y and z (the number of slices).
	 */
	public int[] getDimension();

	/**
	 * Returns the real-world size of a voxel along x, y and z.
	 */
	public double[] getSpacing();

	/**
	 * Returns the real-world position of the volume's origin.
	 */
	public double[] getOffset();

	/**
	 * Returns the value of the voxel at the given voxel coordinates.
	 * @throws java.util.NoSuchElementException if the voxel lies outside the volume
	 */
	public short getVoxel(int[] voxelCoordinates);

	/**
	 * Returns the smallest and the largest voxel value as <code>{min, max}</code>.
	 */
	public double[] getIntensityRange();

	/**
	 * Returns the primary key of this volume, or <code>null</code> if none has been set.
	 */
	public String getPrimaryKey();

	/**
	 * Returns the key of this volume in the index, or <code>-1</code> for a volume not in the index.
	 */
	public int getVolumeID();

	/**
	 * Returns the name of the file this volume was read from.
	 */
	public String getFilename();

	/**
	 * Returns <code>true</code>, if the given volume is the same volume as this one.
	 */
	public boolean equal(DataVolume volume);

	/**
	 * Returns the <code>String</code> representation of this volume.
	 */
	public String toString();
}
