package de.lanvevan.simQueries;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.sql.DBRetriever;
import de.lanvevan.simQueries.generator.BasicFeatureGenerator;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Retrieves and generates information which is missing from the Database or which should be generated specific to the query.
 * 
 */
public class QueryCompletion {

	private DBRetriever retr;
	private BasicFeatureGenerator gen;
	
	public QueryCompletion(DBRetriever retr, BasicFeatureGenerator gen) {
		this.retr = retr;
		this.gen = gen;
	}
	
	/**
	 * Fills in the missing query object of the given context
	 * object in place, if it has none yet.
	 * In particular, the method tries to complete the query object by:<ul>
	 * <li>Loading its features via the retriever</li>
	 * <li>Generating the features from the query image (if loading yielded none)</li>
	 * </ul>
	 * 
	 * @param qc
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public void completeQueryContext(QueryContext qc) throws IOException, SQLException {
		// An existing query object is kept, and nothing is loaded.
		if (qc.queryObject != null) return;
		retr.loadFeatures(qc);
		// Generation is the fallback when loading set no query object. With BasicFeatureGenerator,
		// it also replaces qc.relevantFeatures.
		if (qc.queryObject == null) {
			qc.queryObject = gen.generateFeatures(qc);
		}
	}
	
}
