package de.lanvevan.simQueries.select;

import de.lanvevan.engines.ImageQueryEngine;
import de.lanvevan.indexing.data.volume.DataVolume;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.indexing.data.volume.NoSuchVolumeException;
import de.lanvevan.indexing.sql.DBRetriever;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class represents a mask for a 3d volume that selects the voxels of its
 * parent volume. For real world coordinates out of the mask volume boundaries, the
 * mask always is regarded to be <code>0</code>, i.e. not selected.
 * The <code>VolumeMask</code> provides a method to traverse the selected voxels.
 *
 */
public class VolumeMask extends RegionOfInterest {

	private DataVolume volume;
	private IMGVolume mask;
	
	public static final char MASK_OFFSET_TYPE = 1;

	/**
	 * Traverses the voxels of the parent volume that are selected by the mask, i.e. whose
	 * mask value is larger than <code>skip</code>, pixel by pixel and slice by slice.
	 * The <code>next()</code> method always returns the voxel value of the parent volume.
	 */
	public class VoxelIterator implements Iterator<Short> {

		private int sliceNr = 0;
		private int pixelNr = 0;
		private int[] dim;
		private short[] pixels;
		private int[] offset;
		/**
		 * Mask values less than or equal to skip count as unselected; with the default 0, only
		 * positive values are selected.
		 */
		private short skip = 0;
		
		public VoxelIterator() throws NoSuchElementException, IOException {
			pixels = mask.getPixels(0);
			// The mask origin, converted into voxel coordinates of the parent volume. This
			// requires the parent to be an IMGVolume.
			offset = ((IMGVolume)volume).getVoxelCoordinates4RelativePoint(mask.getOffset());
			dim = mask.getDimension();
			// Positions the iterator on the first selected voxel, so hasNext is correct before the
			// first next().
			findNextSelectedVoxel();
		}

		public VoxelIterator(short skip) throws NoSuchElementException, IOException {
			pixels = mask.getPixels(0);
			this.skip = skip;
			offset = ((IMGVolume)volume).getVoxelCoordinates4RelativePoint(mask.getOffset());
			dim = mask.getDimension();
			findNextSelectedVoxel();
		}
		
		public boolean hasNext() {
			// pixelNr reaches pixels.length only on the last slice; on earlier slices it wraps to
			// 0.
			if(pixelNr < pixels.length) return true;
			else return false;
		}

		/** Goes on linearly over all pixels in a slice, until the end of the slice is reached, then it 
		 * continues with pixel 0 in the next slice. At the end of the stack, the current pixel is returned.
		 */
		public Short next() throws NoSuchElementException {

			short voxel = pixels[pixelNr];
			assert(voxel > skip);
			// Pixels are row-major with row width dim[0], e.g. dim[0]=256 and pixelNr=513 give
			// x=1, y=2 within the mask.
			int[] coords = {offset[0]+pixelNr%dim[0], offset[1]+(pixelNr/dim[0]), offset[2]+sliceNr};
			// The value returned is the parent volume's voxel, not the mask value.
			voxel = volume.getVoxel(coords);
			pixelNr++;
			if(pixelNr == pixels.length) {
				// On the last slice pixelNr stays at the end, so hasNext turns false; searching
				// further would index past the array.
				if(sliceNr >= dim[2]-1) return voxel;
				pixelNr = 0;
				sliceNr++;
				try {
					pixels = mask.getPixels(sliceNr);
				} catch (IOException e) {
					e.printStackTrace();
					throw new NoSuchElementException("IOException when reading the pixels of next slice "+sliceNr+" of mask:\n\t"+mask.toString()+" \n\tError Message: "+e.getMessage());
				}
			}
			findNextSelectedVoxel();
			return voxel;
		}

		private void findNextSelectedVoxel() {
			while(pixels[pixelNr]<=skip) {
				pixelNr++;
				// Slices with no selected voxel are skipped entirely; on the last slice the loop
				// stops at the array end.
				if(pixelNr == pixels.length && sliceNr < dim[2]-1) {
					pixelNr = 0;
					sliceNr++;
					try {
						pixels = mask.getPixels(sliceNr);
					} catch (IOException e) {
						e.printStackTrace();
						throw new NoSuchElementException("IOException when reading the pixels of next slice "+sliceNr+" of mask:\n\t"+mask.toString()+" \n\tError Message: "+e.getMessage());
					}
				} else if(pixelNr == pixels.length) break;
			}
		}

		/**
		 * Does not allow to remove voxels from the <code>DataVolume</code> under test.
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Fills the given array of integers with the absolute coordinates in a 3D space related to the volume 
		 * belonging to the volume mask of the voxel that the next call of <code>next()</code> will return.
		 * @param coordinate 	an array of integers for coordinates in a 3D array (<code>coordinate.length==3</code>);
		 * otherwise an <code>IllegalArgumentException</code> is thrown.
		 */
		public void getNextVoxelCoordinate(int[] coordinate) {
			
			if(coordinate.length != 3)
				throw new IllegalArgumentException("voxel coordinates must be in 3D");
			// Uses the same mapping as next(), and is meaningful only while hasNext is true.
			coordinate[0] = offset[0] + pixelNr % dim[0];
			coordinate[1] = offset[1] + pixelNr / dim[0];
			coordinate[2] = offset[2] + sliceNr;
		}
	}
	
