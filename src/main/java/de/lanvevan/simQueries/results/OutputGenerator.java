/*
 * Turns a list of matched data objects into either plain entries of volume file plus optional ROI
 * file, or an HTML page that describes the query and each hit. Both methods resolve files and
 * volumes through the DBRetriever taken from the engine at construction, and a negative ROI id
 * marks an object without a region of interest. The HTML method also reads the query context for
 * the query image, its ROI, the query type and its parameter. Its ROI links are built from the
 * working directory, the engine's data directory and the ROI's file.
 */
package de.lanvevan.simQueries.results;

import de.lanvevan.engines.ImageQueryEngine;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.indexing.data.volume.NoSuchVolumeException;
import de.lanvevan.indexing.sql.DBRetriever;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.select.RegionOfInterest;
import de.lanvevan.simQueries.select.VolumeMask;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Generates output of a query result, either as a list of file names or as an
 * explaining HTML document.
 *
 */
public class OutputGenerator {

	/**
	 * Fetched once from the engine; every file, volume and ROI lookup below goes through it.
	 */
	private DBRetriever retriever;
	
	/**
	 * Creates a new OutputGenerator for the given ImageQueryEngine.
	 */
	public OutputGenerator(ImageQueryEngine iqe) {
		this.retriever = iqe.getRetriever();
	}
	
	/**
	 * Generates an output of type String[] for the given result and query context.
	 * Each entry holds the volume file, followed by <code>;</code> and the ROI file if the
	 * result object has a ROI.
	 * @throws SQLException 
	 */
	public String[] generateOutput(List<MedicoDataObject> result, QueryContext qc) throws SQLException {
		
		// Sized to the result list so that index i follows the iteration order one to one.
		String[] res = new String[result.size()];
		int i = 0;
		Iterator<MedicoDataObject> iterator = result.iterator();
		while(iterator.hasNext()) {
			MedicoDataObject obj = iterator.next();
			int volKey = obj.getVolumeID();
			res[i] = retriever.getVolumeFile(volKey);
			int roiKey = obj.getROIID();
			// A negative ROI key means no ROI, so only the volume file is kept; e.g. volume file
			// "a.img" with ROI key 3 whose file is "r.roi" gives "a.img;r.roi".
			if(roiKey >= 0) 
				res[i] = res[i]+";"+retriever.getROIFile(roiKey);
			i++;
		}

		return res;
	}

	/**
	 * Generates an output of type String for the given result and query context.
	 * @throws NoSuchVolumeException 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public String generateHTMLOutput(List<MedicoDataObject> result, QueryContext qc) throws SQLException, IOException, NoSuchVolumeException {
		
		String path = System.getProperty("user.dir");
		// A trailing separator is added so the data directory can be appended directly; the check
		// runs before backslashes are replaced, so a trailing '\' also counts.
		if(path.charAt(path.length()-1) != '/' && path.charAt(path.length()-1) != '\\')
			path += '/';
		path = path.replaceAll("\\\\", "/");
		
		String res = "<html><head><title>Result Set of Medico Similarity Query</title></head>\n<body><h1>Query</h1>";
		// The query image must be an IMGVolume, otherwise this cast throws a ClassCastException.
		IMGVolume vol = (IMGVolume)qc.queryImage;
		String fn = vol.getFilename();
		fn = fn.replaceAll("\\\\", "/");
		res += "<dl><dt>Query File</dt><dd>volume series: <a href=\"file:///"+fn+"\"><tt>" + vol.getSeriesID() + "</tt></a>, study <tt>" + vol.getStudyID() + "</tt> of patient id <tt>" + vol.getPatientID() + "</tt>, accession no. <tt>" + vol.getAccesionNumber() +"</tt></dd>\n";
		if(qc.regionOfInterest != null) {
			res += "<dt>Region of Interest</dt><dd><a href=\"file:///"+path+ImageQueryEngine.getDataDirectory()+qc.regionOfInterest.getFile()+"\">";
			if(qc.regionOfInterest instanceof VolumeMask) {
				String segmentType = ((VolumeMask)qc.regionOfInterest).getSegmentType();
				if(segmentType == null) res += "segment</a>";
				else res += segmentType + "</a>";
				res += " in "+((VolumeMask)qc.regionOfInterest).getOrgan();
			} else
				res += "ROI file</a>";
			res += "</dd>\n";
		}
		
		// The heading ends in "a" so that the range branch can append "n" and read "an ... range
		// query".
		res += "</dl>\n<h1>Results of a";
		if(qc.queryType == QueryContext.RETRIEVAL_QUERY) 
			res += " retrieval query";
		else if(qc.queryType == QueryContext.KNN_QUERY)
			res = res + " <em>"+qc.k+"</em>-nearest neighbor query";
		else if(qc.queryType == QueryContext.RANGE_QUERY)
			res = res + "n <em>"+qc.epsilon+"</em>-range query";
		else if(qc.queryType == QueryContext.RANKING_QUERY)
			res = res + " ranking query";
		else res += " query";
		res += "</h1>\n<ol>\n";
		
		Iterator<MedicoDataObject> iterator = result.iterator();
		while(iterator.hasNext()) {
			MedicoDataObject obj = iterator.next();
			// With a ROI, the volume comes from the ROI's parent, so no second lookup by volume id
			// is made; without one, the volume is loaded by its id.
			RegionOfInterest roi = obj.getROIID()>=0 ? retriever.loadROI(obj.getROIID()) : null;
			IMGVolume resVol = (roi==null ? retriever.loadVolume(obj.getVolumeID()) : (IMGVolume)roi.getParentVolume());
			res += "<li>volume series <a href=\"file:///" + resVol.getFilename() + "\"><tt>" + resVol.getSeriesID() + "</tt></a>, study <tt>" + resVol.getStudyID() + "</tt> of patient id <tt>" + resVol.getPatientID() +"</tt>, accession no. <tt>" + resVol.getAccesionNumber() + "</tt>";
			if(roi != null) {
				res += ", <a href=\"file:///"+path+ImageQueryEngine.getDataDirectory()+roi.getFile()+"\">";
				if(roi instanceof VolumeMask) {
					VolumeMask mask = (VolumeMask)roi;
					String segmentType = mask.getSegmentType();
					if(segmentType == null) res += "segment</a>";
					else res += segmentType + "</a>";
					res += " in "+mask.getOrgan()+"</li>\n";
				} else
					res += "region of interest</a></li>\n";
			}
		}
		res += "</ol>\n</body></html>";
		return res;
	}
}
