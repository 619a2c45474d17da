package de.lanvevan.indexing.sql;

import de.lanvevan.engines.ImageQueryEngine;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.indexing.data.volume.NoSuchVolumeException;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.select.RegionOfInterest;
import de.lanvevan.simQueries.select.SelectedSlice;
import de.lanvevan.simQueries.select.VolumeMask;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Retrieves volumes, regions of interest and stored features from the index.
 *
 */
public class DBRetriever {

	private DBConnector connector;

	/**
	 * Creates a retriever on the index that the given connector is connected to.
	 */
	public DBRetriever(DBConnector connector) {
		this.connector = connector;
	}

	/**
	 * Returns the connection to the index database.
	 */
	public Connection getConnection() {
		return connector.getConnection();
	}

	/**
	 * Sets the query object of the given context to the object stored for its volume and ROI
	 * in the first of its relevant feature tables that holds one. A context whose volume is
	 * not in the index, or that names no relevant features, is left as it is.
	 */
	public void loadFeatures(QueryContext qc) throws SQLException {
		int volumeID = qc.queryImage.getVolumeID();
		if (volumeID < 0 || qc.relevantFeatures == null) return;
		int roiID = qc.regionOfInterest == null ? -1 : qc.regionOfInterest.getPrimaryKey();
		for (String table : qc.relevantFeatures) {
			try (PreparedStatement ps = getConnection().prepareStatement(
					"SELECT instance_key, volume_id, roi_id, feature_values FROM "+table+" WHERE volume_id = ? AND roi_id = ?")) {
				ps.setInt(1, volumeID);
				ps.setInt(2, roiID);
				List<MedicoFeatureVector> rows = SequSQLDB.readVectors(ps.executeQuery());
				// A single row is a single object; several rows are the instances of one object.
				if (!rows.isEmpty()) {
					qc.queryObject = rows.size() == 1 ? rows.get(0) : MultiInstanceSequSQLDB.group(rows).get(0);
					return;
				}
			}
		}
	}

	/**
	 * Returns the key of the volume of the given series and study, or -1 if it is not in the index.
	 */
	public int getVolumeKey(String seriesID, String studyID) throws SQLException {
		try (PreparedStatement ps = getConnection().prepareStatement("SELECT id FROM volumes WHERE series_id = ? AND study_id = ?")) {
			ps.setString(1, seriesID);
			ps.setString(2, studyID);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		}
	}

	/**
	 * Opens the volume of the given key from its file in the volume base directory, with its
	 * primary key set, or returns <code>null</code> for an unknown key.
	 */
	public IMGVolume loadVolume(int key) throws SQLException, IOException {
		String file = getVolumeFile(key);
		if (file == null) return null;
		IMGVolume volume = new IMGVolume(ImageQueryEngine.getVolumeBaseDirectory() + file);
		volume.setPrimaryKey(String.valueOf(key));
		return volume;
	}

	/**
	 * Loads the region of interest of the given key from its file in the data directory, with
	 * its primary key set: a <code>SelectedSlice</code> from a <code>.properties</code> file, a
	 * <code>VolumeMask</code> from a mask volume. Returns <code>null</code> for an unknown key.
	 */
	public RegionOfInterest loadROI(int key) throws SQLException, IOException, NoSuchVolumeException {
		String file = getROIFile(key);
		if (file == null) return null;
		String path = ImageQueryEngine.getDataDirectory() + file;
		RegionOfInterest roi = file.endsWith(".properties") ? SelectedSlice.loadSelectedSlice(path, this) : new VolumeMask(this, path);
		roi.setPrimaryKey(key);
		return roi;
	}

	/**
	 * Returns the stored file of the volume of the given key, or <code>null</code>.
	 */
	public String getVolumeFile(int key) throws SQLException {
		return getFile("SELECT file FROM volumes WHERE id = ?", key);
	}

	/**
	 * Returns the stored file of the region of interest of the given key, or <code>null</code>.
	 */
	public String getROIFile(int key) throws SQLException {
		return getFile("SELECT file FROM rois WHERE id = ?", key);
	}

	private String getFile(String query, int key) throws SQLException {
		try (PreparedStatement ps = getConnection().prepareStatement(query)) {
			ps.setInt(1, key);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
