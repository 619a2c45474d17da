/*
 * Checks BasicFeatureGenerator on an 8x8x4 volume with primary key "7". For a query context it
 * picks a feature from the kind of region and records that choice in relevantFeatures. For a list
 * of feature names it encodes the whole volume as one object per name, in the given order. Slice
 * instances are keyed "<key>-S<slice>" and whole-volume objects "<key>,-1". Other tests check the
 * parsing of feature names and that a thumbnail covers the whole slice.
 */
package de.lanvevan.simQueries.generator;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvevan.TestIndex;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.select.SelectedSlice;
import de.lanvevan.simQueries.select.VolumeMBR;
import de.lanvevan.simQueries.select.VolumeMask;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicFeatureGeneratorTest {

	@TempDir
	Path dir;

	private IMGVolume v;
	private BasicFeatureGenerator gen = new BasicFeatureGenerator();

	@BeforeEach
	void volume() throws Exception {
		v = new IMGVolume(TestIndex.write(dir, "v.tif", 8, 8, 4, 1, TestIndex.A, ""));
		// The key "7" is the prefix of every instance key below and is read back as volume ID 7.
		v.setPrimaryKey("7");
	}

	/** Returns the keys and the number of values of the instances of a multi-instance object. */
	private static List<String> instances(MedicoDataObject o) {
		List<String> instances = new ArrayList<String>();
		for (MedicoFeatureVector fv : (MedicoMultiInstanceObject)o) instances.add(fv.getPrimaryKey()+":"+fv.values.length);
		return instances;
	}

	@Test
	void queryFeaturesFollowTheKindOfRegion() throws Exception {
		QueryContext qc = new QueryContext(v);
		// A whole volume gives one 32x32 = 1024-value thumbnail for each of its four slices.
		assertEquals(List.of("7-S0:1024", "7-S1:1024", "7-S2:1024", "7-S3:1024"), instances(gen.generateFeatures(qc)));
		assertEquals(List.of("thumbnails32_32"), qc.relevantFeatures);

		// the mask selects the voxels (3,3,1), (5,4,3) and (2,5,3), of values 134, 346 and 353 of at most 378
		qc = new QueryContext(new VolumeMask(v, TestIndex.write(dir, "m.tif", 4, 4, 3, 1, TestIndex.MASK, "offset=2,2,1")));
		double[] histogram = ((MedicoFeatureVector)gen.generateFeatures(qc)).values;
		assertEquals(List.of("histogram100"), qc.relevantFeatures);
		assertEquals(100, histogram.length);
		// With 100 bins over values up to 378: 134*100/378 ≈ 35.4, 346*100/378 ≈ 91.5 and
		// 353*100/378 ≈ 93.4. These fall in bins 35, 91 and 93, and each holds one of the three
		// voxels.
		assertArrayEquals(new double[]{1/3.0, 1/3.0, 1/3.0}, new double[]{histogram[35], histogram[91], histogram[93]}, 1e-12);

		qc = new QueryContext(new SelectedSlice(v, 2));
		MedicoFeatureVector phog = (MedicoFeatureVector)gen.generateFeatures(qc);
		// A single slice gives one PHOG of (1+4 cells for levels 0 and 1) * 2 bands * 8 bins = 80
		// values, which matches Phog3's length rule.
		assertEquals("7-S2:80", phog.getPrimaryKey()+":"+phog.values.length);
		assertEquals(7, phog.getVolumeID());
		assertEquals(List.of("phogs0_1_8_2"), qc.relevantFeatures);
		// A slice range gives a multi-instance object holding one PHOG for each slice of the
		// range, ends included.
		assertEquals(List.of("7-S1:80", "7-S2:80"), instances(gen.generateFeatures(new QueryContext(new SelectedSlice(v, 1, 2)))));

		// A bounding-box region has no feature kind and is refused.
		assertThrows(UnsupportedOperationException.class, () -> gen.generateFeatures(new QueryContext(new VolumeMBR(v, null))));
	}

	@Test
	void volumeEncodedForFeatureTypes() throws Exception {
		MedicoDataObject[] objects = gen.generateFeatures(v, new String[]{"histograms8", "histogram8", "phogs0_1_8_2", "thumbnails4x4"});
		assertEquals(List.of("7-S0:8", "7-S1:8", "7-S2:8", "7-S3:8"), instances(objects[0]));
		assertEquals("7,-1", objects[0].getPrimaryKey());
		// The four slices have equal voxel counts, so the mean of their normalized histograms
		// equals the whole-volume histogram that objects[1] must hold.
		double[] mean = new double[8];
		for (MedicoFeatureVector slice : (MedicoMultiInstanceObject)objects[0])
			for (int i=0; i<8; i++) mean[i] += slice.values[i] / 4;
		assertEquals("7,-1", objects[1].getPrimaryKey());
		assertEquals(-1, objects[1].getROIID());
		assertArrayEquals(mean, ((MedicoFeatureVector)objects[1]).values, 1e-12);
		assertEquals(List.of("7-S0:80", "7-S1:80", "7-S2:80", "7-S3:80"), instances(objects[2]));
		// thumbnails4x4 gives 4*4 = 16 values per slice.
		assertEquals(List.of("7-S0:16", "7-S1:16", "7-S2:16", "7-S3:16"), instances(objects[3]));
	}

	@Test
	void featureNamesParsed() throws Exception {
		MedicoDataObject[] objects = gen.generateFeatures(v, new String[]{"phogs0_1_8", "phogs1_1_4_3", "thumbnails4_2", "histograms16"});
		assertEquals("7-S0:80", instances(objects[0]).get(0));	// two quantiles by default
		// Level 1 only: 4 cells * 3 bands * 4 bins = 48.
		assertEquals("7-S0:48", instances(objects[1]).get(0));
		// An underscore also separates thumbnail sizes: 4*2 = 8.
		assertEquals("7-S0:8", instances(objects[2]).get(0));
		assertEquals("7-S0:16", instances(objects[3]).get(0));
		// An unknown feature name is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> gen.generateFeatures(v, new String[]{"sift128"}));
	}

	@Test
	void thumbnailIsTheWholeSliceScaled() throws Exception {
		// bright left half, dark right half
		IMGVolume halves = new IMGVolume(TestIndex.write(dir, "h.tif", 8, 8, 1, 1, (x, y, z) -> x < 4 ? 300 : 0, ""));
		// thumbnails2x1 gives two values for the slice, one for its left half and one for its
		// right half.
		MedicoMultiInstanceObject slices = (MedicoMultiInstanceObject)gen.generateFeatures(halves, new String[]{"thumbnails2x1"})[0];
		double[] thumbnail = ((MedicoFeatureVector)slices.instances().get(0)).values;
		// The left value can only be larger if the thumbnail samples both halves of the full
		// slice.
		assertTrue(thumbnail[0] > thumbnail[1]);
	}
}
