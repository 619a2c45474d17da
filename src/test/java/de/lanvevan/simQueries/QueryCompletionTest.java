/*
 * Checks the three ways QueryCompletion fills a QueryContext. A query object already set is kept.
 * A volume found in the index gets its stored object for the requested feature. A volume not in
 * the index gets generated features, and the feature list is replaced with the one the generator
 * chose. The second test calls the retriever's loadFeatures directly, for a region and for a
 * per-slice feature.
 */
package de.lanvevan.simQueries;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvevan.TestIndex;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.simQueries.generator.BasicFeatureGenerator;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryCompletionTest {

	@TempDir
	Path dir;

	@Test
	void objectKeptElseLoadedElseGenerated() throws Exception {
		TestIndex index = new TestIndex(dir);
		QueryCompletion completion = new QueryCompletion(index.retriever, new BasicFeatureGenerator());

		QueryContext given = new QueryContext(index.volumeA());
		MedicoDataObject object = new MedicoFeatureVector("given", new double[]{1});
		given.queryObject = object;
		completion.completeQueryContext(given);
		// assertSame checks identity: the given object is neither replaced nor recomputed.
		assertSame(object, given.queryObject);

		QueryContext indexed = new QueryContext(index.volumeA());
		indexed.relevantFeatures = List.of("histogram100");
		completion.completeQueryContext(indexed);
		assertEquals(List.of("histogram100"), indexed.relevantFeatures);
		// The stored whole-volume entry of volume A (ROI -1) is loaded, and histogram100 has 100
		// values.
		assertEquals(index.keyA+","+-1, indexed.queryObject.getVolumeID()+","+indexed.queryObject.getROIID());
		assertEquals(100, ((MedicoFeatureVector)indexed.queryObject).values.length);

		QueryContext fresh = new QueryContext(index.fileA);	// not in the index
		fresh.relevantFeatures = List.of("histogram100");
		completion.completeQueryContext(fresh);
		// The request is overridden: for a whole volume the generator uses thumbnails32_32, one
		// instance per slice of the four-slice volume.
		assertEquals(List.of("thumbnails32_32"), fresh.relevantFeatures);
		assertEquals(4, ((MedicoMultiInstanceObject)fresh.queryObject).size());
	}

	@Test
	void storedObjectsOfRegionsAndInstances() throws Exception {
		TestIndex index = new TestIndex(dir);
		QueryContext mask = new QueryContext(index.retriever.loadROI(index.maskKey));
		mask.relevantFeatures = List.of("histogram100");
		// loadFeatures sets queryObject to the stored object of the context's region, so the ROI
		// ID is that of the mask.
		index.retriever.loadFeatures(mask);
		assertEquals(index.maskKey, mask.queryObject.getROIID());

		QueryContext slices = new QueryContext(index.volumeA());
		slices.relevantFeatures = List.of("phogs0_1_8_2");
		index.retriever.loadFeatures(slices);
		// PHOGs are stored per slice, so a whole volume comes back as four instances under ROI -1.
		assertEquals(4, ((MedicoMultiInstanceObject)slices.queryObject).size());
		assertEquals(-1, slices.queryObject.getROIID());
	}
}
