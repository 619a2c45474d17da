/*
 * Checks how a QueryContext is built from a file name, a volume or a region, which fields its
 * equals compares, and its text form.
 */
package de.lanvevan.simQueries;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvevan.TestIndex;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.simQueries.select.SelectedSlice;
import de.lanvevan.simQueries.select.VolumeMBR;

import dm.data.database.index.mbrtree.MBR;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryContextTest {

	@TempDir
	Path dir;

	@Test
	void madeFromVolumeFileVolumeOrRegion() throws Exception {
		String file = TestIndex.write(dir, "v.tif", 4, 4, 2, 1, TestIndex.A, "");
		// Built from a file name, the context reads the volume and keeps that name.
		assertEquals(file, new QueryContext(file).queryImage.getFilename());
		IMGVolume v = new IMGVolume(file);
		assertSame(v, new QueryContext(v).queryImage);
		SelectedSlice slice = new SelectedSlice(v, 1);
		QueryContext fromRegion = new QueryContext(slice);
		// Built from a region, the region's parent volume becomes the query image and the region
		// is kept as the region of interest.
		assertSame(v, fromRegion.queryImage);
		assertSame(slice, fromRegion.regionOfInterest);
		// A region whose parent volume is null is refused.
		assertThrows(IllegalArgumentException.class,
				() -> new QueryContext(new VolumeMBR(null, new MBR(new double[3], new double[]{1, 1, 1}))));
	}

	@Test
	void equalityRules() throws Exception {
		String file = TestIndex.write(dir, "v.tif", 4, 4, 2, 1, TestIndex.A, "");
		QueryContext a = new QueryContext(file), b = new QueryContext(file);
		b.relevantFeatures = List.of("histogram100");	// not compared
		assertEquals(a, b);
		// With the default query type, k is compared.
		b.k = 7;
		assertNotEquals(a, b);
		a.queryType = b.queryType = QueryContext.RANGE_QUERY;	// k counts no more, epsilon does
		a.epsilon = b.epsilon = 2;
		assertEquals(a, b);
		b.epsilon = 3;
		// Epsilon is compared for range queries.
		assertNotEquals(a, b);
		b.epsilon = 2;
		a.patientIDs = new int[]{1};
		// The patient IDs, the organs and the region of interest are each compared; the context
		// turns equal again only once all three match.
		assertNotEquals(a, b);
		b.patientIDs = new int[]{1};
		a.relevantOrgans = List.of("liver");
		assertNotEquals(a, b);
		b.relevantOrgans = List.of("liver");
		a.regionOfInterest = new SelectedSlice(a.queryImage, 1);
		assertNotEquals(a, b);
		b.regionOfInterest = a.regionOfInterest;
		assertEquals(a, b);
		// Contexts on different volume files differ even when every other field is equal.
		assertNotEquals(a, new QueryContext(TestIndex.write(dir, "w.tif", 4, 4, 2, 1, TestIndex.A, "")));
	}

	@Test
	void textForm() throws Exception {
		QueryContext qc = new QueryContext(new SelectedSlice(new IMGVolume(TestIndex.write(dir, "v.tif", 4, 4, 2, 1, TestIndex.A, "")), 1));
		qc.relevantOrgans = List.of("liver");
		qc.patientIDs = new int[]{3, 4};
		// The text holds the region, then the numeric query type (1 by default), k (5 by default),
		// the organs and the patients as a bracketed list.
		assertEquals("QueryContext("+qc.regionOfInterest+";\nqueryType:1, k=5, organs:[liver], patients: [3, 4])", qc.toString());
	}
}
