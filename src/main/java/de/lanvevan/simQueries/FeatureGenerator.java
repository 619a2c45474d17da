package de.lanvevan.simQueries;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.volume.IMGVolume;

import java.io.IOException;

/**
 * Interface for classes that generate the required features (primitive feature values) from a given volume or slice.
 * 
 */
public interface FeatureGenerator {


	/**
	 * Generate one (or several, in case of multi-instance objects) DataObjects from the provided query context.
	 * An implementation may choose to generate the most appropriate feature values based on the data the query context provides.
	 * The DataObject(s) should be set up such that they fit the primary key retrieval scheme.
	 * 
	 * @param qc
	 *                the query context
	 * @return A single object or a multi-instance object
	 * @throws IOException 
	 */
	public MedicoDataObject generateFeatures(QueryContext qc) throws IOException;

	/**
	 * Generate (one or several, in case of multi-instance objects) DataObjects from the provided data (one volume).
	 * Should be compliant with {@link #generateFeatures(QueryContext)}.
	 * 
	 * @param vol
	 * @param featureTypes an array of feature types
	 * @return An array of DataObjects (should be an array of length 1 if the DataObject is a single object, not a {@link MedicoMultiInstanceObject}
	 * @throws IOException 
	 */
	public MedicoDataObject[] generateFeatures(IMGVolume vol, String[] featureTypes) throws IOException;
	
}
