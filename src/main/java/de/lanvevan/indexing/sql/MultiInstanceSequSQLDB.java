package de.lanvevan.indexing.sql;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.distance.MedicoSMD;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequential scan of a feature table that holds a multi-instance object as one row per
 * instance: the rows of one volume and ROI make one object.
 *
 */
public class MultiInstanceSequSQLDB extends SequSQLDB<MedicoDataObject> {

	private MedicoSMD distance;

	/**
	 * Creates the database over the given feature table, compared by the given distance.
	 */
	public MultiInstanceSequSQLDB(String tableName, DBRetriever retriever, MedicoSMD distance) {
		super(tableName, retriever);
		this.distance = distance;
	}

	protected List<MedicoDataObject> toObjects(List<MedicoFeatureVector> rows) {
		return group(rows);
	}

	/**
	 * Makes one multi-instance object of each run of rows of the same volume and ROI.
	 */
	static List<MedicoDataObject> group(List<MedicoFeatureVector> rows) {
		List<MedicoDataObject> objects = new ArrayList<MedicoDataObject>();
		MedicoMultiInstanceObject current = null;
		for (MedicoFeatureVector row : rows) {
			if (current == null || current.getVolumeID() != row.getVolumeID() || current.getROIID() != row.getROIID()) {
				current = new MedicoMultiInstanceObject(row.getVolumeID(), row.getROIID());
				current.setPrimaryKey(row.getVolumeID()+","+row.getROIID());
				objects.add(current);
			}
			current.add(row);
		}
		return objects;
	}

	protected double distance(MedicoDataObject a, MedicoDataObject b) {
		return distance.distance(a, b);
	}
}
