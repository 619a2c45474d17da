package de.lanvevan.simQueries.select;

import de.lanvevan.indexing.data.volume.DataVolume;

import java.util.Arrays;

/**
 * Volume cutter for the generation of a <code>SelectedSlice</code>  
 * from a given <code>DataVolume</code>.
 */
public class SliceCutter implements VolumeCutter {
	
	/**
	 * -1 in sliceNumbers[0] selects the height-window path, so passing slice number -1 explicitly
	 * also ends up there.
	 */
	private int[] sliceNumbers = {-1, -1};
	private double[] heightWindow = {Double.NaN, Double.NaN};
	
	/**
	 * Creates a new <code>SliceCutter</code> for the <code>SelectedSlice</code>
	 * that shall be generated explicitely for a given slice number.
	 */
	public SliceCutter(int sliceNr) {
		sliceNumbers[0] = sliceNr;
		sliceNumbers[1] = sliceNr;
	}
	
	/**
	 * Creates a new <code>SliceCutter</code> for the <code>SelectedSlice</code>
	 * that shall be generated explicitely for the given slice numbers.
	 */
	public SliceCutter(int sliceNrFrom, int sliceNrTo) {
		// The order is not checked here; SelectedSlice rejects from > to when the cut is made.
		sliceNumbers[0] = sliceNrFrom;
		sliceNumbers[1] = sliceNrTo;
	}
	
	/**
	 * Creates a new <code>SliceCutter</code> for the <code>SelectedSlice</code>
	 * that shall be generated implicitely for a given height window. For this, the heights of 
	 * the parent volume must be taken into account in connection with the given height window
	 * extrema.
	 */
	public SliceCutter(double[] heightWindow) {
		if(heightWindow.length != 2)
			throw new IllegalArgumentException("height window must be of length 2");
		// The caller's array is kept by reference and reordered in place by the swap below.
		this.heightWindow = heightWindow;
		if(this.heightWindow[0] > this.heightWindow[1]) {
			double tmp = this.heightWindow[0];
			this.heightWindow[0] = this.heightWindow[1];
			this.heightWindow[1] = tmp;
		}
	}
	
	/**
	 * Generates the <code>SelectedSlice</code> from the given <code>DataVolume</code>
	 * for the slice numbers and height window given before.
	 */
	public RegionOfInterest getVolumeCut(DataVolume volume) {
		
		if(sliceNumbers[0] != -1) 
			return new SelectedSlice(volume, sliceNumbers[0], sliceNumbers[1]);
		else {
			int dim = volume.getDimension()[2];
			double spacing = volume.getSpacing()[2];
			double offset = volume.getOffset()[2];
			// The height is mapped to the index of the slice that holds it along axis 2, e.g.
			// offset 0 and spacing 2 give floor((5-0)/2) = 2 for height 5.
			int from = (int)Math.floor((heightWindow[0]-offset)/spacing);
			int to = (int)Math.floor((heightWindow[1]-offset)/spacing);
			// A window that misses the volume is rejected; a partial overlap is clamped to [0,
			// dim-1] below.
			if(to < 0 || from >= dim)
				throw new IllegalArgumentException(
						"range "+Arrays.toString(heightWindow) 
						+ " does not overlap the range of the volume: " 
						+ volume.toString());
			if(from < 0) from = 0;
			if(to >= dim) to = dim-1;
			return new SelectedSlice(volume, from, to);
		}
	}
}
