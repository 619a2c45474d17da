package de.lanvevan.simQueries.select;

import de.lanvevan.engines.ImageQueryEngine;
import de.lanvevan.indexing.data.volume.DataVolume;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.indexing.sql.DBRetriever;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This class represents a selection of a single slice from a volume
 * to specify a region of interest for a similarity query. This class
 * also allows to store the selection as a properties-file and, thus,
 * storing the key objects for a similarity query.
 *
 */
public class SelectedSlice extends RegionOfInterest {

	private DataVolume volume;
	private int sliceNrFrom;
	private int sliceNrTo;
	/**
	 * Both constructors set this to sliceNrFrom, so -1 is never seen after construction.
	 */
	private int currentSlice = -1;
	/**
	 * -1 means no index key has been assigned yet.
	 */
	private int primaryKey = -1;
	/**
	 * Stays null until writeToFile(String) or loadSelectedSlice sets it; getFile and writeToFile()
	 * throw a NullPointerException before that.
	 */
	private String filename = null;
	
	private static Logger log = Logger.getLogger(SelectedSlice.class.getName());

	/**
	 * Creates a new <code>SelectedSlice</code> that stores a reference to the <code>volume</code>
	 * with the entire slice of number <code>sliceNr</code> as ROI for a similarity query.
	 */
	public SelectedSlice(DataVolume volume, int sliceNr) {
		// A single slice gives sliceNrFrom == sliceNrTo, so isRegion is false and getNextImage
		// throws at once. The slice number is not checked against the volume.
		this.volume = volume;
		sliceNrFrom = sliceNr;
		currentSlice = sliceNrFrom;
		sliceNrTo = sliceNrFrom;
	}	
	
	/**
	 * Creates a new <code>SelectedSlice</code> that stores a reference to the <code>volume</code>
	 * with the entire region of slices between <code>sliceNrFrom</code> and <code>sliceNrTo</code> as 
	 * ROI for a similarity query.
	 */
	public SelectedSlice(DataVolume volume, int sliceNrFrom, int sliceNrTo) {
		// Equal bounds are allowed and mean a single slice.
		if(sliceNrFrom > sliceNrTo)
			throw new IllegalArgumentException("Slice region must be given as [sliceNrFrom, sliceNrTo] with sliceNrFrom <= sliceNrTo; is ["+sliceNrFrom+","+sliceNrTo+"]");
		this.volume = volume;
		this.sliceNrFrom = sliceNrFrom;
		currentSlice = this.sliceNrFrom;
		this.sliceNrTo = sliceNrTo;
	}
	
	/**
	 * Returns the slice number of the slice that is currently extracted from
	 * this <code>SelectedSlice</code>.
	 */
	public int getSliceNr() {
		return currentSlice;
	}
	
	public DataVolume getParentVolume() {
		return volume;
	}

	/**
	 * Returns the current slice as <code>Image</code>.
	 */
	public Image getImage() {
		return volume.getSlice(currentSlice);
	}
	
	/**
	 * Increases the currentSlice attribute by one and returns the next slice as
	 * <code>Image</code> instance. If there are no more slices in the region, a 
	 * <code>NoSuchElementException</code> is thrown.
	 */
	public Image getNextImage() throws NoSuchElementException {
		// The cursor never passes sliceNrTo. For [3,5], getImage gives slice 3, getNextImage gives
		// 4 and 5, and then throws.
		if(currentSlice == sliceNrTo) 
			throw new NoSuchElementException("The next must not have a larger number than "+sliceNrTo);
		return volume.getSlice(++currentSlice);
	}
	
	/** Returns <code>true</code>, if this <code>SelectedSlice</code> represents a region of slices.
	 * Otherwise, <code>false</code> is returned. 
	 */
	public boolean isRegion() {
		// True only when more than one slice is covered.
		if(sliceNrFrom < sliceNrTo) return true;
		else return false;
	}
	
	/**
	 * Returns the file name according to the <code>filename</code> attribute, relative to the
	 * current <code>ImageQueryEngine.getDataDirectory()</code>. If it does not lie within
	 * that directory, the <code>filename</code> attribute is returned unchanged.
	 */
	public String getFile() {
		
		String str = filename;
		str = str.replaceAll("\\\\", "/");
		String offset = ImageQueryEngine.getDataDirectory();
		offset = offset.replaceAll("\\\\", "/");
		// Case one: the file name starts with the data directory itself, e.g.
		// "data/roi/a.properties" gives "roi/a.properties".
		if(str.startsWith(offset)) return str.substring(offset.length());
		String path = System.getProperty("user.dir");
		path = path.replaceAll("\\\\", "/");
		// The trailing '/' makes the working directory join the data directory, e.g. "/home/x" and
		// "data/" give "/home/x/data/".
		if(path.charAt(path.length()-1) != '/') path += '/';
		offset = path+offset;
		// If neither prefix matches, the stored name is returned unchanged, backslashes included.
		if(str.startsWith(offset)) return str.substring(offset.length());
		else return filename;
	}
	
