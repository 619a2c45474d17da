package de.lanvevan.engines;

import de.lanvevan.indexing.sql.DBConnector;
import de.lanvevan.indexing.sql.DBRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The engine of the similarity queries: it holds the settings and the connection to the index.
 * The settings are read from the file <code>imagequery.properties</code> that ships with the
 * library: <code>dataDirectory</code>, <code>volumeBaseDirectory</code>, <code>jdbcURL</code>
 * and <code>featureTables</code>.
 *
 */
public class ImageQueryEngine {

	private static Properties settings = shippedSettings();

	private DBRetriever retriever;

	/**
	 * Creates the engine from the shipped settings, each overridden by one of the given
	 * settings, and connects it to the index database.
	 */
	public ImageQueryEngine(Properties overrides) throws SQLException {
		settings = shippedSettings();
		settings.putAll(overrides);
		retriever = new DBRetriever(new DBConnector(settings));
	}

	public DBRetriever getRetriever() {
		return retriever;
	}

	/**
	 * Returns the directory of the region-of-interest files, relative to the working directory.
	 */
	public static String getDataDirectory() {
		return settings.getProperty("dataDirectory");
	}

	/**
	 * Returns the directory that the volume files stored in the index lie in.
	 */
	public static String getVolumeBaseDirectory() {
		return settings.getProperty("volumeBaseDirectory");
	}

	private static Properties shippedSettings() {
		Properties shipped = new Properties();
		try (InputStream in = ImageQueryEngine.class.getResourceAsStream("/imagequery.properties")) {
			shipped.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return shipped;
	}
}