	/**
	 * Creates a new <code>VolumeMask</code> from the mask stored under <code>maskFileName</code>;
	 * the masked <code>DataVolume</code> is loaded from the index.
	 */
	public VolumeMask(DBRetriever dbr, String maskFileName) throws SQLException, IOException, NoSuchVolumeException  {
		mask = new IMGVolume(maskFileName);
		// The parent volume is looked up by the mask's series and study ids; a negative key means
		// it is not in the index.
		int vKey = dbr.getVolumeKey(mask.getSeriesID(), mask.getStudyID());
		if(vKey < 0)
			throw new NoSuchVolumeException(mask.getSeriesID()+","+mask.getStudyID());
		volume = dbr.loadVolume(vKey);
		// Links the mask to its parent; the parent must be an IMGVolume or the cast fails.
		mask.setMaskedVolume((IMGVolume)volume);
	}
	
	/**
	 * Creates a new <code>VolumeMask</code> for the given mask;
	 * the masked <code>DataVolume</code> is loaded from the index.
	 */
	public VolumeMask(DBRetriever dbr, IMGVolume mask) throws SQLException, IOException, NoSuchVolumeException  {
		this.mask = mask;
		int vKey = dbr.getVolumeKey(this.mask.getSeriesID(), this.mask.getStudyID());
		if(vKey < 0)
			throw new NoSuchVolumeException(this.mask.getSeriesID()+","+this.mask.getStudyID());
		volume = dbr.loadVolume(vKey);
		this.mask.setMaskedVolume((IMGVolume)volume);
	}
	
	/** Creates a new <code>VolumeMask</code> for a given pair of 
	 * <code>DataVolume</code> and <code>IMGVolume</code>.
	 */
	public VolumeMask(DataVolume volume, IMGVolume mask) {
		this.volume = volume;
		this.mask = mask;
		this.mask.setMaskedVolume((IMGVolume)this.volume);
	}
	
	/**
	 * Creates a new <code>VolumeMask</code> from an <code>IMGVolume</code> stored under 
	 * the given <code>maskFileName</code> and stores it with respect to the 
	 * given <code>DataVolume</code>.
	 */
	public VolumeMask(DataVolume vol, String maskFileName) throws IOException {
		volume = vol;
		mask = new IMGVolume(maskFileName);
		mask.setMaskedVolume((IMGVolume)volume);
	}

	public DataVolume getParentVolume() {
		return volume;
	}
	
	public IMGVolume getMask() {
		return mask;
	}
	
	/**
	 * Returns a <code>VoxelIterator</code> to traverse all
	 * selected voxels starting in the first slice of the mask.
	 * @see VoxelIterator
	 */
	public VoxelIterator traverseSelection() throws NoSuchElementException, IOException {
		return new VoxelIterator();
	}
	
	/**
	 * Returns the mask's file name relative to the current 
	 * <code>ImageQueryEngine.getDataDirectory()</code>
	 */
	public String getFile() {

		String str = mask.getFilename();
		str = str.replaceAll("\\\\", "/");
		String offset = ImageQueryEngine.getDataDirectory();
		offset = offset.replaceAll("\\\\", "/");
		// Case one: the mask name starts with the data directory. Case two, below: it starts with
		// working directory plus data directory. Otherwise the '/'-normalized name is returned.
		if(str.startsWith(offset)) return str.substring(offset.length());
		String path = System.getProperty("user.dir");
		path = path.replaceAll("\\\\", "/");
		if(path.charAt(path.length()-1) != '/') path += '/';
		offset = path+offset;
		if(str.startsWith(offset)) return str.substring(offset.length());
		else return str;
	}
	
	public int getPrimaryKey() {
		try {
			// The mask stores its key as a string; an unset or non-numeric key maps to -1, the "no
			// key" value.
			return Integer.parseInt(mask.getPrimaryKey());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void setPrimaryKey(int primaryKey) {
		// Stored as a decimal string, which getPrimaryKey parses back.
		mask.setPrimaryKey(primaryKey+"");
	}
	
	public String getOrgan() {
		return mask.getOrgan();
	}

	public String getSegmentType() {
		return mask.getSegmentType();
	}
	
	/**
	 * Two <code>VolumeMask</code>s are equal, iff they identify the same mask.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof VolumeMask) {
			VolumeMask vm = (VolumeMask)obj;
			// Equality depends only on the mask; two objects with different parent volumes but the
			// same mask are equal.
			return vm.mask.equals(mask);
		} else return false;
	}

	/**
	 * Consistent with {@link #equals(Object)}: equal masks give the same hash code.
	 */
	public int hashCode() {
		return mask.hashCode();
	}

	public String toString() {
		return "VolumeMask(for "+volume.toString()+":" +
			"\n          Mask "+mask.toString()+"\n)";
	}
	
	/**
	 * Returns <tt>TRUE</tt> if the voxel containing <code>real_world_coordinates</code> is 
	 * selected by this mask. Note, that voxel(s) outside the boundaries of a volume are 
	 * considered to be unselected.
	 */
	public boolean isSelected(double[] real_world_coordinates) {
		try {
			double[] rwcMinusOffset = new double[3];
			for (int i = 0; i < rwcMinusOffset.length; i++) 
				rwcMinusOffset[i]=real_world_coordinates[i]-volume.getOffset()[i];
			int[] within_mask_coordinates = mask.getVoxelCoordinates(rwcMinusOffset);
			// Any nonzero mask value, negative included, counts as selected here, while
			// VoxelIterator with its default skip selects only positive values.
			if (mask.getVoxel(within_mask_coordinates)==0) // means this voxel is not selected
				return false;
			else 
				return true;
		} catch (NoSuchElementException e) {
			return false; // when accessing voxels out of the mask boundaries considered as not selected by the mask
		}
	}
	
	public double[] getRealWorldCoordinates(int[] voxel_coordinates) {
		return ((IMGVolume)volume).getRealWorldCoordinates(voxel_coordinates);
	}
}
