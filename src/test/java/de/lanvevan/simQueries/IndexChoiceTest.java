/*
 * Checks that IndexChoice picks the index table for the query's relevant features, answers
 * k-nearest-neighbour queries through it, applies organ and patient filters, and refuses feature
 * lists it cannot serve. Before each test a fresh TestIndex is built in the temp dir and an
 * IndexChoice is made over its engine. completed() runs QueryCompletion first, so queryObject and
 * relevantFeatures are set before selectIndex and kNNQuery use them. The last test checks
 * MedicoSMD, the sum-of-minimum-distances measure for multi-instance objects.
 */
package de.lanvevan.simQueries;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvevan.TestIndex;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.distance.MedicoSMD;
import de.lanvevan.indexing.sql.MultiInstanceSequSQLDB;
import de.lanvevan.indexing.sql.SimpleSequSQLDB;
import de.lanvevan.simQueries.generator.BasicFeatureGenerator;

import dm.data.featureVector.SqEuclidianDistance;

import java.nio.file.Path;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexChoiceTest {

	@TempDir
	Path dir;

	private TestIndex index;
	private IndexChoice choice;

	@BeforeEach
	void index() throws Exception {
		index = new TestIndex(dir);
		choice = new IndexChoice(index.engine);
	}

	private QueryContext completed(QueryContext qc) throws Exception {
		// QueryCompletion sets queryObject and relevantFeatures in place; the context is returned
		// so that calls can be chained.
		new QueryCompletion(index.retriever, new BasicFeatureGenerator()).completeQueryContext(qc);
		return qc;
	}

	/** Returns "volume/ROI" of each object of a result. */
	private static List<String> ids(List<MedicoDataObject> result) {
		return result.stream().map(o -> o.getVolumeID()+"/"+o.getROIID()).toList();
	}

	@Test
	void kNearestOfTheChosenIndex() throws Exception {
		QueryContext qc = completed(new QueryContext(index.volumeA()));
		List<MedicoDataObject> result = choice.selectIndex(qc).kNNQuery(qc.queryObject, qc.k);
		assertEquals(3, result.size());
		// The query volume itself is indexed, so its whole-volume entry (ROI -1) comes first, at
		// distance 0 as checked below.
		assertEquals(index.keyA+"/-1", ids(result).get(0));
		MedicoSMD smd = new MedicoSMD(new SqEuclidianDistance());
		assertEquals(0, smd.distance(qc.queryObject, result.get(0)));
		// Results come nearest first; the check compares the distances of the second and third
		// entries.
		assertTrue(smd.distance(qc.queryObject, result.get(1)) <= smd.distance(qc.queryObject, result.get(2)));
	}

	@Test
	void indexKindAndRefusals() throws Exception {
		QueryContext qc = new QueryContext(index.volumeA());
		qc.relevantFeatures = List.of("thumbnails32_32");
		// The thumbnail and PHOG features are stored per slice, so their tables are multi-instance
		// indexes; histogram100 is served by a simple one.
		assertInstanceOf(MultiInstanceSequSQLDB.class, choice.selectIndex(qc));
		qc.relevantFeatures = List.of("phogs0_1_8_2");
		assertInstanceOf(MultiInstanceSequSQLDB.class, choice.selectIndex(qc));
		qc.relevantFeatures = List.of("(phogs0_1_8_2|histogram100)");	// the first matching table is taken
		// The pattern matches both the phogs and the histogram100 tables, and the simple index
		// that comes back shows that histogram100 is reached first.
		assertInstanceOf(SimpleSequSQLDB.class, choice.selectIndex(qc));

		qc.relevantFeatures = null;
		// Null and an empty list both give IllegalArgumentException; two features give
		// UnsupportedOperationException; a name with no table gives NoSuchElementException.
		assertThrows(IllegalArgumentException.class, () -> choice.selectIndex(qc));
		qc.relevantFeatures = List.of();
		assertThrows(IllegalArgumentException.class, () -> choice.selectIndex(qc));
		qc.relevantFeatures = List.of("histogram100", "phogs0_1_8_2");
		assertThrows(UnsupportedOperationException.class, () -> choice.selectIndex(qc));
		qc.relevantFeatures = List.of("sift128");
		assertThrows(NoSuchElementException.class, () -> choice.selectIndex(qc));
	}

	@Test
	void patientAndOrganFilters() throws Exception {
		// The query is the mask region loaded from the index, so its stored region entry is
		// expected first.
		QueryContext qc = completed(new QueryContext(index.retriever.loadROI(index.maskKey)));
		List<String> all = ids(choice.selectIndex(qc).kNNQuery(qc.queryObject, 10));
		// Ten are asked for but only four entries exist to return.
		assertEquals(4, all.size());
		assertEquals(index.keyA+"/"+index.maskKey, all.get(0));
		qc.relevantOrgans = List.of("liver");
		// Only the mask region is tagged with the liver organ, so the organ filter leaves just
		// that entry.
		assertEquals(List.of(index.keyA+"/"+index.maskKey), ids(choice.selectIndex(qc).kNNQuery(qc.queryObject, 10)));
		qc.relevantOrgans = null;
		qc.patientIDs = new int[]{2};
		// The organs are reset first so that only the patient filter applies; patient 2 owns only
		// volume B, whose whole-volume entry remains.
		assertEquals(List.of(index.keyB+"/-1"), ids(choice.selectIndex(qc).kNNQuery(qc.queryObject, 10)));
	}

	@Test
	void sumOfMinimumDistances() {
		MedicoMultiInstanceObject a = new MedicoMultiInstanceObject(), b = new MedicoMultiInstanceObject();
		a.add(new MedicoFeatureVector("a0", new double[]{0}));
		a.add(new MedicoFeatureVector("a1", new double[]{4}));
		b.add(new MedicoFeatureVector("b0", new double[]{1}));
		MedicoSMD smd = new MedicoSMD(new SqEuclidianDistance());
		// a to b: (1+9)/2; b to a: 1
		assertEquals(3, smd.distance(a, b));
		assertEquals(3, smd.distance(b, a));
		// A single feature vector counts as an object with one instance, so it gives the same
		// result as b.
		assertEquals(3, smd.distance(a, b.instances().get(0)));
		assertEquals(0, smd.distance(a, a));
	}
}
