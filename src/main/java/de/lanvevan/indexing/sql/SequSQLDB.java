package de.lanvevan.indexing.sql;

import de.lanvevan.indexing.data.MedicoFeatureVector;

import dm.data.database.Database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A database that answers queries by a sequential scan of one feature table of the index.
 *
 * @param <T> the type of the objects made from the rows
 */
public abstract class SequSQLDB<T> implements Database<T> {

	private String tableName;
	private DBRetriever retriever;
	private int[] patientIDs = null;
	private List<String> organs = null;

	/**
	 * Creates the database over the given feature table, read through the retriever's connection.
	 */
	public SequSQLDB(String tableName, DBRetriever retriever) {
		this.tableName = tableName;
		this.retriever = retriever;
	}

	/**
	 * Keeps only the rows of volumes of the given patients.
	 */
	public void addPatientFilter(int[] patientIDs) {
		this.patientIDs = patientIDs;
	}

	/**
	 * Keeps only the rows of regions of interest in the given organs.
	 */
	public void addOrganFilter(List<String> organs) {
		this.organs = organs;
	}

	/**
	 * Scans the table and returns the <code>k</code> objects nearest to the query object,
	 * nearest first.
	 */
	public List<T> kNNQuery(T queryObject, int k) {
		String sql = "SELECT instance_key, volume_id, roi_id, feature_values FROM "+tableName+" WHERE TRUE";
		if (patientIDs != null)
			sql += " AND volume_id IN (SELECT id FROM volumes WHERE patient_id IN ("+String.join(",", Collections.nCopies(patientIDs.length, "?"))+"))";
		if (organs != null)
			sql += " AND roi_id IN (SELECT id FROM rois WHERE organ IN ("+String.join(",", Collections.nCopies(organs.size(), "?"))+"))";
		List<T> objects;
		try (PreparedStatement ps = retriever.getConnection().prepareStatement(sql+" ORDER BY volume_id, roi_id")) {
			int parameter = 1;
			if (patientIDs != null) for (int id : patientIDs) ps.setString(parameter++, String.valueOf(id));
			if (organs != null) for (String organ : organs) ps.setString(parameter++, organ);
			objects = toObjects(readVectors(ps.executeQuery()));
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot scan feature table "+tableName, e);
		}
		Map<T, Double> distances = new IdentityHashMap<T, Double>();
		for (T o : objects) distances.put(o, distance(queryObject, o));
		objects.sort(Comparator.comparingDouble(distances::get));
		return objects.subList(0, Math.min(k, objects.size()));
	}

	/**
	 * Makes the objects of this database from the table's rows, given in the order of volume and ROI.
	 */
	protected abstract List<T> toObjects(List<MedicoFeatureVector> rows);

	/**
	 * Returns the distance of two objects.
	 */
	protected abstract double distance(T a, T b);

	/**
	 * Reads rows of (key, volume id, ROI id, values) as feature vectors.
	 */
	static List<MedicoFeatureVector> readVectors(ResultSet rs) throws SQLException {
		List<MedicoFeatureVector> rows = new ArrayList<MedicoFeatureVector>();
		while (rs.next()) {
			Object[] stored = (Object[])rs.getArray(4).getArray();
			double[] values = new double[stored.length];
			for (int i=0; i<values.length; i++) values[i] = ((Number)stored[i]).doubleValue();
			rows.add(new MedicoFeatureVector(rs.getString(1), values, rs.getInt(2), rs.getInt(3)));
		}
		return rows;
	}
}
