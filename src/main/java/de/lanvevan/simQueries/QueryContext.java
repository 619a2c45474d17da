package de.lanvevan.simQueries;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.volume.DataVolume;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.simQueries.select.RegionOfInterest;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The QueryContext encapsulates the base information for a similarity query
 * 
 */
public class QueryContext {

	//======================================================
	// Query type information
	//======================================================

	/**
	 * The query image data for which we search for similar images/regions.
	 */
	public DataVolume queryImage = null;
	
	/**
	 * The feature representation of a query object (if a DataObject is already there).
	 */
	public MedicoDataObject queryObject = null;
	
	/**
	 * Type of query (e.g., kNN, epsilon range, etc.)
	 */
	public int queryType = KNN_QUERY;
	/**
	 * These are non-final statics compared by value, so changing one changes what queryType values
	 * mean.
	 */
	public static int RETRIEVAL_QUERY = 0;
	public static int KNN_QUERY = 1;
	public static int RANGE_QUERY = 2;
	public static int RANKING_QUERY = 3;
	
	/**
	 * For kNN-Query: The number of neighbors to search
	 */
	public int k = 5;
	
	/**
	 * For eps-Range-Query: the range to search
	 */
	public double epsilon = Double.NaN;
	
	/**
	 * If a ROI is given, we can very much make use of this information.
	 */
	public RegionOfInterest regionOfInterest = null;
	
	//======================================================
	// Query context information
	//======================================================
	
	public int[] patientIDs = null;
	
	public List<String> relevantOrgans = null;
	
	public List<String> relevantFeatures = null;
	
	//======================================================
	// Constructors
	//======================================================
	
	/**
	 * Initializes the QueryContext based on the DataVolume of an image.
	 * @throws IOException 
	 */
	public QueryContext(String pathToEncodedImageVolume) throws IOException {
		this.queryImage = new IMGVolume(pathToEncodedImageVolume);
	}
	
	/**
	 * Initializes the QueryContext based on the DataVolume of an image.
	 */
	public QueryContext(DataVolume queryVolume) {
		this.queryImage = queryVolume;
	}
	
	/**
	 * Initializes the QueryContext based on a region of interest and its parent volume.
	 * @throws IOException 
	 */
	public QueryContext(RegionOfInterest regionOfInterest) throws IOException {
		this.regionOfInterest = regionOfInterest;
		this.queryImage = regionOfInterest.getParentVolume();
		// A ROI without a parent volume is rejected.
		if (this.queryImage == null) throw new IllegalArgumentException("The given region of interest does not specify a parenting volume.");
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof QueryContext) {
			QueryContext qc = (QueryContext)obj;
			// k counts only for kNN and ranking queries, and epsilon only for range queries.
			// relevantFeatures and queryObject are not compared.
			if (qc.queryType != this.queryType) return false;
			if (
					(this.queryType == KNN_QUERY || this.queryType == RANKING_QUERY)
						&&
						qc.k != this.k
				) return false;
			// Compared with !=, so a NaN epsilon never equals another.
			if (this.queryType == RANGE_QUERY && qc.epsilon != this.epsilon) return false;
			if (!qc.queryImage.equal(this.queryImage)) return false;
			if (this.patientIDs != null) {
				if (qc.patientIDs == null) return false;
				if (!Arrays.equals(qc.patientIDs, this.patientIDs)) return false;
			}
			else if (qc.patientIDs != null) return false;
			if (this.relevantOrgans != null) {
				if (qc.relevantOrgans == null) return false;
				if (!qc.relevantOrgans.equals(this.relevantOrgans)) return false;
			}
			else if (qc.relevantOrgans != null) return false;
			if (this.regionOfInterest != null) {
				if (qc.regionOfInterest == null) return false;
				if (!this.regionOfInterest.equals(qc.regionOfInterest)) return false;
			}
			else if (qc.regionOfInterest != null) return false;
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		String s = "QueryContext(";
		// The ROI is printed instead of the image when one is set.
		if (this.regionOfInterest != null) s += this.regionOfInterest.toString();
		else s += queryImage.toString();
		// k and epsilon appear only when positive. The NaN default for epsilon is left out.
		s += ";\nqueryType:"+queryType
			+(k>0?", k="+k:"")
			+(epsilon>0?", epsilon="+epsilon:"")
			+(relevantFeatures==null?"":", features:"+relevantFeatures.toString())
			+(relevantOrgans==null?"":", organs:"+relevantOrgans.toString())
			+(patientIDs==null?"":", patients: "+Arrays.toString(patientIDs));
		s += ")";
		return s;
	}
	
}
