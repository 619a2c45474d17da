/*
 * Checks that a volume written to a temporary TIFF with a text header reads back with the
 * dimensions, spacing, offset and identifiers it was written with. It also checks that grid and
 * real-world coordinates convert both ways and that reads outside the grid throw. Each test writes
 * its own files through TestIndex.write into the JUnit temp dir, so the tests share no state.
 */
package de.lanvevan.indexing.data.volume;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvevan.TestIndex;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IMGVolumeTest {

	@TempDir
	Path dir;

	@Test
	void volumeFileReadsBackAsWritten() throws Exception {
		// The header gives the offset as three comma-separated values and each identifier as a
		// key=value line; the one spacing 0.5 is expected back on all three axes.
		IMGVolume v = new IMGVolume(TestIndex.write(dir, "v.tif", 8, 6, 3, 0.5, TestIndex.A,
				"offset=-10,5,100\nseriesID=s\nstudyID=t\npatientID=7\naccessionNumber=a9"));
		assertArrayEquals(new int[]{8, 6, 3}, v.getDimension());
		assertArrayEquals(new double[]{0.5, 0.5, 0.5}, v.getSpacing());
		assertArrayEquals(new double[]{-10, 5, 100}, v.getOffset());
		assertEquals(List.of("s", "t", "7", "a9"), List.of(v.getSeriesID(), v.getStudyID(), v.getPatientID(), v.getAccesionNumber()));
		assertEquals(TestIndex.A.at(3, 2, 1), v.getVoxel(new int[]{3, 2, 1}));
		// getPixels(z) returns a slice row by row, so voxel (3,2,1) sits at index y*width+x =
		// 2*8+3 = 19 of slice 1.
		assertEquals(TestIndex.A.at(3, 2, 1), v.getPixels(1)[2*8+3]);
		assertArrayEquals(new double[]{1, TestIndex.A.at(7, 5, 2)}, v.getIntensityRange());
		// slices are grey images scaled over the intensity range of the volume
		assertEquals(0, ((BufferedImage)v.getSlice(0)).getRGB(0, 0) & 0xFF);
		// The expected range below is [1, value at the last voxel (7,5,2)], so the first voxel
		// maps to grey 0 and the last voxel to 255.
		assertEquals(255, ((BufferedImage)v.getSlice(2)).getRGB(7, 5) & 0xFF);
		// A volume read straight from its file, not through the index, has volume ID -1.
		assertEquals(-1, v.getVolumeID());
	}

	@Test
	void coordinatesAndEquality() throws Exception {
		String file = TestIndex.write(dir, "v.tif", 8, 6, 3, 0.5, TestIndex.A, "offset=-10,5,100");
		IMGVolume v = new IMGVolume(file);
		// With offset (-10,5,100) and spacing 0.5: (-8.9+10)/0.5 = 2.2, (5.2-5)/0.5 = 0.4 and
		// (100.74-100)/0.5 = 1.48 give (2,0,1), where truncating and rounding agree.
		int[] voxel = v.getVoxelCoordinates(new double[]{-8.9, 5.2, 100.74});
		assertArrayEquals(new int[]{2, 0, 1}, voxel);
		assertArrayEquals(voxel, v.getVoxelCoordinates(v.getRealWorldCoordinates(voxel)));
		// A relative point is measured from the offset, so (1.1, 0.2, 0.74) is the same point as
		// the one above.
		assertArrayEquals(voxel, v.getVoxelCoordinates4RelativePoint(new double[]{1.1, 0.2, 0.74}));
		// x = 8 equals the width, one past the last valid index 7.
		assertThrows(NoSuchElementException.class, () -> v.getVoxel(new int[]{8, 0, 0}));
		assertThrows(NoSuchElementException.class, () -> v.getVoxel(new int[]{0, -1, 0}));
		assertTrue(v.equal(new IMGVolume(file)));
		// w.tif holds the same voxels but has an empty header, so equal must compare more than the
		// voxel data.
		assertFalse(v.equal(new IMGVolume(TestIndex.write(dir, "w.tif", 8, 6, 3, 0.5, TestIndex.A, ""))));
	}
}
