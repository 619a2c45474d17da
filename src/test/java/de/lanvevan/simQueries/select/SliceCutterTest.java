/*
 * Checks that SliceCutter cuts a volume to one slice, to a slice range, or to the slices that
 * cover a height window. The window is clamped to the volume and refused when it lies wholly
 * outside. slices() walks each cut to its end to read its first and last slice.
 */
package de.lanvevan.simQueries.select;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvevan.TestIndex;
import de.lanvevan.indexing.data.volume.IMGVolume;

import java.nio.file.Path;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SliceCutterTest {

	@TempDir
	Path dir;

	/** Returns the first and the last slice of the cut as "first..last". */
	private static String slices(RegionOfInterest cut) {
		SelectedSlice slice = (SelectedSlice)cut;
		int first = slice.getSliceNr();
		try {
			while (true) slice.getNextImage();
		} catch (NoSuchElementException e) {
			return first+".."+slice.getSliceNr();
		}
	}

	@Test
	void cutBySliceNumbersOrHeightWindow() throws Exception {
		// 5 slices of spacing 2 from height 10: slice i holds the heights [10+2i, 12+2i)
		IMGVolume v = new IMGVolume(TestIndex.write(dir, "v.tif", 2, 2, 5, 2, TestIndex.A, "offset=0,0,10"));
		assertEquals("2..2", slices(new SliceCutter(2).getVolumeCut(v)));
		assertEquals("1..3", slices(new SliceCutter(1, 3).getVolumeCut(v)));
		// The window may be given in either order: 13 lies in slice 1 [12,14) and 16.5 in slice 3
		// [16,18).
		assertEquals("1..3", slices(new SliceCutter(new double[]{16.5, 13}).getVolumeCut(v)));
	}

	@Test
	void heightWindowClampedOrRefused() throws Exception {
		IMGVolume v = new IMGVolume(TestIndex.write(dir, "v.tif", 2, 2, 5, 2, TestIndex.A, "offset=0,0,10"));
		// 5 lies below the volume's bottom at 10 and clamps to slice 0; 13 lies in slice 1.
		assertEquals("0..1", slices(new SliceCutter(new double[]{5, 13}).getVolumeCut(v)));
		// 15 lies in slice 2 [14,16); 40 lies above the top at 20 and clamps to slice 4.
		assertEquals("2..4", slices(new SliceCutter(new double[]{15, 40}).getVolumeCut(v)));
		assertThrows(IllegalArgumentException.class, () -> new SliceCutter(new double[]{0, 9}).getVolumeCut(v));
		// [0,9] ends below height 10, and [20,30] starts where slice 4 [18,20) ends, so neither
		// window covers any slice.
		assertThrows(IllegalArgumentException.class, () -> new SliceCutter(new double[]{20, 30}).getVolumeCut(v));
	}
}
