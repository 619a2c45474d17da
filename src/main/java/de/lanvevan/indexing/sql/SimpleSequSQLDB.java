package de.lanvevan.indexing.sql;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;

import dm.data.featureVector.SqEuclidianDistance;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequential scan of a feature table that holds one feature vector a row.
 *
 */
public class SimpleSequSQLDB extends SequSQLDB<MedicoDataObject> {

	private SqEuclidianDistance distance;

	/**
	 * Creates the database over the given feature table, compared by the given distance.
	 */
	public SimpleSequSQLDB(String tableName, DBRetriever retriever, SqEuclidianDistance distance) {
		super(tableName, retriever);
		this.distance = distance;
	}

	protected List<MedicoDataObject> toObjects(List<MedicoFeatureVector> rows) {
		return new ArrayList<MedicoDataObject>(rows);
	}

	protected double distance(MedicoDataObject a, MedicoDataObject b) {
		return distance.distance(((MedicoFeatureVector)a).values, ((MedicoFeatureVector)b).values);
	}
}
