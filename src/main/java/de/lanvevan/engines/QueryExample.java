package de.lanvevan.engines;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.indexing.sql.DBConnector;
import de.lanvevan.indexing.sql.DBRetriever;
import de.lanvevan.simQueries.IndexChoice;
import de.lanvevan.simQueries.QueryCompletion;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.generator.BasicFeatureGenerator;
import de.lanvevan.simQueries.results.OutputGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The example of the library: indexes the given volume files (by default the sample volumes)
 * in an index held in memory, answers a k-nearest-neighbor query with the first of them,
 * prints the files of the result and writes the result as HTML page.
 *
 */
public class QueryExample {

	private static final String[] SAMPLE_VOLUMES = {
		"example/volumes/sample1.tif", "example/volumes/sample2.tif", "example/volumes/sample3.tif"};

	/**
	 * The file that the HTML page of the result is written to.
	 */
	public static final String HTML_FILE = "target/result.html";

	public static void main(String[] args) throws Exception {
		String[] files = args.length > 0 ? args : SAMPLE_VOLUMES;
		Properties settings = new Properties();
		settings.setProperty("jdbcURL", "jdbc:h2:mem:example");
		ImageQueryEngine iqe = new ImageQueryEngine(settings);
		for (String file : files) index(iqe.getRetriever(), file);

		QueryContext qc = new QueryContext(ImageQueryEngine.getVolumeBaseDirectory() + files[0]);
		new QueryCompletion(iqe.getRetriever(), new BasicFeatureGenerator()).completeQueryContext(qc);
		List<MedicoDataObject> result = new IndexChoice(iqe).selectIndex(qc).kNNQuery(qc.queryObject, qc.k);

		OutputGenerator output = new OutputGenerator(iqe);
		System.out.println("The "+qc.k+" volumes nearest to "+files[0]+":");
		for (String line : output.generateOutput(result, qc)) System.out.println(line);
		Files.writeString(Path.of(HTML_FILE), output.generateHTMLOutput(result, qc));
		System.out.println("The result page is written to "+HTML_FILE);
	}

	/**
	 * Indexes the given volume file, relative to the volume base directory: stores a volume and,
	 * in each feature table of the index settings, the objects generated for the volume.
	 * @return the key of the volume in the index
	 */
	public static int index(DBRetriever retriever, String file) throws IOException, SQLException {
		IMGVolume volume = new IMGVolume(ImageQueryEngine.getVolumeBaseDirectory() + file);
		try (PreparedStatement ps = retriever.getConnection().prepareStatement(
				"INSERT INTO volumes(file, series_id, study_id, patient_id) VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, file);
			ps.setString(2, volume.getSeriesID());
			ps.setString(3, volume.getStudyID());
			ps.setString(4, volume.getPatientID());
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			volume.setPrimaryKey(keys.getString(1));
		}
		String[] tables = DBConnector.getIndexProperties().getProperty("featureTables").split(",");
		MedicoDataObject[] objects = new BasicFeatureGenerator().generateFeatures(volume, tables);
		for (int i=0; i<tables.length; i++) store(retriever, tables[i], objects[i]);
		return volume.getVolumeID();
	}

	/**
	 * Stores the given object in the given feature table: a row for a feature vector, a row per
	 * instance for a multi-instance object.
	 */
	public static void store(DBRetriever retriever, String table, MedicoDataObject object) throws SQLException {
		List<MedicoDataObject> rows = object instanceof MedicoMultiInstanceObject ? ((MedicoMultiInstanceObject)object).instances() : List.of(object);
		try (PreparedStatement ps = retriever.getConnection().prepareStatement(
				"INSERT INTO "+table+"(instance_key, volume_id, roi_id, feature_values) VALUES (?, ?, ?, ?)")) {
			for (MedicoDataObject row : rows) {
				ps.setString(1, row.getPrimaryKey());
				ps.setInt(2, row.getVolumeID());
				ps.setInt(3, row.getROIID());
				ps.setObject(4, Arrays.stream(((MedicoFeatureVector)row).values).boxed().toArray(Double[]::new));
				ps.executeUpdate();
			}
		}
	}
}
