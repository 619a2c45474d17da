package de.lanvevan;

import de.lanvevan.engines.ImageQueryEngine;
import de.lanvevan.engines.QueryExample;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.indexing.sql.DBRetriever;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.generator.BasicFeatureGenerator;
import de.lanvevan.simQueries.select.RegionOfInterest;
import de.lanvevan.simQueries.select.SelectedSlice;
import de.lanvevan.simQueries.select.VolumeMask;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

/**
 * Test data: volume files written with ImageJ, and an index of its own in memory holding
 * volumes A and C of patient 1 and B of patient 2 (8x8x4 voxels of spacing 1), a liver mask of
 * A at offset (2,2,1) and a selection of slice 1 of A, with their features.
 */
public class TestIndex {

	/** The value of a voxel of a volume to write. */
	public interface Voxels {
		int at(int x, int y, int z);
	}

	/** Value of the voxel (x,y,z) of volume A: each voxel has its own. */
	public static final Voxels A = (x, y, z) -> 100*z + 10*y + x + 1;

	/** Voxels of a 4x4x3 mask: slice 0 selects (1,1), slice 1 nothing, slice 2 (3,2) and (0,3). */
	public static final Voxels MASK = (x, y, z) -> (z == 0 && x == 1 && y == 1) || (z == 2 && (x == 3 && y == 2 || x == 0 && y == 3)) ? 1 : 0;

	public final ImageQueryEngine engine;
	public final DBRetriever retriever;
	public final String fileA, fileMask;
	public final int keyA, keyB, maskKey, sliceKey;

	public TestIndex(Path dir) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("jdbcURL", "jdbc:h2:mem:"+UUID.randomUUID());
		settings.setProperty("dataDirectory", dir+"/");
		engine = new ImageQueryEngine(settings);
		retriever = engine.getRetriever();
		fileA = write(dir, "a.tif", 8, 8, 4, 1, A, "offset=-4,-4,10\nseriesID=sA\nstudyID=st1\npatientID=1\naccessionNumber=acc1");
		keyA = QueryExample.index(retriever, fileA);
		keyB = QueryExample.index(retriever, write(dir, "b.tif", 8, 8, 4, 1, (x, y, z) -> 50*((x+z)%3), "seriesID=sB\nstudyID=st2\npatientID=2"));
		QueryExample.index(retriever, write(dir, "c.tif", 8, 8, 4, 1, (x, y, z) -> x < 4 ? 300 : 0, "seriesID=sC\nstudyID=st3\npatientID=1"));
		fileMask = write(dir, "mask.tif", 4, 4, 3, 1, MASK, "seriesID=sA\nstudyID=st1\norgan=liver\nsegmentType=tumour\noffset=2,2,1");
		maskKey = addROI("mask.tif", keyA, "liver", new VolumeMask(retriever, fileMask));
		SelectedSlice slice = new SelectedSlice(retriever.loadVolume(keyA), 1);
		slice.writeToFile(dir+"/slice.properties");
		sliceKey = addROI("slice.properties", keyA, "lung", slice);
	}

	/**
	 * Writes a 16-bit volume file with the given voxels, voxel spacing and Info lines.
	 * @return the path of the file
	 */
	public static String write(Path dir, String name, int w, int h, int slices, double spacing, Voxels voxels, String info) {
		ImageStack stack = new ImageStack(w, h);
		for (int z=0; z<slices; z++) {
			ShortProcessor sp = new ShortProcessor(w, h);
			for (int y=0; y<h; y++)
				for (int x=0; x<w; x++) sp.set(x, y, voxels.at(x, y, z));
			stack.addSlice(sp);
		}
		ImagePlus imp = new ImagePlus(name, stack);
		imp.getCalibration().pixelWidth = spacing;
		imp.getCalibration().pixelHeight = spacing;
		imp.getCalibration().pixelDepth = spacing;
		imp.setProperty("Info", info);
		String file = dir.resolve(name).toString();
		new FileSaver(imp).saveAsTiff(file);
		return file;
	}

	/**
	 * Stores a ROI of volume A and the features generated for it; sets and returns its key.
	 */
	private int addROI(String file, int volumeKey, String organ, RegionOfInterest roi) throws Exception {
		try (PreparedStatement ps = retriever.getConnection().prepareStatement(
				"INSERT INTO rois(file, volume_id, organ) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, file);
			ps.setInt(2, volumeKey);
			ps.setString(3, organ);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			roi.setPrimaryKey(keys.getInt(1));
		}
		QueryContext qc = new QueryContext(roi);
		MedicoDataObject features = new BasicFeatureGenerator().generateFeatures(qc);
		QueryExample.store(retriever, qc.relevantFeatures.get(0), features);
		return roi.getPrimaryKey();
	}

	/**
	 * Opens volume A as stored in the index.
	 */
	public IMGVolume volumeA() throws Exception {
		return retriever.loadVolume(keyA);
	}
}
