package de.lanvevan.simQueries;

import de.lanvevan.engines.ImageQueryEngine;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.distance.MedicoSMD;
import de.lanvevan.indexing.sql.DBConnector;
import de.lanvevan.indexing.sql.DBRetriever;
import de.lanvevan.indexing.sql.MultiInstanceSequSQLDB;
import de.lanvevan.indexing.sql.SequSQLDB;
import de.lanvevan.indexing.sql.SimpleSequSQLDB;

import dm.data.database.Database;
import dm.data.featureVector.SqEuclidianDistance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Makes the choice as to which index to use and sets up the appropriate table connections.
 * 
 */
public class IndexChoice {

	private DBRetriever retr;
	
	/**
	 * Creates an IndexChoice using the retriever of the given query engine,
	 * so the respective instance data is known.
	 * 
	 * @param iqe
	 */
	public IndexChoice(ImageQueryEngine iqe) {
		this.retr = iqe.getRetriever();
	}
	
	/**
	 * Selects the index to be used for the given query
	 * based on the index properties and the relevant features
	 * of the query context.
	 * 
	 * @param qc
	 * @return The index to use.
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	public Database<MedicoDataObject> selectIndex(QueryContext qc) throws IOException {
		Properties indexingProperties = DBConnector.getIndexProperties();
		List<String> relevantFeatures = qc.relevantFeatures;
		if (relevantFeatures == null || relevantFeatures.size() == 0) throw new IllegalArgumentException("Query context must reference the relevant feature types");
		// Only one feature type is supported.
		if (relevantFeatures.size() > 1) throw new UnsupportedOperationException();
		
		Database<MedicoDataObject> selectedIndex = null;
		
		// A later key with a property overwrites an earlier choice. Any key other than
		// "featureTables" with a property throws.
		for (String indexString : DBConnector.getAllowedIndexKeys()) {
			String p = indexingProperties.getProperty(indexString);
			if (p != null) {
				Map<String,String> indexes = findMatchingIndexes(p, qc);
				if (indexString.equals("featureTables")) {
					if (indexes.size() > 1) throw new UnsupportedOperationException();
					// If no option matches, next() throws NoSuchElementException.
					String tableName = indexes.values().iterator().next();
					// Tables with these name parts hold several instances per object. They are
					// compared with MedicoSMD over squared Euclidean distance; other tables use
					// squared Euclidean distance directly.
					if (tableName.matches(".*(histograms|phogs|thumbnails|polarharmonic|viswords).*")) {
						selectedIndex = new MultiInstanceSequSQLDB(tableName, retr, new MedicoSMD(new SqEuclidianDistance()));
					} else {
						selectedIndex = new SimpleSequSQLDB(tableName, retr, new SqEuclidianDistance());
					}
				} else throw new UnsupportedOperationException();
				
				//TODO: adapt search parameters on the index
			}
		}
		
		// Filters apply only to SequSQLDB indexes. If no allowed key has a property, null is
		// returned.
		if (selectedIndex instanceof SequSQLDB) {
			SequSQLDB<MedicoDataObject> sqIndex = (SequSQLDB<MedicoDataObject>)selectedIndex;
			if (qc.patientIDs != null) {
				sqIndex.addPatientFilter(qc.patientIDs);
			}
			if (qc.relevantOrgans != null) {
				sqIndex.addOrganFilter(qc.relevantOrgans);
			}
		}
		
		return selectedIndex;
	}

	/**
	 * Maps indexes concerning the given feature type.
	 * 
	 * @param p
	 * @param qc
	 * @return
	 */
	private Map<String,String> findMatchingIndexes(String p, QueryContext qc) {
		// TODO Match index-parameters (patients etc.)
		
		Map<String,List<String>> allMatches = new HashMap<String, List<String>>();
		
		// Options are comma-separated and not trimmed. Each relevant feature is used as a regex
		// that must match a whole option. For example, "phogs.*" matches "phogs0_1_8_2".
		String[] alloptions = p.split(",");
		for (int i=0; i<alloptions.length; i++) {
			for (Iterator<String> iterator = qc.relevantFeatures.iterator(); iterator.hasNext();) {
				String relFeat = iterator.next();
				if (alloptions[i].matches(relFeat)) {
					List<String> opList = allMatches.get(relFeat);
					if (opList == null) {
						opList = new ArrayList<String>();
						allMatches.put(relFeat, opList);
					}
					opList.add(alloptions[i]);
				}
			}
		}
		
		Map<String,String> select = new HashMap<String,String>();
		for (Iterator<Map.Entry<String,List<String>>> iterator = allMatches.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String,List<String>> featureMatches = iterator.next();
			// Only features that matched at least one option get an entry.
			select.put(featureMatches.getKey(), getBestMatch(featureMatches.getKey(), featureMatches.getValue(), qc));			
		}
		
		return select;
	}

	/**
	 * Implements the index choice policy.
	 * 
	 * @param featureType
	 * @param indexSpecifications
	 * @param qc
	 * @return
	 */
	private String getBestMatch(String featureType, List<String> indexSpecifications, QueryContext qc) {
		//TODO integrate optimization policies here, based on meta-feature information.
		// -- accuracy, runtime, etc.
		return indexSpecifications.get(0);
	}
	
	/**
	 * Estimates the runtime needed to find the results of this query context based on the index.
	 * 
	 * @param qc
	 * @param index
	 * @return The estimated runtime; currently always -1.
	 */
	public <T extends MedicoDataObject> long estimateRuntime(QueryContext qc, Database<T> index) {
		// -1 means no estimate.
		return -1;
	}
	
}
