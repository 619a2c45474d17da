/*
 * Checks that GreyValueHistogram turns counts into fractions of all values, reads bytes as
 * unsigned, and gives all-zero bins for a mask that selects nothing.
 */
package de.lanvevan.simQueries.generator;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvevan.TestIndex;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.simQueries.select.VolumeMask;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GreyValueHistogramTest {

	@TempDir
	Path dir;

	@Test
	void normalizedHistogramsOfImages() {
		// Four bins over values up to 8 have width 2. The values 0 and 1 fall in bin 0, 2 falls in
		// bin 1, and the maximum 8 falls in the last bin, so bin 0 gets 2/4 = 0.5.
		assertArrayEquals(new double[]{0.5, 0.25, 0, 0.25}, new GreyValueHistogram(4, 8).getDoubleHistogram(new short[]{0, 1, 2, 8}));
		// bytes count as 0..255
		assertArrayEquals(new double[]{0.5, 0.5}, new GreyValueHistogram(2).getDoubleHistogram(new byte[]{(byte)200, 10}));
	}

	@Test
	void histogramOfMaskWithoutSelectedVoxelsIsZero() throws Exception {
		IMGVolume v = new IMGVolume(TestIndex.write(dir, "v.tif", 4, 4, 2, 1, TestIndex.A, ""));
		VolumeMask empty = new VolumeMask(v, TestIndex.write(dir, "m.tif", 2, 2, 2, 1, (x, y, z) -> 0, ""));
		// No voxel is selected, so every bin stays 0 rather than being divided by a count of zero.
		assertArrayEquals(new double[4], new GreyValueHistogram(4, 100).getDoubleHistogram(empty));
	}
}
