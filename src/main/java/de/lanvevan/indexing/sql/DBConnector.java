package de.lanvevan.indexing.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Holds the connection to the index database and the index settings.
 *
 */
public class DBConnector {

	private static Properties indexProperties = new Properties();

	private Connection connection;

	/**
	 * Connects to the database at the JDBC URL <code>jdbcURL</code> of the given settings,
	 * applies the schema to it, and makes the settings the index settings.
	 */
	public DBConnector(Properties settings) throws SQLException {
		indexProperties = settings;
		connection = DriverManager.getConnection(settings.getProperty("jdbcURL"));
		try (Statement statement = connection.createStatement()) {
			statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
		}
	}

	/**
	 * Returns the connection to the index database.
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Returns the index settings, among them <code>featureTables</code>, the comma-separated
	 * list of feature tables.
	 */
	public static Properties getIndexProperties() {
		return indexProperties;
	}

	/**
	 * Returns the keys of the index settings that name indexes.
	 */
	public static String[] getAllowedIndexKeys() {
		return new String[]{"featureTables"};
	}
}
