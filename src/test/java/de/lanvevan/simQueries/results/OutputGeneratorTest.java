/*
 * Checks that OutputGenerator turns a result list into file references and into an HTML page.
 * Three hand-made feature vectors stand for volume B as a whole (ROI -1) and for the mask region
 * and the slice region of volume A. Only their volume and ROI IDs matter; their values are empty.
 */
package de.lanvevan.simQueries.results;

import static org.junit.jupiter.api.Assertions.*;

import de.lanvevan.TestIndex;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.simQueries.QueryContext;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OutputGeneratorTest {

	@TempDir
	Path dir;

	private TestIndex index;
	private List<MedicoDataObject> result;

	@BeforeEach
	void result() throws Exception {
		index = new TestIndex(dir);
		result = List.of(new MedicoFeatureVector("b", new double[0], index.keyB, -1),
				new MedicoFeatureVector("m", new double[0], index.keyA, index.maskKey),
				new MedicoFeatureVector("s", new double[0], index.keyA, index.sliceKey));
	}

	@Test
	void resultAsFileList() throws Exception {
		String[] files = new OutputGenerator(index.engine).generateOutput(result, new QueryContext(index.volumeA()));
		// A whole volume maps to its file; a region maps to its parent's file, then ";", then the
		// region's file name.
		assertArrayEquals(new String[]{dir+"/b.tif", index.fileA+";mask.tif", index.fileA+";slice.properties"}, files);
	}

	@Test
	void resultAsHTMLPage() throws Exception {
		QueryContext qc = new QueryContext(index.retriever.loadROI(index.maskKey));
		qc.k = 3;
		OutputGenerator output = new OutputGenerator(index.engine);
		String html = output.generateHTMLOutput(result, qc);
		assertTrue(html.contains("volume series: <a href=\"file:///"+index.fileA+"\"><tt>sA</tt></a>, study <tt>st1</tt> of patient id <tt>1</tt>, accession no. <tt>acc1</tt>"));
		// The link to the query region is the working directory joined with the temp dir path.
		assertTrue(html.contains("<dt>Region of Interest</dt><dd><a href=\"file:///"+System.getProperty("user.dir")+"/"+dir+"/mask.tif\">tumour</a> in liver</dd>"));
		assertTrue(html.contains("<h1>Results of a <em>3</em>-nearest neighbor query</h1>"));
		// Each result object gets one <li>, and splitting on "<li>" gives one more part than there
		// are items.
		assertEquals(3, html.split("<li>").length-1);
		assertTrue(html.contains("<li>volume series <a href=\"file:///"+dir+"/b.tif\"><tt>sB</tt></a>"));
		assertTrue(html.contains("mask.tif\">tumour</a> in liver</li>"));
		// The mask entry shows its label and organ; the slice entry has no label, so its link text
		// is "region of interest".
		assertTrue(html.contains("slice.properties\">region of interest</a></li>"));

		qc.queryType = QueryContext.RANGE_QUERY;
		qc.epsilon = 0.5;
		// A range query prints epsilon with the article "an"; a ranking query prints no number.
		assertTrue(output.generateHTMLOutput(result, qc).contains("Results of an <em>0.5</em>-range query"));
		qc.queryType = QueryContext.RANKING_QUERY;
		assertTrue(output.generateHTMLOutput(result, qc).contains("Results of a ranking query"));
	}
}