	/**
	 * Returns the primary key of this selected slice. By default, this primary key will not be set;
	 * the primary key should be set manually via the method <code>setPrimaryKey(int)</code> to the key 
	 * of this selected slice in index.
	 * @see #setPrimaryKey(int)
	 */
	public int getPrimaryKey() {
		return primaryKey;
	}
	
	/**
	 * Sets the primary key of this selected slice according to the index. By default, this primary key 
	 * will not be set.
	 * @see #getPrimaryKey()
	 */
	public void setPrimaryKey(int primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * Writes this <code>SelectedSlice</code> to a <code>.properties</code> file under the
	 * given filename and stores the information which parts of the parent's volume data 
	 * is covered by this selected slice.
	 * Returns <tt>true</tt> if the data was successfully writen, <tt>false</tt> otherwise. 
	 * The treatment of exceptions is part of the implementation, any exception would lead to
	 * a return value of <tt>false</tt>.
	 */
	public boolean writeToFile(String filename) {
		// The name is kept, so later calls to writeToFile() and getFile use it.
		this.filename = filename;
		return writeToFile();
	}
	
	/**
	 * Writes this <code>SelectedSlice</code> to a <code>.properties</code> file under the
	 * <code>filename</code>.
	 * Returns <tt>true</tt> if the data was successfully writen, <tt>false</tt> otherwise. 
	 * The treatment of exceptions is part of the implementation, any exception would lead to
	 * a return value of <tt>false</tt>.
	 */
	public boolean writeToFile() {
		Properties properties = getProperties();
		// The stream is closed on success and on failure. FileNotFoundException must be caught
		// before IOException because it is a subclass of it.
		try (FileOutputStream ostream = new FileOutputStream(filename)) {
			properties.store(ostream, SelectedSlice.class.getName());
			return true;
		} catch (FileNotFoundException e) {
			log.info("FileNotFoundException when writing selected slice : "+e.getMessage());
			return false;
		} catch (IOException e) {
			log.info(e.getClass().getName()+" when writing selected slice : "+e.getMessage());
			return false;
		}
	}

	/**
	 * Loads a <code>SelectedSlice</code> from the file with filename <code>filename</code>. Returns 
	 * <code>null</code>, if such file does not exist.
	 */
	public static SelectedSlice loadSelectedSlice(String filename) throws IOException {
		return loadSelectedSlice(filename, null);
	}
	
	/**
	 * Loads a <code>SelectedSlice</code> from the file with filename <code>filename</code>. Returns 
	 * <code>null</code>, if such file does not exist. If applied, DBRetriever <code>retr</code> may access
	 * the index file to retrieve the actual <code>DataVolume</code> associated with this selected slice.
	 */
	public static SelectedSlice loadSelectedSlice(String filename, DBRetriever retr) throws IOException {
		
		Properties properties = new Properties();
		File file = new File(filename);
		// Only a missing file yields null; any other read failure reaches the caller as
		// IOException.
		if(!file.exists()) return null;
		try (FileInputStream istream = new FileInputStream(file)) {
			properties.load(istream);
		}
		
		DataVolume vol = null;
		// The index key is used only when a retriever is given. A key that does not parse, or an
		// SQLException, silently falls back to volumeFile below.
		if(retr != null && properties.getProperty("volumeKey") != null) {
			try {
				int key = Integer.parseInt(properties.getProperty("volumeKey"));
				vol = retr.loadVolume(key);
			} catch (NumberFormatException e) {
			} catch (SQLException e) {}
		}
		// Also reached when the retriever returns no volume for the key.
		if(vol == null) {
			String volumeFilename = properties.getProperty("volumeFile");
			vol = new IMGVolume(ImageQueryEngine.getVolumeBaseDirectory() + volumeFilename);
		}
		// Missing or non-numeric slice keys throw NumberFormatException, and an inverted range
		// throws IllegalArgumentException from the constructor.
		int from = Integer.parseInt(properties.getProperty("sliceNrFrom"));
		int to = Integer.parseInt(properties.getProperty("sliceNrTo"));
		SelectedSlice selectedSlice = new SelectedSlice(vol, from, to);
		// Set so getFile works on a loaded slice; the primary key stays -1.
		selectedSlice.filename = filename;
		return selectedSlice;
	}
	
	private Properties getProperties() {
		Properties properties = new Properties();
		properties.setProperty("sliceNrFrom", String.valueOf(sliceNrFrom));
		properties.setProperty("sliceNrTo", String.valueOf(sliceNrTo));
		properties.setProperty("volumeFile", volume.getFilename());
		// volumeKey is written only for indexed volumes; without it the loader resolves the volume
		// through volumeFile.
		if(volume.getVolumeID() != -1)
			properties.setProperty("volumeKey", String.valueOf(volume.getVolumeID()));
		return properties;
	}
	
	public String toString() {
		// Shows the same keys that writeToFile stores.
		return getProperties().toString();
	}
}
